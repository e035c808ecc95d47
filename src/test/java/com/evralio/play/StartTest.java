package com.evralio.play;

import static org.junit.Assert.assertEquals;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.loading.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNothingSavedAndNoPanelTheLoginScreenOpens() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        LtvApp.setPanelBaseUrl("http://127.0.0.1:" + closedPort + "/");

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(),
                Wait.nextActivity(activity).getComponent().getClassName());
    }
}
