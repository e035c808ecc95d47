/*
 * Runs the startup screen: it starts a spinner and two bouncing balls, then on a worker thread
 * registers this device's public key with the panel and stores the panel's app info in
 * preferences. When that finishes, it returns to the UI thread to try auto-login. Auto-login tries
 * the saved server plus every stored app URL in parallel and keeps the first one whose account
 * reports status "Active". It saves that server's details and opens MainActivity only when cached
 * VOD and series lists exist; every other outcome opens LoginActivity. Preferences are the shared
 * state, and the panel step writes the app URLs that checkLoginStatus reads, so the panel step
 * must finish first.
 */
package com.evralio.play.loading;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.AppCache;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.AppInfoModel;
import com.evralio.play.models.LoginResponse;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.ServerInfo;
import com.evralio.play.models.UrlModel;
import com.evralio.play.models.UserInfo;
import com.evralio.play.models.VodStream;
import com.evralio.play.network.PanelCrypto;
import com.evralio.play.network.PanelHttp;
import com.evralio.play.network.RetrofitClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Response;

public class LoadingActivity extends Activity {

    /**
     * Shared by every log line, including those from the static AuthTask.
     */
    private static final String TAG = "LoadingActivity";
    /**
     * Used by pickPanelBaseUrl only when LtvApp returns a blank base URL; it is normalized there,
     * so it also gains a trailing slash.
     */
    private static final String PANEL_BASE_FALLBACK = "https://panel.example";
    /**
     * Sent with both panel calls; only its length is ever logged.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";

    private PreferenceHelper preferenceHelper;

    /**
     * The view and animators are kept in fields only so onDestroy can stop them.
     */
    private ImageView loadingImage;
    private Animation loadingAnimation;

    private ObjectAnimator ballBlueAnim;
    private ObjectAnimator ballOrangeAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the R.id.loading include, otherwise initLoadingAnimation logs a
        // warning and shows no animation.
        setContentView(R.layout.activity_welcome);

        preferenceHelper = new PreferenceHelper(this);

        // Started before any network work so the spinner is visible while the panel and auth
        // threads run.
        initLoadingAnimation();

        // Returns at once; the work continues on a worker thread and ends with checkLoginStatus on
        // the UI thread.
        fetchAppInfoThenCheckLogin();
    }

    // =========================================================
    // ======================== PAINEL =========================
    // =========================================================
    private void fetchAppInfoThenCheckLogin() {
        // Always ends with "/", so the logged "api.php" suffix forms a complete path.
        final String panelBaseUrl = pickPanelBaseUrl();
        final String pkg = getPackageName();
        // A failed package lookup yields verCode 0 and verName "0", so the panel request still
        // goes out.
        final int verCode = getVersionCodeSafe(pkg);
        final String verName = getVersionNameSafe(pkg);

        // Null becomes "" and surrounding spaces are trimmed before the id is sent or logged.
        final String deviceId = safeStr(preferenceHelper.getOrCreateDeviceId());

        Log.d(TAG, "================ PAINEL DEBUG (OKHTTP) ================");
        Log.d(TAG, "panelBaseUrl=" + panelBaseUrl);
        Log.d(TAG, "finalPanelUrl=" + panelBaseUrl + "api.php");
        Log.d(TAG, "pkg=" + pkg + " verCode=" + verCode + " verName=" + verName);
        Log.d(TAG, "deviceId=" + deviceId);
        Log.d(TAG, "appKey.len=" + APP_KEY.length());
        Log.d(TAG, "=======================================================");

        // The panel calls block, so they run off the main thread; the UI is touched again only
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // (1) Garante o par de chaves e (2) registra o device no painel
                    try {
                        // Must run before getPublicKeyBase64 so that a key exists to send.
                        PanelCrypto.ensureKeyPair();

                        String pubB64 = PanelCrypto.getPublicKeyBase64();
                        // Logs -1 when no public key is returned.
                        Log.d(TAG, "[DEVICE] pubB64.len=" + (pubB64 != null ? pubB64.length() : -1));

                        boolean reg = PanelHttp.registerDevice(
                                panelBaseUrl,
                                deviceId,
                                pubB64,
                                APP_KEY
                        );
                        Log.d(TAG, "[PANEL] register_device ok=" + reg);
                    } catch (Throwable t) {
                        Log.w(TAG, "[PANEL] register_device falhou (segue mesmo assim)", t);
                    }

                    // (3) Pega app_info
                    AppInfoModel info = PanelHttp.fetchAppInfo(
                            panelBaseUrl,
                            "app_info",
                            pkg,
                            verCode,
                            verName,
                            deviceId,
                            APP_KEY
                    );

                    // A null result leaves earlier app info untouched, so auto-login then uses the
                    // URLs saved on a previous run.
                    if (info != null) {
                        preferenceHelper.setAppInfo(info);

                        int urlsCount = (info.getUrls() != null) ? info.getUrls().size() : 0;
                        int noteTitleLen = (info.getNoteTitle() != null) ? info.getNoteTitle().length() : 0;

                        Log.d(TAG, "[PAINEL] AppInfo OK. urls=" + urlsCount + " noteTitle.len=" + noteTitleLen);

                        // DEBUG URLs
                        List<UrlModel> saved = preferenceHelper.getAppUrls();
                        // Reads the URLs back through preferenceHelper after setAppInfo, which
                        // shows exactly what checkLoginStatus will read.
                        Log.d(TAG, "[PAINEL] savedUrls=" + (saved != null ? saved.size() : 0));
                        if (saved != null) {
                            for (int i = 0; i < saved.size(); i++) {
                                UrlModel u = saved.get(i);
                                Log.d(TAG, "[PAINEL] url[" + i + "]=" + (u != null ? safeStr(u.getUrl()) : ""));
                            }
                        }

                    } else {
                        Log.w(TAG, "[PAINEL] info veio null (JSON inválido?)");
                    }

                } catch (IOException io) {
                    Log.e(TAG, "[PAINEL] falhou (IO)", io);
                } catch (Exception e) {
                    Log.e(TAG, "[PAINEL] falhou (ERR)", e);
                }

                // Runs after success and after either catch, so a panel failure never leaves the
                // screen stuck.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginStatus();
                    }
                });
            }
        }).start();
    }

    // =========================================================
    // =============== AUTOLOGIN (DNS CANDIDATOS PARALELO) =======
    // =========================================================
    private void checkLoginStatus() {
        // Read on the UI thread; safeStr turns missing values into "".
        final String savedDns  = safeStr(preferenceHelper.getServerDns());
        final String username  = safeStr(preferenceHelper.getUsername());
        final String password  = safeStr(preferenceHelper.getPassword());

        Log.d(TAG, "================ AUTOLOGIN DEBUG ================");
        Log.d(TAG, "savedDns='" + savedDns + "'");
        Log.d(TAG, "user.len=" + username.length() + " pass.len=" + password.length());

        List<UrlModel> saved = preferenceHelper.getAppUrls();
        Log.d(TAG, "appUrls(saved)=" + (saved != null ? saved.size() : 0));
        Log.d(TAG, "===============================================");

        // Without both credentials there is nothing to try, so no network call is made.
        if (isBlank(username) || isBlank(password)) {
            navigateToLogin();
            return;
        }

        // Monta candidatos (Set mantém ordem)
        final Set<String> dnsCandidates = new LinkedHashSet<>();

        if (!isBlank(savedDns)) {
            dnsCandidates.add(normalizeUrl(savedDns));
        }

        List<UrlModel> appUrls = preferenceHelper.getAppUrls();
        if (appUrls != null) {
            for (int i = 0; i < appUrls.size(); i++) {
                UrlModel u = appUrls.get(i);
                String raw = (u != null) ? safeStr(u.getUrl()) : "";
                if (!isBlank(raw)) dnsCandidates.add(normalizeUrl(raw));
            }
        }

        Log.d(TAG, "[AUTOLOGIN] candidates=" + dnsCandidates.size());
        int i = 0;
        for (String c : dnsCandidates) {
            Log.d(TAG, "[AUTOLOGIN] cand[" + i + "]=" + c);
            i++;
        }

        // Empty only when no DNS is saved and every app URL is blank.
        if (dnsCandidates.isEmpty()) {
            navigateToLogin();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthResult successful = null;
                ExecutorService exec = null;

                try {
                    // Clamps the pool to between 2 and 6 threads. One candidate gets 2 threads and
                    // four get 4. With ten candidates there are 6 threads, and the other four
                    // tasks wait in the queue.
                    int threads = Math.min(Math.max(2, dnsCandidates.size()), 6);
                    exec = Executors.newFixedThreadPool(threads);

                    // Hands back futures in completion order rather than submission order, so the
                    // fastest server's answer is examined first.
                    CompletionService<AuthResult> cs = new ExecutorCompletionService<AuthResult>(exec);
                    List<Future<AuthResult>> futures = new ArrayList<Future<AuthResult>>();

                    for (String dns : dnsCandidates) {
                        futures.add(cs.submit(new AuthTask(dns, username, password)));
                    }

                    // Usa o primeiro DNS que responder com conta ativa
                    for (int i = 0; i < futures.size(); i++) {
                        // Blocks until the next task finishes. The loop runs at most
                        // futures.size() times, so it never waits for a result that will not come.
                        // AuthTask catches its own errors, so f.get normally returns a result;
                        // anything thrown jumps to the catch and counts as no success.
                        Future<AuthResult> f = cs.take();
                        AuthResult res = f.get();

                        if (res != null) {
                            Log.d(TAG, "[AUTOLOGIN] retorno " + (i + 1) + "/" + futures.size()
                                    + " dns=" + res.baseUrl + " ok=" + res.ok
                                    + " status=" + (res.userInfo != null ? res.userInfo.getStatus() : "null"));
                        }

                        // Accepts the same condition AuthTask uses for ok, so a reachable server
                        // with an inactive account is skipped.
                        if (res != null && res.ok
                                && res.userInfo != null
                                && "Active".equals(res.userInfo.getStatus())) {
                            successful = res;
                            // The first active account wins; results still pending are never read.
                            break;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Erro auto-login paralelo", e);
                } finally {
                    // In finally, so pool threads are released on every path. shutdownNow
                    // interrupts the tasks still running after a winner is found.
                    if (exec != null) exec.shutdownNow();
                }

                // Reached when every candidate failed, none was Active, or an exception ended the
                // loop.
                if (successful == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Sessão expirada. Faça login novamente.");
                            navigateToLogin();
                        }
                    });
                    return;
                }

                final UserInfo userInfo = successful.userInfo;
                final ServerInfo serverInfo = successful.serverInfo;

                if (userInfo != null) {
                    // Stores the winning base URL as the saved DNS, so the next start tries it
                    // first. Username and password are replaced with the values the server
                    // returned.
                    preferenceHelper.setServerDns(successful.baseUrl);
                    preferenceHelper.setUsername(userInfo.getUsername());
                    preferenceHelper.setPassword(userInfo.getPassword());
                    preferenceHelper.setExpDate(userInfo.getExpDate());
                }

                if (serverInfo != null) {
                    // Blank server fields keep the previously stored URL and port.
                    if (!isBlank(serverInfo.getUrl())) preferenceHelper.setServerUrl(serverInfo.getUrl());
                    if (!isBlank(serverInfo.getPort())) preferenceHelper.setServerPort(serverInfo.getPort());
                }

                // The lists come only from preferences and no download happens here. Both must be
                // non-empty to open the main screen.
                List<VodStream> vodStreams = preferenceHelper.getVodStreams();
                List<SeriesStream> seriesStreams = preferenceHelper.getSeriesStreams();

                if (vodStreams != null && !vodStreams.isEmpty()
                        && seriesStreams != null && !seriesStreams.isEmpty()) {

                    // Runs on this worker thread before navigating; navigateToMain posts its own
                    // work to the UI thread.
                    AppCache.getInstance().processarECachearDados(vodStreams, seriesStreams);
                    navigateToMain();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Cache vazio. Faça login para baixar listas.");
                            navigateToLogin();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Immutable outcome of one candidate. ok is true only when user_info has status "Active";
     * failed attempts carry null info objects.
     */
    private static class AuthResult {
        final String baseUrl;
        final boolean ok;
        final UserInfo userInfo;
        final ServerInfo serverInfo;

        AuthResult(String baseUrl, boolean ok, UserInfo userInfo, ServerInfo serverInfo) {
            this.baseUrl = baseUrl;
            this.ok = ok;
            this.userInfo = userInfo;
            this.serverInfo = serverInfo;
        }
    }

    /**
     * Performs one blocking login call per candidate on a pool thread. It catches every exception,
     * so each future completes with a result rather than an error.
     */
    private static class AuthTask implements Callable<AuthResult> {
        private final String baseUrl;
        private final String user;
        private final String pass;

        AuthTask(String baseUrl, String user, String pass) {
            this.baseUrl = baseUrl;
            this.user = user;
            this.pass = pass;
        }

        @Override
        public AuthResult call() {
            try {
                Log.d(TAG, "[AUTH] Testando DNS: " + baseUrl);

                // execute() is synchronous and occupies this pool thread until the response
                // arrives or fails.
                Response<LoginResponse> r =
                        RetrofitClient
                                .getApiService(baseUrl)
                                .authentication(user, pass)
                                .execute();

                // Logs -1 when no response object exists.
                int http = (r != null) ? r.code() : -1;
                Log.d(TAG, "[AUTH] DNS=" + baseUrl + " HTTP=" + http + " success=" + (r != null && r.isSuccessful()));

                // A non-2xx code or an empty body falls through to the failure result at the end.
                if (r != null && r.isSuccessful() && r.body() != null) {
                    LoginResponse body = r.body();
                    UserInfo ui = body.getUserInfo();
                    ServerInfo si = body.getServerInfo();
                    // Compared case-sensitively, so a status of "active" is treated as inactive.
                    boolean ok = (ui != null && "Active".equals(ui.getStatus()));
                    return new AuthResult(baseUrl, ok, ui, si);
                }

            } catch (IOException e) {
                Log.w(TAG, "[AUTH] IO DNS=" + baseUrl + " msg=" + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "[AUTH] ERR DNS=" + baseUrl + " msg=" + e.getMessage());
            }

            // Reached after an unsuccessful response or any caught exception.
            return new AuthResult(baseUrl, false, null, null);
        }
    }

    // =========================================================
    // ======================= HELPERS =========================
    // =========================================================

    private String pickPanelBaseUrl() {
        // The value is normalized before the blank check, so a whitespace-only base URL also
        // selects the fallback.
        String u = LtvApp.getPanelBaseUrl();
        u = normalizeBaseUrl(u);
        if (isBlank(u)) {
            u = normalizeBaseUrl(PANEL_BASE_FALLBACK);
        }
        return u;
    }

    /** Base final sempre termina com "/" */
    private String normalizeBaseUrl(String base) {
        if (base == null) return "";
        String t = base.trim();
        if (t.length() == 0) return "";
        if (!t.endsWith("/")) t = t + "/";
        return t;
    }

    /** Normaliza para autologin (http:// ou https://) */
    private String normalizeUrl(String url) {
        if (url == null) return "";
        String s = url.trim();
        if (s.length() == 0) return "";
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            return "http://" + s;
        }
        return s;
    }

    private boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return (s == null || s.trim().length() == 0);
    }

    private String safeStr(String s) {
        // Also trims, so a stored credential loses any leading or trailing spaces before use.
        return (s == null) ? "" : s.trim();
    }

    private int getVersionCodeSafe(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            // getLongVersionCode exists from Android P on. The int cast keeps only its low 32
            // bits, which hold versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            } else {
                return pi.versionCode;
            }
        } catch (Exception e) {
            Log.w(TAG, "Falha verCode", e);
            return 0;
        }
    }

    private String getVersionNameSafe(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            // Returns "0" both for a missing versionName and for a failed lookup.
            return (pi.versionName != null) ? pi.versionName : "0";
        } catch (Exception e) {
            Log.w(TAG, "Falha verName", e);
            return "0";
        }
    }

    // =========================================================
    // ======================= UI ANIM =========================
    // =========================================================

    private void initLoadingAnimation() {
        try {
            // The include is the container for all three animated views; they are looked up inside
            // it.
            View loadingInclude = findViewById(R.id.loading);
            if (loadingInclude == null) {
                Log.w(TAG, "Include loading não encontrado (R.id.loading)");
                return;
            }

            loadingInclude.setVisibility(View.VISIBLE);

            loadingImage = loadingInclude.findViewById(R.id.loading_icon);
            ImageView ballBlue = loadingInclude.findViewById(R.id.bounceBallBlue);
            ImageView ballOrange = loadingInclude.findViewById(R.id.bounceBallOrange);

            if (loadingImage != null) {
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
                // Clearing first ensures only the newly loaded rotation runs on the icon.
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }

            // Missing balls are passed as null, and startHorizontalBalls skips them.
            startHorizontalBalls(ballBlue, ballOrange);

        } catch (Throwable t) {
            Log.e(TAG, "Erro animação", t);
        }
    }

    private void startHorizontalBalls(View blue, View orange) {
        try {
            // 28dp in pixels; at density 2.0 this is 56px, so each ball slides between -56 and
            // +56.
            float offset = dp(28);

            if (blue != null) {
                blue.setVisibility(View.VISIBLE);
                ballBlueAnim = ObjectAnimator.ofFloat(blue, "translationX", -offset, offset);
                // Each pass takes 600 ms. INFINITE with REVERSE makes the ball swing back and
                // forth until it is cancelled.
                ballBlueAnim.setDuration(600);
                ballBlueAnim.setRepeatCount(ValueAnimator.INFINITE);
                ballBlueAnim.setRepeatMode(ValueAnimator.REVERSE);
                ballBlueAnim.start();
            }

            if (orange != null) {
                orange.setVisibility(View.VISIBLE);
                // Moves opposite to the blue ball, and the 150 ms start delay offsets its phase.
                ballOrangeAnim = ObjectAnimator.ofFloat(orange, "translationX", offset, -offset);
                ballOrangeAnim.setDuration(600);
                ballOrangeAnim.setRepeatCount(ValueAnimator.INFINITE);
                ballOrangeAnim.setRepeatMode(ValueAnimator.REVERSE);
                ballOrangeAnim.setStartDelay(150);
                ballOrangeAnim.start();
            }

        } catch (Throwable t) {
            Log.w(TAG, "Falha animacao bolinhas", t);
        }
    }

    private float dp(float value) {
        // Scales by the current display density, so the result is in pixels.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

    private void navigateToMain() {
        // Posts to the UI thread so worker threads can call it directly. finish() removes the
        // loading screen from the back stack.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void navigateToLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown for LENGTH_LONG, so the message is still visible after the next screen
                // opens.
                Toast.makeText(LoadingActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Infinite animators keep running until cancelled, so they are stopped here along with the
        // spinner's view animation.
        super.onDestroy();
        try {
            if (loadingImage != null) loadingImage.clearAnimation();
        } catch (Throwable ignored) {}
        try {
            if (ballBlueAnim != null) ballBlueAnim.cancel();
            if (ballOrangeAnim != null) ballOrangeAnim.cancel();
        } catch (Throwable ignored) {}
    }
}
