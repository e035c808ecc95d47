/*
 * Stores a signed-in state with Host.signedIn, launches LoadingActivity, and checks which screen
 * it opens next. A valid saved login must reach the main screen. An expired account or an empty
 * cache must fall back to the login screen with a toast.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.loading.LoadingActivity;
import com.evralio.play.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String startAndFollow() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Host.nextActivity waits up to 20 s for the loading screen to start another activity.
        return Host.nextActivity(activity).getComponent().getClassName();
    }

    @Test
    public void aSavedActiveLoginWithCachedListsOpensTheMainScreen() throws Exception {
        PreferenceHelper prefs = Host.signedIn(app);
        // The stored server is changed first, and the second assert requires that loading writes
        // the StandInServer's base URL back.
        prefs.setServerDns("127.0.0.1:1");

        assertEquals(MainActivity.class.getName(), startAndFollow());
        assertEquals(Host.server().baseUrl(), prefs.getServerDns());
    }

    @Test
    public void anExpiredAccountGoesBackToTheLoginScreen() throws Exception {
        PreferenceHelper prefs = Host.signedIn(app);
        // The test relies on the StandInServer answering these credentials as an expired account.
        prefs.setUsername("bruno");
        prefs.setPassword("bruno123");

        assertEquals(LoginActivity.class.getName(), startAndFollow());
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyCacheGoesBackToTheLoginScreen() throws Exception {
        PreferenceHelper prefs = Host.signedIn(app);
        // Emptying the series list alone is enough for the cache to count as empty.
        prefs.setSeriesStreams(new ArrayList<>());

        assertEquals(LoginActivity.class.getName(), startAndFollow());
        assertEquals("Cache vazio. Faça login para baixar listas.", ShadowToast.getTextOfLatestToast());
    }
}
