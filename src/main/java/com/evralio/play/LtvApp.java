/*
 * Holds the panel base URL that network helpers put in front of endpoint names, and at process
 * start sets up the app's default Realm database.
 */
package com.evralio.play;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class LtvApp extends Application {
    private static String PANEL_BASE_URL = "https://panel.example/api/";

    /**
     * Null or blank input leaves the current URL as it is; otherwise the value is trimmed and gets
     * a trailing slash, so callers can append an endpoint name such as api.php directly.
     */
    public static void setPanelBaseUrl(String url) {
        if (url == null)
            return;
        String u = url.trim();
        if (u.isEmpty())
            return;
        PANEL_BASE_URL = u;
        if (!PANEL_BASE_URL.endsWith("/")) {
            PANEL_BASE_URL = PANEL_BASE_URL + "/";
        }
    }

    public static String getPanelBaseUrl() {
        return (PANEL_BASE_URL == null) ? "" : PANEL_BASE_URL.trim();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Realm must be initialized before any other usage
        Realm.init(this);

        // deleteRealmIfMigrationNeeded wipes the stored data on a schema change instead of
        // migrating it.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name("binstream.realm")
                .schemaVersion(1L)
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true)
                .build();

        Realm.setDefaultConfiguration(realmConfig);
    }
}
