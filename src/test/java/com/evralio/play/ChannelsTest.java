/*
 * Drives the main screen's channel browser and player through clicks, focus and key events against
 * the StandInServer. Every test starts from Host.main(), which signs in and caches the lists and
 * the guide. The category positions follow from the asserted list: two fixed entries come first,
 * so index 2 is Notícias and index 1 holds the favourites. Playback is checked through the stream
 * paths the server records and through the last and recent ids kept in preferences.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.RealmEpgRepository;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper after each event lets whatever the app posts in response run before
     * the next step or assertion.
     */
    private static void key(MainActivity activity, int action, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        Host.idle();
    }

    private static void press(MainActivity activity, int keyCode) {
        key(activity, KeyEvent.ACTION_DOWN, keyCode);
        key(activity, KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void theBrowserListsCategoriesAndAChannelsGuide() throws Exception {
        MainActivity activity = Host.main();

        assertEquals(Arrays.asList("🕒 Recentes", "⭐ Favoritos", "Notícias", "Esportes", "Adultos"),
                Host.texts(activity, R.id.rv_categories, R.id.txt_category));

        Host.row(activity, R.id.rv_categories, 2).performClick();
        assertEquals(Arrays.asList("Jornal 24h", "Economia TV"), Host.texts(activity, R.id.rv_channels, R.id.txt_channel));
        assertEquals("Jornal da Manhã", Host.text(activity, R.id.tv_epg_title));
        assertTrue(Host.text(activity, R.id.tv_epg_time).matches("Duração: \\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals("As notícias do dia.", Host.text(activity, R.id.tv_epg_desc));
        assertEquals(Arrays.asList("Jornal da Manhã", "Mercado Agora", "Giro Mundial"),
                Host.texts(activity, R.id.rv_guide, R.id.tvTitle));

        // Focus alone, without a click, updates the guide panel. The second channel has no
        // programmes, so the panel falls back to Sem EPG and an empty guide.
        Host.row(activity, R.id.rv_channels, 1).requestFocus();
        Host.idle();
        assertEquals("Sem EPG", Host.text(activity, R.id.tv_epg_title));
        assertEquals(0, Host.texts(activity, R.id.rv_guide, R.id.tvTitle).size());
    }

    /** The main screen after picking the first channel of Notícias. */
    private static MainActivity playingJornal() throws Exception {
        MainActivity activity = Host.main();
        Host.row(activity, R.id.rv_categories, 2).performClick();
        // Row 0 of Notícias is Jornal 24h, which the next tests expect to play as stream 101.
        Host.row(activity, R.id.rv_channels, 0).performClick();
        return activity;
    }

    @Test
    public void pickingAChannelPlaysItsStreamAndRemembersIt() throws Exception {
        StandInServer server = Host.server();
        MainActivity activity = playingJornal();

        assertEquals(View.GONE, activity.findViewById(R.id.only_tv_overlay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.constraintLayout3).getVisibility());
        // The stream path carries the username, password and stream id. until keeps idling and
        // polling until the server has logged that request.
        Host.until(() -> server.requests().contains("/live/ana/ana123/101.ts"));
        PreferenceHelper prefs = new PreferenceHelper(app);
        assertEquals("101", prefs.getLastStreamId());
        assertEquals(Arrays.asList("101"), prefs.getRecentLiveIds());
    }

    @Test
    public void inThePlayerOkShowsTheInfoUpDownZapAndBackReturns() throws Exception {
        StandInServer server = Host.server();
        MainActivity activity = playingJornal();

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_info_container).getVisibility());
        assertEquals("Jornal 24h", Host.text(activity, R.id.textView75));
        assertEquals("Jornal da Manhã", Host.text(activity, R.id.textView68));
        assertEquals("Mercado Agora", Host.text(activity, R.id.textView69));
        try (Realm realm = Realm.getDefaultInstance()) {
            EpgProgramRealm now = RealmEpgRepository.getCurrentProgram(realm, "jornal.br");
            // The bar should show the elapsed share of the current programme in thousandths: 10
            // minutes into a 40-minute programme gives 250. The tolerance of 3 covers the time
            // that passes between the app's reading and this one.
            float elapsed = (System.currentTimeMillis() - now.getStartEpoch()) / (float) (now.getEndEpoch() - now.getStartEpoch());
            assertEquals(elapsed * 1000f, ((SeekBar) activity.findViewById(R.id.seekBar_movies)).getProgress(), 3f);
        }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, activity.findViewById(R.id.player_info_container).getVisibility());
        // A third OK shows the info again, and 7 s of looper time must hide it without any key.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.player_info_container).getVisibility());

        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.until(() -> server.requests().contains("/live/ana/ana123/102.ts"));
        assertEquals("102", new PreferenceHelper(app).getLastStreamId());
        // Notícias has two channels, so a second down wraps from 102 back to 101, and up from 101
        // wraps to 102.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("101", new PreferenceHelper(app).getLastStreamId());
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("102", new PreferenceHelper(app).getLastStreamId());

        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.only_tv_overlay).getVisibility());
    }

    @Test
    public void holdingOkALongTouchOrTheStarToggleAFavourite() throws Exception {
        MainActivity activity = Host.main();
        Host.row(activity, R.id.rv_categories, 2).performClick();
        PreferenceHelper prefs = new PreferenceHelper(app);

        View row = Host.row(activity, R.id.rv_channels, 0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        row.dispatchKeyEvent(down);
        // A held OK is built from a key-down, 1 s of looper time, a repeat event stamped 1000 ms
        // later, and a key-up. The overlay staying visible shows the hold did not also start
        // playback.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 1000, 1));
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Host.idle();
        assertTrue(prefs.isFavoriteLive(101));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.only_tv_overlay).getVisibility());

        Host.row(activity, R.id.rv_channels, 1).performLongClick();
        assertTrue(prefs.isFavoriteLive(102));
        Host.row(activity, R.id.rv_channels, 0).findViewById(R.id.imageView30).performClick();
        assertFalse(prefs.isFavoriteLive(101));

        // Category index 1 is the favourites list; after 101 was toggled off, only 102 is left.
        Host.row(activity, R.id.rv_categories, 1).performClick();
        assertEquals(Arrays.asList("Economia TV"), Host.texts(activity, R.id.rv_channels, R.id.txt_channel));
    }
}
