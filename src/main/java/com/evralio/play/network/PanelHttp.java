/*
 * Posts form-encoded requests to api.php under a normalized base URL, using one shared OkHttp
 * client. fetchAppInfo sends app and device identification and requires a 2xx status. It then
 * passes the body through PanelCrypto.decryptHybridResponse, which unwraps an encrypted envelope
 * or returns other text unchanged, and maps the result to AppInfoModel with Gson. registerDevice
 * sends the device id and its public key and reports only whether the status was 2xx.
 */
package com.evralio.play.network;

import android.util.Log;

import com.google.gson.Gson;
import com.evralio.play.models.AppInfoModel;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PanelHttp {

    private static final String TAG = "PanelHttp";

    // OkHttp é thread-safe: 1 instância por app é o ideal
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .build();

    /**
     * One Gson instance is reused for every fetchAppInfo call.
     */
    private static final Gson gson = new Gson();

    private PanelHttp() {}

    /**
     * Chama api.php (form-urlencoded), descriptografa envelope híbrido se necessário,
     * e converte para AppInfoModel.
     *
     * Params enviados:
     * - action, pkg, ver_code, ver_name, device, app_key
     */
    public static AppInfoModel fetchAppInfo(
            String baseUrl,
            String action,
            String pkg,
            int verCode,
            String verName,
            String device,
            String appKeyOrNull
    ) throws IOException {

        // Blank or null input becomes "", which is rejected before any request is built.
        String base = normBase(baseUrl);
        if (base.isEmpty()) throw new IOException("baseUrl vazia");

        String url = base + "api.php";

        // Null arguments are sent as empty strings, so the server receives every field on every
        // call.
        FormBody.Builder fb = new FormBody.Builder()
                .add("action", action == null ? "" : action)
                .add("pkg", pkg == null ? "" : pkg)
                .add("ver_code", String.valueOf(verCode))
                .add("ver_name", verName == null ? "" : verName)
                .add("device", device == null ? "" : device);

        // app_key is always posted, as an empty value when no key is given.
        if (appKeyOrNull != null) {
            fb.add("app_key", appKeyOrNull);
        } else {
            fb.add("app_key", "");
        }

        Request req = new Request.Builder()
                .url(url)
                .post(fb.build())
                .build();

        Log.d(TAG, "[PANEL] POST " + url);

        // execute blocks the calling thread, and Android rejects network calls made on the main
        // thread.
        Response resp = client.newCall(req).execute();
        int code = (resp != null) ? resp.code() : -1;
        // string() reads the whole body into memory before the status is checked.
        String body = (resp != null && resp.body() != null) ? resp.body().string() : "";

        Log.d(TAG, "[PANEL] HTTP=" + code + " raw.len=" + (body != null ? body.length() : -1));

        // A non-2xx status fails before any decryption, e.g. 404 gives IOException("HTTP 404").
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }

        try {
            // Descriptografa se vier {"enc":1,...}, se não vier, devolve o body
            String decrypted = PanelCrypto.decryptHybridResponse(body);

            // Equal strings mean the body was not an envelope, or not JSON, and was passed through
            // as is.
            if (!decrypted.equals(body)) {
                Log.d(TAG, "[PANEL] JSON Descriptografado com sucesso! len=" + decrypted.length());
            }

            return gson.fromJson(decrypted, AppInfoModel.class);

        } catch (Exception e) {
            // Key store, crypto and Gson failures are all rethrown as IOException, so callers
            // handle one exception type.
            Log.e(TAG, "[PANEL] Erro decrypt/parse JSON", e);
            throw new IOException("JSON error: " + e.getMessage());
        }
    }

    private static String normBase(String baseUrl) {
        if (baseUrl == null) return "";
        String b = baseUrl.trim();
        if (b.isEmpty()) return "";
        return b.endsWith("/") ? b : b + "/";
    }

/**
 * Envia o device + chave pública (form-urlencoded) para api.php.
 * Retorna true se o HTTP for 2xx.
 */
public static boolean registerDevice(String baseUrl, String device, String devicePubB64, String appKey) throws IOException {
    String base = normBase(baseUrl);
    if (base.isEmpty()) throw new IOException("baseUrl vazia");

    String url = base + "api.php";

    FormBody body = new FormBody.Builder()
            .add("action", "register_device")
            .add("device", device == null ? "" : device)
            .add("pub", devicePubB64 == null ? "" : devicePubB64)
            .add("app_key", appKey == null ? "" : appKey)
            .build();

    Request req = new Request.Builder()
            .url(url)
            .post(body)
            .build();

    Log.d(TAG, "[PANEL] register_device POST " + url);

    // try-with-resources closes the response; only the status code is used and the body is never
    // read.
    try (Response resp = client.newCall(req).execute()) {
        int code = (resp != null) ? resp.code() : -1;
        Log.d(TAG, "[PANEL] register_device HTTP=" + code);
        // For example, 204 returns true and 400 returns false.
        return code >= 200 && code < 300;
    }
}
}
