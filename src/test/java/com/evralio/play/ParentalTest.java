/*
 * Tests the adult-content PIN: creating and confirming it the first time an adult category opens,
 * entering it later, keeping adult channels out of fallback lists and zapping, the PIN screen's
 * side list, and changing the PIN in its modal. Each test opens MainActivity through Host.main.
 * key finds a keyboard key by its label, typePin clicks one key per digit and then btn_enter, and
 * openAdult clicks row 4 of rv_categories and expects ParentalPinFragment in return.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.parental.ParentalPinFragment;
import com.evralio.play.settings.CategoryPrefsHelper;
import com.evralio.play.tv.ChannelsFragment;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentalTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The key of the PIN keyboard that shows this text. */
    private static View key(View root, String text) {
        // Searches depth-first and returns the first match in child order, or null. typePin would
        // then throw NullPointerException on a digit the keyboard lacks.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = key(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void typePin(MainActivity activity, String pin) {
        View keyboard = activity.findViewById(R.id.keyboard);
        for (char c : pin.toCharArray()) key(keyboard, String.valueOf(c)).performClick();
        activity.findViewById(R.id.btn_enter).performClick();
        Host.idle();
    }

    private static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
    }

    private static void openAdult(MainActivity activity) {
        // Row 4 has to be the adult category in the default order; if another category sits there,
        // the fragment check fails.
        Host.row(activity, R.id.rv_categories, 4).performClick();
        Host.idle();
        assertTrue(shown(activity) instanceof ParentalPinFragment);
    }

    @Test
    public void anAdultCategoryAsksToCreateThePinThenToTypeIt() throws Exception {
        MainActivity activity = Host.main();

        // Row 3 is an ordinary category and opens its channels directly, with no PIN.
        Host.row(activity, R.id.rv_categories, 3).performClick();
        assertTrue(shown(activity) instanceof ChannelsFragment);
        openAdult(activity);
        assertEquals("Crie um PIN para conteúdo adulto.", Host.text(activity, R.id.textView41));
        // The first entry only asks for confirmation; the PIN is saved once the same digits are
        // entered a second time.
        typePin(activity, "1234");
        assertEquals("Repita o PIN para confirmar.", Host.text(activity, R.id.textView41));
        typePin(activity, "1234");

        assertEquals("1234", new PreferenceHelper(app).getParentalPin());
        assertTrue(shown(activity) instanceof ChannelsFragment);
        assertEquals(Arrays.asList("Noite Quente"), Host.texts(activity, R.id.rv_channels, R.id.txt_channel));
        // Playing the adult channel records neither a last stream id nor a recent entry.
        Host.row(activity, R.id.rv_channels, 0).performClick();
        assertNull(new PreferenceHelper(app).getLastStreamId());
        assertEquals(0, new PreferenceHelper(app).getRecentLiveIds().size());

        activity.findViewById(R.id.btn_tv_menu).performClick();
        Host.idle();
        openAdult(activity);
        assertEquals("Digite o PIN para acessar a categoria.", Host.text(activity, R.id.textView41));
        // A wrong PIN keeps the PIN screen and shows a retry message; the right one then opens the
        // category.
        typePin(activity, "9999");
        assertEquals("PIN incorreto. Tente novamente.", Host.text(activity, R.id.textView41));
        typePin(activity, "1234");
        assertEquals(Arrays.asList("Noite Quente"), Host.texts(activity, R.id.rv_channels, R.id.txt_channel));
    }

    @Test
    public void adultChannelsStayOutOfTheFallbackListsAndTheZap() throws Exception {
        String live = CategoryPrefsHelper.TYPE_LIVE;
        List<String> withoutAdult = Arrays.asList("Jornal 24h", "Economia TV", "Bola Viva", "Arena Sports");
        // The stored order is set before the activity starts. The startup channel list must still
        // be the four channels in withoutAdult.
        CategoryPrefsHelper.setOrderIds(app, live, Arrays.asList("3", "1", "2"));
        MainActivity activity = Host.main();
        assertEquals(withoutAdult, Host.texts(activity, R.id.rv_channels, R.id.txt_channel));

        // Zaps forward five times from the grid opened by row 1 and checks that the playing URL
        // never ends in /301.ts.
        Host.row(activity, R.id.rv_categories, 1).performClick();
        for (int i = 0; i < 5; i++) {
            ((ChannelsFragment) shown(activity)).zapInCurrentGrid(true);
            Host.idle();
            String playing = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer()
                    .getCurrentMediaItem().localConfiguration.uri.toString();
            assertFalse(playing, playing.endsWith("/301.ts"));
        }

        // With every live category hidden and the last live category cleared, the fallback list
        // still shows the same four channels and leaves the adult one out.
        for (String id : new String[]{"1", "2", "3"}) CategoryPrefsHelper.setHidden(app, live, id, true);
        new PreferenceHelper(app).saveLastLiveCategoryId("");
        activity = Host.main();
        assertEquals(withoutAdult, Host.texts(activity, R.id.rv_channels, R.id.txt_channel));
    }

    @Test
    public void theSideListOfThePinScreenJumpsToAnotherCategory() throws Exception {
        MainActivity activity = Host.main();
        openAdult(activity);

        // Choosing row 2 of the PIN screen's side list opens that category's channels without
        // asking for the PIN.
        Host.row(activity, R.id.list_categories, 2).performClick();
        Host.idle();

        assertTrue(shown(activity) instanceof ChannelsFragment);
        assertEquals(Arrays.asList("Bola Viva", "Arena Sports"), Host.texts(activity, R.id.rv_channels, R.id.txt_channel));
    }

    @Test
    public void thePinChangeAsksTheCurrentPinThenTheNewOneTwice() throws Exception {
        MainActivity activity = Host.main();
        new PreferenceHelper(app).setParentalPin("1234");
        activity.findViewById(R.id.btn_adult_menu).performClick();
        View modal = activity.findViewById(R.id.include);
        EditText first = modal.findViewById(R.id.editTextText2);
        EditText second = modal.findViewById(R.id.editTextText3);
        // The same two fields serve every stage, so the steps must run in this order. At first the
        // modal wants the current PIN: too short, then wrong, then right. After that it wants the
        // new PIN twice, and a mismatched pair is refused.
        View proceed = modal.findViewById(R.id.textView42);
        String[][] steps = {
                {"12", "", "PIN muito curto (mínimo 4 dígitos)"},
                {"0000", "", "PIN atual incorreto. Tente novamente."},
                {"1234", "", "Digite o novo PIN e repita"},
                {"5678", "5679", "Os PINs não conferem. Digite novamente."},
        };

        assertEquals(View.VISIBLE, modal.getVisibility());
        assertEquals("Digite o PIN atual para alterar", ((TextView) modal.findViewById(R.id.textView41)).getText().toString());
        for (String[] step : steps) {
            first.setText(step[0]);
            second.setText(step[1]);
            proceed.performClick();
            assertEquals(step[2], ((TextView) modal.findViewById(R.id.textView41)).getText().toString());
        }
        // A matching pair saves the new PIN, hides the modal and shows a success toast.
        first.setText("5678");
        second.setText("5678");
        proceed.performClick();

        assertEquals("5678", new PreferenceHelper(app).getParentalPin());
        assertEquals(View.GONE, modal.getVisibility());
        assertEquals("PIN atualizado com sucesso!", ShadowToast.getTextOfLatestToast());
    }
}
