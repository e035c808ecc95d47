/*
 * Exercises MainActivity as opened by Host.main: channel search with the on-screen keyboard, the
 * VIP account modal, category settings, clearing data, the exit flow and the menu entries. The
 * helpers click, back, shown and typeKey wrap a view click, a full BACK key press, the fragment in
 * main_active_fragment and a press on an on-screen key. click and back run Host.idle afterwards,
 * so posted UI work finishes before the next assertion reads views.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.loading.LoadingActivity;
import com.evralio.play.menu.GameLinkFragment;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.player.OnlyTvSearchFragment;
import com.evralio.play.tv.ChannelsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openMain() throws Exception {
        // This must run before Host.main builds the activity. 1798761600 seconds is midnight on 1
        // January 2027 in UTC; in a zone west of UTC the same instant would show as 31/12/2026.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = Host.main();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private void back() {
        // Sends a complete press, down then up, as a remote control does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
    }

    private void typeKey(String text) {
        View keyboard = activity.findViewById(R.id.teclado_pesquisa);
        // Only the direct children of teclado_pesquisa are searched. Every TextView whose label
        // equals text exactly is clicked, and a label that is not found clicks nothing, with no
        // error.
        for (int i = 0; i < ((android.view.ViewGroup) keyboard).getChildCount(); i++) {
            View k = ((android.view.ViewGroup) keyboard).getChildAt(i);
            if (k instanceof TextView && text.equals(((TextView) k).getText().toString())) k.performClick();
        }
    }

    @Test
    public void searchTypesFiltersByNameOrIdAndPlaysAResult() throws Exception {
        StandInServer server = Host.server();
        click(R.id.btn_home_menu);
        assertTrue(shown() instanceof OnlyTvSearchFragment);

        EditText field = activity.findViewById(R.id.editTextText4);
        field.requestFocus();
        // A and R typed on a physical keyboard, then DEL, leave "a". This shows DEL removes only
        // the last character; btn_backspace then empties the field.
        for (int code : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_DEL}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("a", field.getText().toString());
        click(R.id.btn_backspace);

        // Digits match channel ids: "201" keeps only Bola Viva, and after one backspace "20" keeps
        // both channels whose ids start with 20.
        typeKey("2");
        typeKey("0");
        typeKey("1");
        assertEquals("201", field.getText().toString());
        assertEquals(Arrays.asList("Bola Viva"), Host.texts(activity, R.id.rv_resultados_pesquisa, R.id.txt_channel));
        click(R.id.btn_backspace);
        assertEquals(Arrays.asList("Bola Viva", "Arena Sports"), Host.texts(activity, R.id.rv_resultados_pesquisa, R.id.txt_channel));
        // "20ar" matches neither a name nor an id, so the list empties. Four backspaces clear the
        // field, and "ar" then keeps only Arena Sports, so name matching ignores case.
        typeKey("a");
        typeKey("r");
        assertEquals(Arrays.asList(), Host.texts(activity, R.id.rv_resultados_pesquisa, R.id.txt_channel));
        for (int i = 0; i < 4; i++) click(R.id.btn_backspace);
        typeKey("a");
        typeKey("r");
        assertEquals(Arrays.asList("Arena Sports"), Host.texts(activity, R.id.rv_resultados_pesquisa, R.id.txt_channel));

        // btn_enter moves focus from the keyboard into the results list.
        click(R.id.btn_enter);
        assertTrue(activity.findViewById(R.id.rv_resultados_pesquisa).hasFocus());
        // Clicking the only result hides only_tv_overlay and requests channel 202 from the server
        // under the account's user and password path.
        Host.row(activity, R.id.rv_resultados_pesquisa, 0).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.only_tv_overlay).getVisibility());
        Host.until(() -> server.requests().contains("/live/ana/ana123/202.ts"));
    }

    @Test
    public void theVipModalShowsTheAccountAndTheSupportPage() throws Exception {
        View modal = activity.findViewById(R.id.include_modal_remember_vip);
        click(R.id.btn_vip);

        assertEquals(View.VISIBLE, modal.getVisibility());
        assertEquals("ana", Host.text(activity, R.id.txt_username));
        assertEquals("01/01/2027", Host.text(activity, R.id.txt_expiry_date));
        // The support page is loaded from the server base URL with support_qr.php?embed=1
        // appended.
        assertEquals(Host.server().baseUrl() + "support_qr.php?embed=1",
                shadowOf((WebView) activity.findViewById(R.id.support_qr_webview)).getLastLoadedUrl());
        click(R.id.btn_close);
        assertEquals(View.GONE, modal.getVisibility());
        // BACK closes an open VIP modal the same way btn_close does.
        click(R.id.btn_vip);
        back();
        assertEquals(View.GONE, modal.getVisibility());
    }

    @Test
    public void theVipDateReadsSecondsOrMillisecondsAndKeepsOtherText() {
        // A millisecond value gives the same date as the seconds value above. Text that is already
        // a date is only trimmed. An empty value shows the placeholder. The expiry is written
        // before each click, so the modal reads the preference again every time it opens.
        String[][] cases = {{"1798761600000", "01/01/2027"}, {" 31/12/2026 ", "31/12/2026"}, {"", "--/--/----"}};
        for (String[] c : cases) {
            new PreferenceHelper(app).setExpDate(c[0]);
            click(R.id.btn_vip);
            assertEquals(c[1], Host.text(activity, R.id.txt_expiry_date));
            click(R.id.btn_close);
        }
    }

    @Test
    public void settingsHideAndOrderTheCategoriesTheBrowserShows() {
        click(R.id.btn_settings_menu);
        assertEquals(Arrays.asList("Canais", "Filmes", "Séries"),
                Host.texts(activity, R.id.rv_settings_content, R.id.txt_section_type));
        // Opens the Canais section. In the category list, row 0 leads back: clicking it again
        // returns to three section rows. Live categories therefore start at row 1, and Esportes
        // sits at row 2.
        Host.row(activity, R.id.rv_settings_content, 0).performClick();
        Host.idle();
        View esportes = Host.row(activity, R.id.rv_settings_content, 2);
        assertEquals("Visível", ((TextView) esportes.findViewById(R.id.txt_toggle_state)).getText().toString());
        esportes.performClick();
        assertEquals("Oculto", ((TextView) esportes.findViewById(R.id.txt_toggle_state)).getText().toString());
        Host.row(activity, R.id.rv_settings_content, 0).performClick();
        Host.idle();
        assertEquals(3, activity.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.rv_settings_content).getAdapter().getItemCount());

        // Opens another section through the menu list; there, moving row 3 up leaves the three
        // categories in the order checked below.
        Host.row(activity, R.id.rv_settings_menu, 1).performClick();
        Host.idle();
        Host.row(activity, R.id.rv_settings_content, 0).performClick();
        Host.idle();
        Host.row(activity, R.id.rv_settings_content, 3).findViewById(R.id.btn_move_up).performClick();
        Host.idle();
        for (String name : new String[]{"Notícias", "Adultos", "Esportes"}) {
            // Adds one because row 0 is not a category.
            int position = Arrays.asList("Notícias", "Adultos", "Esportes").indexOf(name) + 1;
            assertEquals(name, ((TextView) Host.row(activity, R.id.rv_settings_content, position)
                    .findViewById(R.id.txt_category)).getText().toString());
        }

        // Esportes is missing because it was hidden earlier in this same test. Recentes and
        // Favoritos lead, and the other categories follow in the stored order.
        click(R.id.btn_tv_menu);
        assertEquals(Arrays.asList("🕒 Recentes", "⭐ Favoritos", "Notícias", "Adultos"),
                Host.texts(activity, R.id.rv_categories, R.id.txt_category));
    }

    @Test
    public void clearDataCancelKeepsAllAndSimWipesAndRestarts() throws Exception {
        // A file in the app's files directory shows whether clearing data really deletes stored
        // files.
        File kept = new File(app.getFilesDir(), "guia.txt");
        assertTrue(kept.createNewFile());
        click(R.id.btn_sair);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include_modal_clear).getVisibility());
        click(R.id.btnCancelar);
        assertEquals(View.GONE, activity.findViewById(R.id.include_modal_clear).getVisibility());
        assertEquals("ana", new PreferenceHelper(app).getUsername());

        click(R.id.btn_sair);
        // Confirming wipes the saved login and the file, starts LoadingActivity and finishes
        // MainActivity.
        click(R.id.btnSim);

        assertEquals(LoadingActivity.class.getName(), Host.nextActivity(activity).getComponent().getClassName());
        assertEquals("", new PreferenceHelper(app).getUsername());
        assertFalse(kept.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithNothingOpenAsksToExit() {
        View modal = activity.findViewById(R.id.modal_exit);
        // BACK with no panel open shows the exit modal, and textView43 dismisses it without
        // finishing.
        back();
        assertEquals(View.VISIBLE, modal.getVisibility());
        click(R.id.textView43);
        assertEquals(View.GONE, modal.getVisibility());
        assertFalse(activity.isFinishing());

        // A BACK followed by three seconds of idle main looper and another BACK still leaves the
        // activity open. A third BACK right after the second finishes it.
        back();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theExitModalsSimCloses() {
        back();
        // btn_yes in the exit modal finishes the activity.
        click(R.id.btn_yes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuEntriesOpenTheirScreensAndTheToggleHidesTheMenu() {
        click(R.id.linearLayout192);
        assertTrue(shown() instanceof GameLinkFragment);
        click(R.id.btn_tv_menu);
        assertTrue(shown() instanceof ChannelsFragment);

        // imageView32 toggles include_menu between GONE and VISIBLE on successive clicks.
        click(R.id.imageView32);
        assertEquals(View.GONE, activity.findViewById(R.id.include_menu).getVisibility());
        click(R.id.imageView32);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include_menu).getVisibility());
    }
}
