// The start example: does the host's part (Robolectric is the app's host here) and no more.
// It starts the server stand-ins, installs the keystore stand-in and Picasso's provider, launches
// LoadingActivity and follows the screens the app opens. With -Dcode=<activation code> it types the
// code on the login screen and presses the button, as a user would. The last screen is written to
// target/start-screen.png.
//
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcode=111122223333]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.loading.LoadingActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(PicassoProvider.class);
        LtvApp.setPanelBaseUrl(server.baseUrl());
        System.out.println("Stand-ins em " + server.baseUrl());

        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        System.out.println("Tela: " + screen.getClass().getSimpleName());
        String code = System.getProperty("code", "");
        boolean typed = false;
        while (true) {
            Intent next = waitForNext(screen);
            if (next == null) break;
            screen = (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Tela: " + screen.getClass().getSimpleName());
            EditText field = screen.findViewById(R.id.editTextUsername);
            if (field != null && !code.isEmpty() && !typed) {
                field.setText(code);
                System.out.println("Código digitado: " + field.getText());
                screen.findViewById(R.id.buttonLogin).performClick();
                typed = true;
            }
        }

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Última tela: " + screen.getClass().getSimpleName() + " -> target/start-screen.png");
        server.stop();
    }

    /** Runs the main looper up to 10 s while the app works; null when it opens no other screen. */
    private static Intent waitForNext(Activity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }
}
