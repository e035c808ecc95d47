/*
 * Shared test support. It starts one StandInServer for the whole run, writes the preferences and
 * guide a real sign-in would leave, and drives Robolectric's paused main looper. until and the
 * helpers built on it poll with short real sleeps, so work on other threads can finish and post
 * back. row and texts read list rows only after they are laid out.
 */
package com.evralio.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.network.APIService;
import com.evralio.play.network.RetrofitClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The host's part in tests: the stand-ins, a signed-in state, and running the main looper. */
public final class Host {
    /**
     * Created once and reused by every test in the same run; it is never stopped here.
     */
    private static StandInServer server;

    private Host() {}

    /** The stand-ins on a free loopback port, with the app pointed at them. */
    public static StandInServer server() throws IOException {
        if (server == null) server = StandInServer.start();
        LtvApp.setPanelBaseUrl(server.baseUrl());
        return server;
    }

    /** What a sign-in as the Active account leaves: credentials, the lists and the guide. */
    public static PreferenceHelper signedIn(Context context) throws IOException {
        String dns = server().baseUrl();
        PreferenceHelper prefs = new PreferenceHelper(context);
        prefs.setServerDns(dns);
        prefs.setUsername("ana");
        prefs.setPassword("ana123");
        prefs.setExpDate("1798761600");
        // The lists are fetched through the app's own Retrofit client, so the cached data has the
        // shape the app parses. The empty category id asks for every stream.
        APIService api = RetrofitClient.getApiService(dns);
        prefs.setLiveCategories(api.getLiveCategories("ana", "ana123").execute().body());
        prefs.setLiveStreams(api.getLiveStreams("ana", "ana123", "").execute().body());
        prefs.setVodStreams(api.getVodStreams("ana", "ana123", "").execute().body());
        prefs.setSeriesStreams(api.getSeries("ana", "ana123", "").execute().body());
        // The XMLTV text is parsed straight into Realm, as the guide a sign-in would leave.
        XmltvEpgParser.parseAndSaveToRealm(api.getXmlTv("ana", "ana123").execute().body().string());
        return prefs;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void until(BooleanSupplier condition) {
        // Waits up to 20 s of real time, idling the looper on each pass. Running out throws an
        // AssertionError so the calling test fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("condição não atingida a tempo");
    }

    /** The next activity that the given one starts. */
    public static Intent nextActivity(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it read.
        // getNextStartedActivity removes what it returns, so each intent is read only once.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The main screen after a sign-in, with its channel browser in place and its focus restored. */
    public static MainActivity main() throws IOException {
        signedIn(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused looper by 1 s so delayed posts, such as restoring focus, run before
        // the test inspects the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** The row at a position of a list, laid out. */
    public static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        idle();
        // A row that is not yet bound is scrolled into view first. If it still has no holder, the
        // next line throws.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            idle();
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view of each row of a list, in order. */
    public static List<String> texts(Activity activity, int listId, int textId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> out = new ArrayList<>();
        // Every adapter position goes through row, so rows off-screen are scrolled in and read
        // too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(activity, listId, i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
