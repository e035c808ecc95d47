/*
 * Drives sign-in and the first data load. A login tap starts a background task that turns a
 * 12-digit activation code into server credentials and authenticates once against that server.
 * Only for an "Active" account does it store the credentials and start a chain of asynchronous
 * requests: live categories, live streams, VOD categories, VOD streams, series categories, series
 * list. Each step starts the next whether it succeeded or failed. Once live streams are stored, an
 * XMLTV download runs alongside the chain. The last step builds the in-memory cache off the main
 * thread, then opens MainActivity and finishes this activity.
 */
package com.evralio.play.auth;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evralio.play.R;
import com.evralio.play.helper.ActivationCodeHelper;
import com.evralio.play.helper.ActivationCodeTextWatcher;
import com.evralio.play.helper.AppCache;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.ClientCredentials;
import com.evralio.play.models.LiveStream;
import com.evralio.play.models.LoginResponse;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.ServerInfo;
import com.evralio.play.models.UrlModel;
import com.evralio.play.models.UserInfo;
import com.evralio.play.models.VodStream;
import com.evralio.play.network.APIService;
import com.evralio.play.network.PanelCrypto;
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

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    /**
     * Created only when the XMLTV prefetch actually starts; onDestroy calls shutdownNow on it,
     * which interrupts the download thread.
     */
    private ExecutorService xmltvExec;
    /**
     * Set before any of the freshness checks run, so each activity instance tries the prefetch at
     * most once, even when the data turns out to be fresh or the check throws.
     */
    private volatile boolean xmltvPrefetchStarted = false;

    // Campos do layout
    private EditText editTextUsername;
    private EditText editTextPassword;
    private Button buttonLogin;

    // LOADING
    private View loadingInclude;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    private View bounceBallBlue;
    private View bounceBallOrange;

    private ObjectAnimator ballBlueAnim;
    private ObjectAnimator ballOrangeAnim;

    private PreferenceHelper preferenceHelper;

    /**
     * Filled by prefillDnsFromPanelOrSaved in onCreate and reused by performLoginParallel, which
     * reloads it only if it is still null.
     */
    private List<UrlModel> panelUrls;

    private String panelBgUrl = "";
    private String panelLogoUrl = "";

    /**
     * Stays empty when the preference lookup throws; only its value and length are logged here.
     */
    private String deviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Mapeamento dos IDs do XML
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);

        // LOADING
        loadingInclude = findViewById(R.id.loading);
        loadingImage = safeFindImageView(R.id.loading_icon);

        // Bolinhas horizontais
        bounceBallBlue = findViewById(R.id.bounceBallBlue);
        bounceBallOrange = findViewById(R.id.bounceBallOrange);

        preferenceHelper = new PreferenceHelper(this);

        // =========================
        // DEVICE ID (logado)
        // =========================
        try {
            // Each setup block below has its own try/catch, so a failure in device id, key pair or
            // branding is logged and onCreate goes on to wire the login form.
            deviceId = safeStr(preferenceHelper.getOrCreateDeviceId());
            Log.d(TAG, "[DEVICE] deviceId='" + deviceId + "' len=" + (deviceId != null ? deviceId.length() : -1));
        } catch (Throwable t) {
            Log.w(TAG, "[DEVICE] Falha getOrCreateDeviceId()", t);
            deviceId = "";
        }

        // Publickey (só o tamanho é logado)
        try {
            // Creates or loads the key pair early; only the length of the public key is logged,
            // and a failure does not stop the screen.
            PanelCrypto.ensureKeyPair();
            String publicKeyB64 = PanelCrypto.getPublicKeyBase64();
            Log.d(TAG, "[DEVICE] publicKeyB64.len=" + (publicKeyB64 != null ? publicKeyB64.length() : -1));
        } catch (Throwable t) {
            Log.w(TAG, "[DEVICE] Falha ensureKeyPair/getPublicKeyBase64 (ok, segue sem quebrar)", t);
        }

        // Aplica background + logo do branding (best-effort)
        try {
            panelBgUrl = safeStr(preferenceHelper.getBrandBackgroundUrl());
            panelLogoUrl = safeStr(preferenceHelper.getBrandLogoUrl());

            Log.d(TAG, "[BRAND] bgUrl.len=" + (panelBgUrl != null ? panelBgUrl.length() : -1));
            Log.d(TAG, "[BRAND] logoUrl.len=" + (panelLogoUrl != null ? panelLogoUrl.length() : -1));

            // Só garante que logoView aparece/desaparece conforme a logoUrl.
            findViewById(R.id.adLayout);
            // Branding here only toggles the logo's visibility on whether a logo URL is stored; no
            // image is loaded, and the background URL is only logged.
            ImageView logo = findLogoView();
            if (logo != null) {
                if (isBlank(panelLogoUrl)) {
                    logo.setVisibility(View.GONE);
                    Log.d(TAG, "[BRAND] logoView=GONE (logoUrl vazia)");
                } else {
                    logo.setVisibility(View.VISIBLE);
                    Log.d(TAG, "[BRAND] logoView=VISIBLE (logoUrl existe)");
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao aplicar branding background/logo", t);
        }

        // Loga as DNS do painel e a DNS salva
        prefillDnsFromPanelOrSaved();

        // Botão Login (usa o código de ativação preenchido em editTextUsername)
        buttonLogin.setOnClickListener(v -> performCodeLogin());

        // === Watcher que formata o código + dpad/enter ===
        if (editTextUsername != null) {
            // The watcher reformats what is typed; CodeLoginTask later strips everything but
            // digits, so the formatting never affects the 12-digit check.
            editTextUsername.addTextChangedListener(new ActivationCodeTextWatcher(editTextUsername));
            // Both fields send Enter or D-pad center to the login button, which can take a click
            // when it refuses focus.
            DpadFocusNextListener userIme = new DpadFocusNextListener(buttonLogin);
            editTextUsername.setOnKeyListener(userIme);
            editTextUsername.setOnEditorActionListener(userIme);
        }

        if (editTextPassword != null) {
            // Senha envia o foco para o botão no enter/dpad
            DpadFocusNextListener passIme = new DpadFocusNextListener(buttonLogin);
            editTextPassword.setOnKeyListener(passIme);
            editTextPassword.setOnEditorActionListener(passIme);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the XMLTV thread and the loading animations; each step is wrapped so teardown
        // never throws.
        try { if (xmltvExec != null) xmltvExec.shutdownNow(); } catch (Throwable ignored) {}
        // evita vazamento de animação
        try {
            stopHorizontalBalls();
            if (loadingImage != null) {
                loadingImage.clearAnimation();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Only logs the panel URLs and the saved DNS, raw and normalized; no field is filled, but
     * panelUrls stays cached for later logins.
     */
    private void prefillDnsFromPanelOrSaved() {
        try {
            panelUrls = preferenceHelper.getAppUrls();
            Log.d(TAG, "[DNS_PREFILL] Painel URLs count=" + (panelUrls != null ? panelUrls.size() : 0));

            if (panelUrls != null) {
                for (int i = 0; i < panelUrls.size(); i++) {
                    UrlModel u = panelUrls.get(i);
                    String raw = safeUrl(u != null ? u.getUrl() : "");
                    Log.d(TAG, "[DNS_PREFILL] painel[" + i + "] raw='" + raw + "' norm='" + normalizeUrl(raw) + "'");
                }
            }

            String saved = safeUrl(preferenceHelper.getServerDns());
            Log.d(TAG, "[DNS_PREFILL] DNS salva='" + saved + "'");

        } catch (Throwable t) {
            Log.w(TAG, "Falha ao pré-preencher DNS", t);
        }
    }

    // usa só o campo editTextUsername
    private void performCodeLogin() {
        // A plain thread is used because CodeLoginTask authenticates synchronously with a blocking
        // call.
        new Thread(new CodeLoginTask()).start();
    }

    /**
     * Tries every known server at once with the typed username and password and keeps the first
     * "Active" answer.
     */
    private void performLoginParallel() {
        String username = safeStr(editTextUsername.getText().toString());
        String password = safeStr(editTextPassword.getText().toString());

        Set<String> dnsCandidates = new LinkedHashSet<>();

        // 1) DNS salva
        String savedDns = safeUrl(preferenceHelper.getServerDns());
        if (!isBlank(savedDns)) dnsCandidates.add(normalizeUrl(savedDns));

        // 2) URLs do painel
        if (panelUrls == null) panelUrls = preferenceHelper.getAppUrls();
        if (panelUrls != null) {
            for (UrlModel u : panelUrls) {
                String raw = safeUrl(u != null ? u.getUrl() : "");
                if (!isBlank(raw)) dnsCandidates.add(normalizeUrl(raw));
            }
        }

        logDnsCandidates(savedDns, panelUrls, dnsCandidates);

        // An empty candidate set gets the same message as blank credentials.
        if (dnsCandidates.isEmpty() || isBlank(username) || isBlank(password)) {
            showError("Usuário e Senha são obrigatórios.");
            Log.w(TAG, "[LOGIN] Campos inválidos. dnsCandidates=" + dnsCandidates.size()
                    + " userBlank=" + isBlank(username) + " passBlank=" + isBlank(password));
            return;
        }

        showLoading(true, "Autenticando...");

        // Thread count is clamped to 2..6: one candidate gives 2 threads, four give 4, nine give 6
        // with the rest queued.
        int threads = Math.min(Math.max(2, dnsCandidates.size()), 6);
        ExecutorService exec = Executors.newFixedThreadPool(threads);
        CompletionService<AuthResult> ecs = new ExecutorCompletionService<>(exec);

        List<Future<AuthResult>> futures = new ArrayList<>();
        for (String dns : dnsCandidates) {
            futures.add(ecs.submit(new AuthTask(dns, username, password)));
        }

        // Results are waited for on a separate thread so the UI thread never blocks on take().
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthResult ok = null;
                try {
                    for (int i = 0; i < futures.size(); i++) {
                        // take() yields futures in completion order, so the fastest server to
                        // answer "Active" wins regardless of its place in the set.
                        Future<AuthResult> f = ecs.take();
                        AuthResult r = f.get();

                        if (r != null) {
                            Log.d(TAG, "[LOGIN] retorno[" + (i+1) + "/" + futures.size() + "] dns=" + r.baseUrl
                                    + " ok=" + r.ok
                                    + " status=" + (r.userInfo != null ? r.userInfo.getStatus() : "null")
                                    + " err=" + (r.error != null ? r.error : "null"));
                        }

                        // AuthTask already sets ok only for "Active", so this repeats that
                        // condition; the first match stops the loop.
                        if (r != null && r.ok && r.userInfo != null && "Active".equals(r.userInfo.getStatus())) {
                            ok = r;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro esperando resultados de autenticação", e);
                } finally {
                    // Runs on success, failure and break alike, interrupting the requests still in
                    // flight once a winner or an error is known.
                    exec.shutdownNow();
                }

                // Reached when every candidate failed or waiting threw; showErrorOnUi also hides
                // the loading.
                if (ok == null) {
                    showErrorOnUi("Não foi possível autenticar em nenhuma DNS informada.");
                    return;
                }

                final String dnsToUse = ok.baseUrl;
                final UserInfo user = ok.userInfo;
                final ServerInfo server = ok.serverInfo;

                Log.d(TAG, "Autenticado com sucesso em: " + dnsToUse);
                // Stores the server's returned username and password, not the typed ones; the
                // download chain uses the same values.
                saveCredentials(dnsToUse, user, server);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // downloadAllData is posted to the UI thread, and each download step
                        // starts from a request callback.
                        downloadAllData(dnsToUse, user.getUsername(), user.getPassword());
                    }
                });
            }
        }).start();
    }

    /**
     * Immutable outcome of one authentication attempt; error is set only on failure, as "HTTP
     * <code>", "IO <msg>" or "ERR <msg>".
     */
    private static class AuthResult {
        final String baseUrl;
        final boolean ok;
        final UserInfo userInfo;
        final ServerInfo serverInfo;
        final String error;

        AuthResult(String baseUrl, boolean ok, UserInfo userInfo, ServerInfo serverInfo, String error) {
            this.baseUrl = baseUrl;
            this.ok = ok;
            this.userInfo = userInfo;
            this.serverInfo = serverInfo;
            this.error = error;
        }
    }

    /**
     * One blocking authentication request against one base URL. It never throws: every failure
     * comes back as an AuthResult with ok false.
     */
    private static class AuthTask implements Callable<AuthResult> {
        private final String baseUrl, user, pass;

        AuthTask(String baseUrl, String user, String pass) {
            this.baseUrl = baseUrl;
            this.user = user;
            this.pass = pass;
        }

        @Override
        public AuthResult call() {
            try {
                Log.d(TAG, "[AUTH] Testando DNS: " + baseUrl + " | user=" + user);

                // execute() blocks the calling thread, so call() must run off the UI thread, as
                // both login paths do.
                Response<LoginResponse> response =
                        RetrofitClient.getApiService(baseUrl).authentication(user, pass).execute();

                int code = (response != null ? response.code() : -1);
                boolean okFlag = (response != null && response.isSuccessful());

                Log.d(TAG, "[AUTH] DNS=" + baseUrl + " HTTP=" + code + " success=" + okFlag);

                if (response != null && response.isSuccessful() && response.body() != null) {
                    LoginResponse body = response.body();
                    UserInfo u = body.getUserInfo();
                    ServerInfo s = body.getServerInfo();
                    // A successful HTTP response still yields ok false when the account status is
                    // not exactly "Active"; the user info is kept either way.
                    boolean ok = (u != null && "Active".equals(u.getStatus()));
                    return new AuthResult(baseUrl, ok, u, s, null);
                }

                // Covers non-2xx codes and empty bodies, e.g. a 401 reply gives error "HTTP 401".
                return new AuthResult(baseUrl, false, null, null, "HTTP " + code);

            } catch (IOException e) {
                return new AuthResult(baseUrl, false, null, null, "IO " + e.getMessage());
            } catch (Exception e) {
                return new AuthResult(baseUrl, false, null, null, "ERR " + e.getMessage());
            }
        }
    }

    // TASK que autentica pelo código de ativação (12 dígitos -> credenciais)
    class CodeLoginTask implements Runnable {

        /**
         * Runs on a plain background thread; every UI change goes through showErrorOnUi or
         * showLoading, both of which post to the UI thread.
         */
        @Override
        public void run() {
            // Dashes and other non-digits are dropped first, so "1234-5678-9012" passes the length
            // check as 12 digits.
            String code = ActivationCodeHelper.digitsOnly(editTextUsername.getText().toString());
            if (code.length() != 12) {
                showErrorOnUi("Informe um código válido no formato XXXX-XXXX-XXXX");
                return;
            }

            // Returns null when the code maps to no credentials; nothing has been shown as loading
            // yet, so no cleanup is needed.
            ClientCredentials credentials = ActivationCodeHelper.resolve(code);
            if (credentials == null) {
                showErrorOnUi("Código inválido ou não encontrado.");
                return;
            }

            showLoading(true, "Autenticando...");

            // Set once the download chain is handed on; the chain keeps the loading until it ends.
            boolean chainStarted = false;
            try {
                AuthTask authTask = new AuthTask(
                        credentials.getServerUrl(),
                        credentials.getUsername(),
                        credentials.getPassword()
                );

                // Called directly rather than through an executor, so this thread blocks until the
                // server answers.
                AuthResult result = authTask.call();

                if (result == null || !result.ok || result.userInfo == null ||
                        !"Active".equals(result.userInfo.getStatus())) {
                    showErrorOnUi("Não foi possível autenticar com este código.");
                    return;
                }

                final String dnsToUse = result.baseUrl;
                final UserInfo userInfo = result.userInfo;

                // Saving before the chain starts means the download steps and later launches see
                // the new server.
                saveCredentials(dnsToUse, userInfo, result.serverInfo);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadAllData(dnsToUse, userInfo.getUsername(), userInfo.getPassword());
                    }
                });
                // Set only after the chain has been posted, so the finally block hides the loading
                // only on the failure paths.
                chainStarted = true;

            } catch (Exception e) {
                showErrorOnUi("Erro ao autenticar com o código.");
            } finally {
                // On errors the loading is hidden both here and by showErrorOnUi; both post to the
                // UI thread and do the same thing.
                if (!chainStarted) showLoading(false, null);
            }
        }
    }

    /**
     * Server URL and port are stored only when the response carried server info; otherwise earlier
     * values stay.
     */
    private void saveCredentials(String dns, UserInfo userInfo, ServerInfo serverInfo) {
        preferenceHelper.setServerDns(dns);
        preferenceHelper.setUsername(userInfo.getUsername());
        preferenceHelper.setPassword(userInfo.getPassword());
        preferenceHelper.setExpDate(userInfo.getExpDate());
        if (serverInfo != null) {
            preferenceHelper.setServerUrl(serverInfo.getUrl());
            preferenceHelper.setServerPort(serverInfo.getPort());
        }
    }

    /**
     * First step of the chain. Every callback calls the next step in both onResponse and
     * onFailure, so one failed list only leaves its preference unset and never stalls the flow.
     */
    private void downloadAllData(final String dns, final String user, final String pass) {

        showLoading(true, "Baixando Categorias de Canais...");
        // One API service for this DNS is passed through every step, so all the lists come from
        // the same server.
        final APIService apiService = RetrofitClient.getApiService(dns);

        apiService.getLiveCategories(user, pass).enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setLiveCategories(response.body());
                }
                // Advances even on a non-2xx or empty response, which simply skips the store.
                downloadLiveStreams(apiService, dns, user, pass);
            }

            @Override
            public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                downloadLiveStreams(apiService, dns, user, pass);
            }
        });
    }

    private void downloadLiveStreams(final APIService apiService, final String dns, final String user, final String pass) {
        showLoading(true, "Baixando Lista de Canais...");

        apiService.getLiveStreams(user, pass, "").enqueue(new Callback<List<LiveStream>>() {
            @Override
            public void onResponse(Call<List<LiveStream>> call, Response<List<LiveStream>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    List<LiveStream> streams = response.body();
                    preferenceHelper.setLiveStreams(streams);

                    // The XMLTV prefetch starts only after a successful live-stream download and
                    // then runs on its own thread alongside the remaining steps.
                    startXmltvPrefetchIfNeeded(dns, user, pass);
                }
                // dns is not passed on, because later steps reuse apiService.
                downloadVod(apiService, user, pass);
            }

            @Override
            public void onFailure(Call<List<LiveStream>> call, Throwable t) {
                downloadVod(apiService, user, pass);
            }
        });
    }

    /**
     * Third step: VOD categories, then VOD streams.
     */
    private void downloadVod(final APIService apiService, final String user, final String pass) {
        showLoading(true, "Baixando Categorias de Filmes...");

        apiService.getVodCategories(user, pass).enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setVodCategories(response.body());
                }
                downloadVodStreams(apiService, user, pass);
            }

            @Override
            public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                downloadVodStreams(apiService, user, pass);
            }
        });
    }

    /**
     * Fourth step: the full VOD list, with an empty third argument as in the live-stream request.
     */
    private void downloadVodStreams(final APIService apiService, final String user, final String pass) {
        showLoading(true, "Baixando Lista de Filmes (VOD)...");

        apiService.getVodStreams(user, pass, "").enqueue(new Callback<List<VodStream>>() {
            @Override
            public void onResponse(Call<List<VodStream>> call, Response<List<VodStream>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setVodStreams(response.body());
                }
                downloadSeries(apiService, user, pass);
            }

            @Override
            public void onFailure(Call<List<VodStream>> call, Throwable t) {
                downloadSeries(apiService, user, pass);
            }
        });
    }

    /**
     * Fifth step: series categories, then the series list.
     */
    private void downloadSeries(final APIService apiService, final String user, final String pass) {
        showLoading(true, "Baixando Categorias de Séries...");
        apiService.getSeriesCategories(user, pass).enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setSeriesCategories(response.body());
                }
                downloadSeriesList(apiService, user, pass);
            }

            @Override
            public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                downloadSeriesList(apiService, user, pass);
            }
        });
    }

    /**
     * Last network step; both outcomes lead to processCacheAndGo, so the app always reaches the
     * main screen once authentication has succeeded.
     */
    private void downloadSeriesList(final APIService apiService, final String user, final String pass) {
        showLoading(true, "Baixando Lista de Séries...");

        apiService.getSeries(user, pass, "").enqueue(new Callback<List<SeriesStream>>() {
            @Override
            public void onResponse(Call<List<SeriesStream>> call, Response<List<SeriesStream>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setSeriesStreams(response.body());
                }
                processCacheAndGo();
            }

            @Override
            public void onFailure(Call<List<SeriesStream>> call, Throwable t) {
                processCacheAndGo();
            }
        });
    }

    /**
     * Skips the download when the stored guide is still fresh; a throwing freshness check is
     * logged and the download proceeds.
     */
    private void startXmltvPrefetchIfNeeded(final String dns, final String user, final String pass) {
        if (xmltvPrefetchStarted) return;
        xmltvPrefetchStarted = true;

        if (preferenceHelper == null) return;

        try {
            if (preferenceHelper.isXmltvFresh()) {
                Log.d(TAG, "XMLTV já está fresco (Realm). Pulando download.");
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "isXmltvFresh() falhou/nao existe. Continuando download mesmo assim.");
        }

        // Download do XMLTV em background
        try {
            // A single-thread executor so the parse never runs twice at once; the field lets
            // onDestroy stop it.
            xmltvExec = Executors.newSingleThreadExecutor();
            xmltvExec.execute(new Runnable() {
                @Override
                public void run() {
                    downloadXmltvAndSave(dns, user, pass);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao iniciar executor do XMLTV", t);
        }
    }

    /**
     * Runs on the XMLTV executor thread; any failure is logged and swallowed, so the guide is
     * optional to the login flow.
     */
    private void downloadXmltvAndSave(final String dns, final String user, final String pass) {
        try {
            Log.d(TAG, "Baixando XMLTV (xmltv.php) para Realm... dns=" + dns);

            Response<ResponseBody> resp = RetrofitClient.getApiService(dns)
                    .getXmlTv(user, pass)
                    .execute();

            if (resp == null || !resp.isSuccessful() || resp.body() == null) {
                Log.w(TAG, "Falha Download XMLTV: HTTP " + (resp != null ? resp.code() : -1));
                return;
            }

            // Reads the whole guide into one string before parsing; a blank body is skipped
            // without touching stored data.
            String xml = resp.body().string();
            if (xml == null || xml.trim().length() == 0) {
                Log.w(TAG, "XMLTV vazio");
                return;
            }

            XmltvEpgParser.parseAndSaveToRealm(xml);

            // The timestamp is written only after a successful parse, which is what lets a later
            // freshness check skip the download.
            try { preferenceHelper.setXmltvLastUpdateTs(System.currentTimeMillis()); } catch (Throwable ignore) {}

            Log.d(TAG, "XMLTV salvo no Realm Database com sucesso!");

        } catch (Throwable t) {
            Log.e(TAG, "Erro no XMLTV prefetch (Realm)", t);
        }
    }

    /**
     * Reads back whatever preferenceHelper holds for VOD and series, since this step runs whether
     * or not those requests succeeded.
     */
    private void processCacheAndGo() {
        showLoading(true, "Processando dados...");

        final List<VodStream> todosOsFilmes = preferenceHelper.getVodStreams();
        final List<SeriesStream> todasAsSeries = preferenceHelper.getSeriesStreams();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Heavy processing runs on a worker thread; a failure is logged and navigation
                    // still happens.
                    AppCache.getInstance().processarECachearDados(todosOsFilmes, todasAsSeries);
                } catch (Throwable t) {
                    Log.e(TAG, "Erro processando AppCache", t);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false, "");
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing this activity triggers onDestroy, which interrupts the XMLTV
                        // thread if it is still running.
                        finish();
                    }
                });
            }
        }).start();
    }

    // --- UI helpers ---

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Use from background threads; it hides the loading before the toast so the form is enabled
     * again.
     */
    private void showErrorOnUi(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Esconde o loading antes do Toast
                showLoading(false, "");
                showError(message);
            }
        });
    }

    /**
     * Any thread can call this: the work is always posted with runOnUiThread, even from the UI
     * thread. Loading also disables both fields and the button, so a second login cannot start
     * mid-flow.
     */
    private void showLoading(final boolean loading, final String msg) {
        // garante UI thread sempre
        Log.d(TAG, "[UI] loading=" + loading + " status='" + msg + "'");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mostra/esconde bloco de loading
                if (loadingInclude != null) {
                    loadingInclude.setVisibility(loading ? View.VISIBLE : View.GONE);
                }

                // Animação / estado do ícone do loading
                if (loadingImage != null) {
                    if (loading) {
                        try {
                            // The animation is reloaded on every call with loading true; clearing
                            // first keeps repeated status updates from stacking animations.
                            loadingAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.loading_rotate);
                            loadingImage.clearAnimation(); // evita acumular
                            loadingImage.setVisibility(View.VISIBLE); // garante
                            loadingImage.startAnimation(loadingAnimation);
                        } catch (Throwable t) {
                            Log.e(TAG, "Erro ao carregar animação loading_rotate", t);
                        }
                    } else {
                        try { loadingImage.clearAnimation(); } catch (Throwable ignored) {}
                    }
                }

                // Bolinhas
                if (loading) startHorizontalBalls();
                else stopHorizontalBalls();

                // Desativa botões enquanto loading
                if (buttonLogin != null) buttonLogin.setEnabled(!loading);
                if (editTextUsername != null) editTextUsername.setEnabled(!loading);
                if (editTextPassword != null) editTextPassword.setEnabled(!loading);
            }
        });
    }

    // Retorna null se mImgLogo não for ImageView
    private ImageView findLogoView() {
        View v = findViewById(R.id.mImgLogo);
        return (v instanceof ImageView) ? (ImageView) v : null;
    }

    /**
     * The animators are built once and reused. Blue slides from -28dp to +28dp, orange the
     * opposite way, 600 ms per leg, reversing forever; orange starts 150 ms late so the balls move
     * out of step.
     */
    private void startHorizontalBalls() {
        try {
            // e.g. on a density-2.0 screen 28dp is 56 px, so each ball travels 112 px.
            float px = dp(28);
            if (bounceBallBlue != null) {
                bounceBallBlue.setVisibility(View.VISIBLE);
                if (ballBlueAnim == null) {
                    ballBlueAnim = ObjectAnimator.ofFloat(bounceBallBlue, "translationX", -px, px);
                    ballBlueAnim.setDuration(600);
                    ballBlueAnim.setRepeatCount(ObjectAnimator.INFINITE);
                    ballBlueAnim.setRepeatMode(ObjectAnimator.REVERSE);
                }
                ballBlueAnim.start();
            }
            if (bounceBallOrange != null) {
                bounceBallOrange.setVisibility(View.VISIBLE);
                if (ballOrangeAnim == null) {
                    ballOrangeAnim = ObjectAnimator.ofFloat(bounceBallOrange, "translationX", px, -px);
                    ballOrangeAnim.setDuration(600);
                    ballOrangeAnim.setRepeatCount(ObjectAnimator.INFINITE);
                    ballOrangeAnim.setRepeatMode(ObjectAnimator.REVERSE);
                    ballOrangeAnim.setStartDelay(150);
                }
                ballOrangeAnim.start();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Falha animacao bolinhas", t);
        }
    }

    /**
     * Cancelling leaves the balls wherever they stopped, so translation is reset to 0 to recenter
     * them for the next run.
     */
    private void stopHorizontalBalls() {
        try {
            if (ballBlueAnim != null) ballBlueAnim.cancel();
            if (ballOrangeAnim != null) ballOrangeAnim.cancel();
        } catch (Throwable ignored) {}
        try {
            if (bounceBallBlue != null) bounceBallBlue.setTranslationX(0);
            if (bounceBallOrange != null) bounceBallOrange.setTranslationX(0);
        } catch (Throwable ignored) {}
    }

    /**
     * Converts dp to pixels for the current display density.
     */
    private float dp(float v) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                v,
                getResources().getDisplayMetrics()
        );
    }

    // --- helpers DNS ---

    private String safeStr(String s) {
        // Maps null to "" and trims, so callers can use the result without null checks.
        return (s == null) ? "" : s.trim();
    }

    private String safeUrl(String u) {
        return (u == null) ? "" : u.trim();
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private String normalizeUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.length() == 0) return "";
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        return "http://" + u;
    }

    /**
     * Logs only; a failure here is caught so it never blocks the login.
     */
    private void logDnsCandidates(String savedDnsRaw, List<UrlModel> panelList, Set<String> dnsCandidates) {
        try {
            Log.d(TAG, "================ DNS DEBUG ================");
            Log.d(TAG, "DNS salva (raw): '" + savedDnsRaw + "'");
            Log.d(TAG, "DNS salva (norm): '" + normalizeUrl(savedDnsRaw) + "'");
            Log.d(TAG, "Painel URLs count: " + (panelList != null ? panelList.size() : 0));

            if (panelList != null) {
                for (int i = 0; i < panelList.size(); i++) {
                    UrlModel u = panelList.get(i);
                    String raw = safeUrl(u != null ? u.getUrl() : "");
                    Log.d(TAG, "Painel URL[" + i + "] raw='" + raw + "' norm='" + normalizeUrl(raw) + "'");
                }
            }

            Log.d(TAG, "Final DNS candidates (dedup) = " + (dnsCandidates != null ? dnsCandidates.size() : -1));
            if (dnsCandidates != null) {
                int idx = 0;
                for (String dns : dnsCandidates) {
                    Log.d(TAG, "Candidate[" + (idx++) + "] = " + dns);
                }
            }
            Log.d(TAG, "===========================================");

        } catch (Throwable t) {
            Log.e(TAG, "Erro no logDnsCandidates()", t);
        }
    }

    /**
     * Returns null when the id is absent or the view is not an ImageView; callers check for null
     * before using it.
     */
    private ImageView safeFindImageView(int id) {
        try {
            View v = findViewById(id);
            if (v instanceof ImageView) return (ImageView) v;
        } catch (Throwable ignored) {}
        return null;
    }
}
