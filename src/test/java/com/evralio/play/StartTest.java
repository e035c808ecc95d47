/*
 * Checks where LoadingActivity sends a first start. With nothing saved it always ends on
 * LoginActivity, whether the panel cannot be reached or registration succeeds. On success it also
 * stores the device id registered with the server, the app URL list and the decrypted note.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.loading.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNothingSavedAndNoPanelTheLoginScreenOpens() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the panel URL refuses connections.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        LtvApp.setPanelBaseUrl("http://127.0.0.1:" + closedPort + "/");

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(),
                Host.nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void registersTheDeviceAndStoresTheDecryptedAppInfoBeforeTheLoginScreen() throws Exception {
        // The keystore provider must be installed before the activity creates the device key that
        // decrypts the app info.
        AndroidKeyStoreProvider.install();
        StandInServer server = Host.server();

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(),
                Host.nextActivity(activity).getComponent().getClassName());
        PreferenceHelper prefs = new PreferenceHelper(activity);
        assertTrue(server.isRegistered(prefs.getDeviceId()));
        assertEquals(server.baseUrl(), prefs.getAppUrls().get(0).getUrl());
        assertEquals("Bem-vindo", prefs.getNoteTitle());
        assertEquals("Aproveite a programação ao vivo.", prefs.getNoteContent());
    }
}
