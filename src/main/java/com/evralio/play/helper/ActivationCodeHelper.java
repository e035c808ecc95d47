/*
 * Turns a 12-digit activation code into panel login details. digitsOnly strips typed input down to
 * digits and formatWithDashes groups them for display. resolve posts the digits to api.php under
 * the base URL held by LtvApp and reads credentials from the JSON reply. It blocks until the
 * server answers, so it must run off the main thread.
 */
package com.evralio.play.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evralio.play.LtvApp;
import com.evralio.play.models.ClientCredentials;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ActivationCodeHelper {
    private static final String APP_KEY = "YOUR_APP_KEY";

    private ActivationCodeHelper() {}

    /**
     * Null gives the empty string, and every character outside 0-9 is dropped, so "1234-5678 9012"
     * becomes "123456789012".
     */
    public static String digitsOnly(String code) {
        if (code == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps at most the first 12 digits and puts a dash before every fourth one, so "123456789"
     * gives "1234-5678-9".
     */
    public static String formatWithDashes(String raw) {
        String digitsOnly = digitsOnly(raw);
        if (digitsOnly.length() > 12) {
            digitsOnly = digitsOnly.substring(0, 12);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digitsOnly.length(); i++) {
            if (i != 0 && i % 4 == 0) {
                out.append('-');
            }
            out.append(digitsOnly.charAt(i));
        }
        return out.toString();
    }

    /**
     * Chama o backend (api.php) e resolve o código de 12 dígitos em credenciais.
     */
    @Nullable
    public static ClientCredentials resolve(@NonNull String codeWithOrWithoutDashes) {
        String code = digitsOnly(codeWithOrWithoutDashes);
        // Returns null without any network call unless exactly 12 digits remain.
        if (code.length() != 12) {
            return null;
        }

        try {
            String base = LtvApp.getPanelBaseUrl();
            String url = base + "api.php";
            FormBody body = new FormBody.Builder()
                    .add("action", "activate_client")
                    .add("code", code)
                    .add("app_key", APP_KEY)
                    .build();

            Request req = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Response res = client.newCall(req).execute();

            if (res == null || !res.isSuccessful()) {
                if (res != null) res.close();
                return null;
            }

            ResponseBody resBody = res.body();
            if (resBody == null) {
                return null;
            }

            String jsonStr = resBody.string();
            JSONObject json = new JSONObject(jsonStr);

            // A reply counts only if ok is true and server_url, username and password are all
            // non-blank after trimming. Any other reply, HTTP failure or exception ends in null,
            // so callers cannot tell these causes apart.
            boolean ok = json.optBoolean("ok", false);
            if (!ok) {
                return null;
            }

            String serverUrl = json.optString("server_url", "");
            String username = json.optString("username", "");
            String password = json.optString("password", "");

            serverUrl = serverUrl.trim();
            username = username.trim();
            password = password.trim();

            if (serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
                return null;
            }

            return new ClientCredentials(serverUrl, username, password);
        } catch (Exception e) {
            return null;
        }
    }
}
