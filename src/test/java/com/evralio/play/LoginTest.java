/*
 * Drives the login screen under Robolectric against a StandInServer: each test types an activation
 * code, clicks the login button and checks the result in PreferenceHelper, AppCache, the Realm
 * guide, toasts and the next started activity. open runs before every test and builds a fresh
 * LoginActivity whose code field all tests share. It also empties EpgProgramRealm first. The
 * good-code test does not assert right after the click; it polls with Host.until until the main
 * screen has started and the guide has arrived.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.AppCache;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.RealmEpgRepository;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;
    private LoginActivity activity;
    private EditText code;

    @Before
    public void open() throws Exception {
        server = Host.server();
        try (Realm realm = Realm.getDefaultInstance()) {
            // Deleting every guide program first means a program saved by an earlier test cannot
            // satisfy the current-program check that ends the good-code test.
            realm.executeTransaction(r -> r.delete(EpgProgramRealm.class));
        }
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        code = activity.findViewById(R.id.editTextUsername);
    }

    @Test
    public void aGoodCodeSavesTheLoginDownloadsEverythingAndOpensTheMainScreen() {
        code.setText("111122223333");
        Host.idle();
        // The field reformats while text is entered, so twelve plain digits are read back as three
        // groups of four joined by dashes.
        assertEquals("1111-2222-3333", code.getText().toString());

        View button = activity.findViewById(R.id.buttonLogin);
        button.performClick();

        PreferenceHelper prefs = new PreferenceHelper(activity);
        // Each poll reads signedIn before Host.idle and started after it. The assertion fails only
        // when a username is already saved, no activity has started yet and the button is still
        // enabled, which would allow a second click during the download.
        Host.until(() -> {
            boolean signedIn = !prefs.getUsername().isEmpty();
            Host.idle();
            boolean started = shadowOf(activity).peekNextStartedActivity() != null;
            assertTrue("botão liberado durante o download", started || !signedIn || !button.isEnabled());
            return started;
        });
        assertEquals(MainActivity.class.getName(), Host.nextActivity(activity).getComponent().getClassName());
        assertEquals(server.baseUrl(), prefs.getServerDns());
        assertEquals("ana", prefs.getUsername());
        // The expiry is stored as the raw seconds string: 1798761600 / 86400 = 20819 days after
        // the epoch, which is 1 January 2027 UTC.
        assertEquals("1798761600", prefs.getExpDate());
        assertEquals(3, prefs.getLiveCategories().size());
        assertEquals(5, prefs.getLiveStreams().size());
        assertEquals(2, prefs.getVodCategories().size());
        assertEquals(2, prefs.getVodStreams().size());
        assertEquals(1, prefs.getSeriesCategories().size());
        assertEquals(1, prefs.getSeriesStreams().size());
        assertEquals(2, AppCache.getInstance().getVodFilmes().size());
        // The guide is awaited on its own after the main screen starts. The test passes only once
        // RealmEpgRepository reports a current program titled Jornal da Manhã for channel
        // jornal.br.
        Host.until(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                EpgProgramRealm now = RealmEpgRepository.getCurrentProgram(realm, "jornal.br");
                return now != null && "Jornal da Manhã".equals(now.getTitle());
            }
        });
    }

    @Test
    public void enterOnTheCodeFieldMovesToTheButton() {
        code.requestFocus();
        // DPAD_CENTER on the code field must move focus to the login button, which is how a remote
        // control reaches it.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(activity.findViewById(R.id.buttonLogin).isFocused());
    }

    @Test
    public void aShortAnUnknownAndAnExpiredCodeEachSayWhyAndStay() {
        // The first code has only four digits and gets the format message. The other two are
        // complete twelve-digit codes, and each one's reason comes back in its own toast.
        String[][] cases = {
                {"1234", "Informe um código válido no formato XXXX-XXXX-XXXX"},
                {"999988887777", "Código inválido ou não encontrado."},
                {"444455556666", "Não foi possível autenticar com este código."},
        };
        for (String[] c : cases) {
            code.setText(c[0]);
            Host.idle();
            activity.findViewById(R.id.buttonLogin).performClick();
            Host.until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            // getNextStartedActivity consumes the entry, so each case checks only what its own
            // click started.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // After all three failures no username was saved.
        assertEquals("", new PreferenceHelper(activity).getUsername());
    }
}
