/*
 * Runs a TV screen that lays a channel-list overlay and side menu over a full-screen live player,
 * with a channel info box, a loading animation and a network-speed box. A channel pick arrives
 * through playLiveUrl, which hides the overlay and starts the player; the player then reports back
 * through onIsBuffering, onIsReady, onError and onChannelInfo. Player mode is not a stored flag:
 * it is read from the overlay being GONE. syncSpeedWithState combines that with lastBuffering and
 * the info box's visibility to decide whether the speed box and its one-second sampler run. Remote
 * keys and the back dispatcher both check open modals first, then the info box, then player versus
 * overlay.
 */
package com.evralio.play.menu;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evralio.play.R;
import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.modal.ExitModalController;
import com.evralio.play.modal.ModalClean;
import com.evralio.play.modal.ModalVip;
import com.evralio.play.parental.ModalPinReset;
import com.evralio.play.player.OnlyTvChannelInfoFragment;
import com.evralio.play.player.OnlyTvSearchFragment;
import com.evralio.play.player.TvPlayerController;
import com.evralio.play.settings.SettingsFragment;
import com.evralio.play.tv.ChannelsFragment;

import java.util.Locale;

public class MainActivity extends FragmentActivity
        implements ChannelsFragment.ChannelHost, TvPlayerController.Callback, OnlyTvSearchFragment.SearchHost {

    private PreferenceHelper prefs;

    private View onlyTvOverlay;
    private View includeMenu;
    private View menuToggle;
    private View topBar;
    private View mainActiveFragment;

    /**
     * Starts true, so onCreate opens the menu on first launch; showOnlyTvOverlay reads it to bring
     * back the menu as it was before the player was entered.
     */
    private boolean isMenuOpen = true;

    private View playerInfoContainer;
    private OnlyTvChannelInfoFragment infoFrag;
    private final Handler infoHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending auto-hide before
     * showPlayerInfo schedules a fresh one.
     */
    private final Runnable autoHideInfo = this::hidePlayerInfo;

    private View loadingView;
    private ImageView loadingIcon;
    private View bounceBlue;
    private View bounceOrange;

    private ObjectAnimator loadingRotateAnim;
    private ObjectAnimator bounceBlueAnim;
    private ObjectAnimator bounceOrangeAnim;

    private View speedBox;
    private ImageView speedIcon;
    private TextView speedText;

    private final Handler speedHandler = new Handler(Looper.getMainLooper());
    /**
     * Baseline for the speed delta; startSpeedMonitor resets it, so the first tick measures only
     * traffic since the speed box appeared.
     */
    private long lastRxBytes = 0;
    private long lastRxTime = 0;

    private ObjectAnimator speedRotateAnim;

    private TvPlayerController playerController;

    private ExitModalController exitModal;
    private ModalPinReset modalPinReset;
    private ModalVip modalVip;
    private ModalClean modalClean;

    private View btnHome;
    private View btnTv;
    private View btnMovies;
    private View btnSair;

    // sincronização do buffering com a linha do net
    private boolean lastBuffering = false;

    /**
     * Reschedules itself every 1000 ms on the main looper until stopSpeedMonitor removes it, which
     * showSpeedOverlay(false), onStop and onDestroy do.
     */
    private final Runnable speedTick = new Runnable() {
        @Override
        public void run() {
            updateNetSpeed();
            speedHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Cached channel and EPG data, kept so the info box can be filled whenever it opens; the empty
     * and zero defaults let it bind before any onChannelInfo has arrived.
     */
    private String lastChannelName = "";
    private String lastChannelNumber = "";
    private String lastChannelExtra = "";
    private String lastLogoUrl = "";
    private String lastNowTitle = "";
    private String lastNextTitle = "";
    private long lastNowStartEpoch = 0L;
    private long lastNowEndEpoch = 0L;

    /**
     * A separate handler, so restoreFocusToChannels can clear all of its messages with
     * removeCallbacksAndMessages(null) without touching the info or speed handlers.
     */
    private final Handler focusHandler = new Handler(Looper.getMainLooper());

    /**
     * Garante que, quando a caixa de info estiver visível, o fragment receba os dados acumulados.
     */
    private void applyInfoToOverlayIfVisible() {
        // When any guard fails, nothing is bound, but the cached values stay and showPlayerInfo
        // applies them when the box is shown.
        if (infoFrag == null) return;
        if (playerInfoContainer == null) return;
        if (playerInfoContainer.getVisibility() != View.VISIBLE) return;

        infoFrag.bindChannel(lastChannelName, lastChannelNumber, lastChannelExtra, lastLogoUrl);
        infoFrag.bindEpg(lastNowTitle, lastNowStartEpoch, lastNowEndEpoch, lastNextTitle);
    }

    private void askLogout() {
        if (modalClean != null) modalClean.show();
    }

    /**
     * Looks children up inside loadingView, so it must run after loadingView is found; if a view
     * is missing, its field stays null and startLoadingAnim skips that animation.
     */
    private void bindLoadingViews() {
        if (loadingView == null) return;
        loadingIcon = loadingView.findViewById(R.id.loading_icon);
        bounceBlue = loadingView.findViewById(R.id.bounceBallBlue);
        bounceOrange = loadingView.findViewById(R.id.bounceBallOrange);
    }

    private void closeMenu() {
        isMenuOpen = false;
        if (includeMenu != null) includeMenu.setVisibility(View.GONE);
    }

    private void doLogout() {
        // A failure while clearing preferences is swallowed, so the login screen still opens and
        // this activity still finishes.
        try { prefs.clearAll(); } catch (Throwable ignored) {}
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void hideOnlyTvOverlay() {
        // Making the overlay GONE is what makes isInPlayer true, so the syncSpeedWithState that
        // follows already sees player mode.
        if (onlyTvOverlay != null) onlyTvOverlay.setVisibility(View.GONE);
        hidePlayerInfo();
        syncSpeedWithState();
    }

    private void hidePlayerInfo() {
        // Cancels the pending auto-hide, then resyncs the speed box, because the info box's
        // visibility is one of its inputs.
        infoHandler.removeCallbacks(autoHideInfo);
        if (playerInfoContainer != null) playerInfoContainer.setVisibility(View.GONE);
        syncSpeedWithState();
    }

    private boolean isInPlayer() {
        // A null overlay or an INVISIBLE one counts as not in the player; only GONE means player
        // mode.
        return onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.GONE;
    }

    private boolean isInfoVisible() {
        return playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE;
    }

    private void openChannels() {
        // Replaces whatever fragment holds main_active_fragment. commit is asynchronous, which is
        // why the focus restore is posted with a delay rather than run here.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.main_active_fragment, new ChannelsFragment());
        tx.commit();
        restoreFocusToChannels();
    }

    /**
     * Sets the flag even when includeMenu is missing. Height 0 in a ConstraintLayout means match
     * constraints, so the menu spans its constraints vertically while its width wraps its content.
     */
    private void openMenuFixLayout() {
        isMenuOpen = true;
        if (includeMenu == null) return;

        includeMenu.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams lp0 = includeMenu.getLayoutParams();
        if (lp0 instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lp0;
            lp.height = 0;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            includeMenu.setLayoutParams(lp);
        }

        includeMenu.requestLayout();
    }

    private void openSearch() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.main_active_fragment, new OnlyTvSearchFragment());
        tx.commit();
    }

    private void openSettings() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.main_active_fragment, new SettingsFragment());
        tx.commit();
    }

    private void restoreFocusToChannels() {
        // Clears any earlier pending request, so several calls in quick succession become one
        // focus attempt 80 ms after the last. It acts only if the current fragment is a
        // ChannelsFragment, and any failure is swallowed.
        focusHandler.removeCallbacksAndMessages(null);
        focusHandler.postDelayed(() -> {
            try {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
                if (f instanceof ChannelsFragment) {
                    ((ChannelsFragment) f).requestFocusOnLastSelection();
                }
            } catch (Throwable ignored) {}
        }, 80);
    }

    /**
     * Every menu entry first calls showOnlyTvOverlay, which stops playback, and then
     * openMenuFixLayout before swapping the fragment. btnTv, btnMovies and linearLayout19 share
     * one listener that opens the channels list, and btnHome opens search.
     */
    private void setupMenuClicks() {
        View.OnClickListener tvClick = v -> {
            showOnlyTvOverlay();
            openMenuFixLayout();
            openChannels();
        };

        View.OnClickListener searchClick = v -> {
            showOnlyTvOverlay();
            openMenuFixLayout();
            openSearch();
        };

        if (btnTv != null) btnTv.setOnClickListener(tvClick);
        if (btnMovies != null) btnMovies.setOnClickListener(tvClick);
        if (btnHome != null) btnHome.setOnClickListener(searchClick);

        // Null checks let the same code run on layouts that lack these views.
        View btnTvAlt = findViewById(R.id.linearLayout19);
        if (btnTvAlt != null) btnTvAlt.setOnClickListener(tvClick);

        // Opens GameLinkFragment in the same container, taking the same overlay and menu steps as
        // the other entries.
        View btnGameLink = findViewById(R.id.linearLayout192);
        if (btnGameLink != null) {
            btnGameLink.setOnClickListener(v -> {
                showOnlyTvOverlay();
                openMenuFixLayout();

                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                tx.replace(R.id.main_active_fragment, new GameLinkFragment());
                tx.commit();
            });
        }

        if (btnSair != null) {
            btnSair.setOnClickListener(v -> {
                if (modalClean != null) modalClean.show();
            });
        }
    }

    private void setupMenuToggle() {
        if (menuToggle == null) return;
        // Flips between closeMenu and openMenuFixLayout based on isMenuOpen, which both of those
        // methods update.
        menuToggle.setOnClickListener(v -> {
            if (isMenuOpen) closeMenu();
            else openMenuFixLayout();
        });
    }

    /**
     * Toggles the loading view's visibility and starts or stops its animators to match, so hidden
     * animators are not left running.
     */
    private void showLoading(boolean show) {
        if (loadingView == null) return;
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) startLoadingAnim();
        else stopLoadingAnim();
    }

    /**
     * Leaves the player for the overlay. Playback is stopped before the overlay is shown, so a
     * buffering callback from the old stream is not left driving the loading view.
     */
    private void showOnlyTvOverlay() {
        // troca de canal: mata buffering antigo antes de mostrar overlay
        if (playerController != null) playerController.stop();

        if (onlyTvOverlay != null) onlyTvOverlay.setVisibility(View.VISIBLE);
        hidePlayerInfo();

        // ao voltar pro overlay (menu), reseta flag e garante UI limpa
        lastBuffering = false;
        showSpeedOverlay(false);
        showLoading(false);

        // Reapplies the stored menu state, which includes the layout-parameter fix.
        if (isMenuOpen) openMenuFixLayout();
        else closeMenu();

        restoreFocusToChannels();
    }

    private void showPlayerInfo() {
        // The container must be VISIBLE before applyInfoToOverlayIfVisible runs, because that
        // method checks visibility.
        if (playerInfoContainer == null) return;

        playerInfoContainer.setVisibility(View.VISIBLE);
        playerInfoContainer.bringToFront();

        // One fragment instance is kept and reused each time the box opens.
        if (infoFrag == null) infoFrag = new OnlyTvChannelInfoFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.player_info_container, infoFrag)
                .commitAllowingStateLoss();

        // Runs the replace now rather than later, so the fragment has been added by the time the
        // cached data is bound just below.
        try { getSupportFragmentManager().executePendingTransactions(); } catch (Throwable ignored) {}

        // se o loading aconteceu antes do overlay existir, agora aplica os dados acumulados
        applyInfoToOverlayIfVisible();

        // sincroniza o net com a caixa de info visível
        syncSpeedWithState();

        infoHandler.removeCallbacks(autoHideInfo);
        // The box hides itself after 6000 ms unless it is closed or reopened first; reopening
        // restarts the full 6 s.
        infoHandler.postDelayed(autoHideInfo, 6000);
    }

    /**
     * Shows or hides the box and starts or stops the one-second sampler to match; hiding also
     * stops the icon rotation and blanks the text.
     */
    private void showSpeedOverlay(boolean show) {
        if (speedBox != null) speedBox.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            startSpeedMonitor();
        } else {
            stopSpeedMonitor();
        }

        if (!show) {
            stopSpeedRotate();
            if (speedText != null) speedText.setText("");
        }
    }

    /* ================= animações ================= */

    private void startLoadingAnim() {
        // The animators are created once and reused; the isRunning check means repeated
        // showLoading(true) calls do not restart a cycle halfway through.
        if (loadingIcon != null) {
            if (loadingRotateAnim == null) {
                loadingRotateAnim = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
                loadingRotateAnim.setDuration(900);
                loadingRotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
                loadingRotateAnim.setInterpolator(new LinearInterpolator());
            }
            if (!loadingRotateAnim.isRunning()) loadingRotateAnim.start();
        }

        if (bounceBlue != null) {
            if (bounceBlueAnim == null) {
                // The blue ball goes -36 to 36 and back over 700 ms, while orange runs the mirror
                // path 36 to -36 to 36, so the two always move in opposite directions.
                bounceBlueAnim = ObjectAnimator.ofFloat(bounceBlue, "translationX", -36f, 36f, -36f);
                bounceBlueAnim.setDuration(700);
                bounceBlueAnim.setRepeatCount(ObjectAnimator.INFINITE);
                bounceBlueAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            if (!bounceBlueAnim.isRunning()) bounceBlueAnim.start();
        }

        if (bounceOrange != null) {
            if (bounceOrangeAnim == null) {
                bounceOrangeAnim = ObjectAnimator.ofFloat(bounceOrange, "translationX", 36f, -36f, 36f);
                bounceOrangeAnim.setDuration(700);
                bounceOrangeAnim.setRepeatCount(ObjectAnimator.INFINITE);
                bounceOrangeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            if (!bounceOrangeAnim.isRunning()) bounceOrangeAnim.start();
        }
    }

    /* ================= velocidade rede (mb/s) ================= */

    private void startSpeedMonitor() {
        // Takes a fresh baseline before the first tick, which runs at once through post and then
        // every second.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastRxTime = System.currentTimeMillis();
        speedHandler.removeCallbacks(speedTick);
        speedHandler.post(speedTick);
    }

    private void startSpeedRotate() {
        if (speedIcon == null) return;
        if (speedRotateAnim == null) {
            // Spins at one turn per 900 ms, the same rate as the loading icon.
            speedRotateAnim = ObjectAnimator.ofFloat(speedIcon, "rotation", 0f, 360f);
            speedRotateAnim.setDuration(900);
            speedRotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
            speedRotateAnim.setInterpolator(new LinearInterpolator());
        }
        if (!speedRotateAnim.isRunning()) speedRotateAnim.start();
    }

    private void stopLoadingAnim() {
        // cancel leaves each property at its current value, so rotation and translation are reset
        // to 0 below to park the views in their neutral pose.
        try { if (loadingRotateAnim != null) loadingRotateAnim.cancel(); } catch (Throwable ignored) {}
        try { if (bounceBlueAnim != null) bounceBlueAnim.cancel(); } catch (Throwable ignored) {}
        try { if (bounceOrangeAnim != null) bounceOrangeAnim.cancel(); } catch (Throwable ignored) {}

        if (loadingIcon != null) loadingIcon.setRotation(0f);
        if (bounceBlue != null) bounceBlue.setTranslationX(0f);
        if (bounceOrange != null) bounceOrange.setTranslationX(0f);
    }

    private void stopSpeedMonitor() {
        speedHandler.removeCallbacks(speedTick);
    }

    private void stopSpeedRotate() {
        if (speedRotateAnim != null) {
            try { speedRotateAnim.cancel(); } catch (Throwable ignored) {}
        }
        if (speedIcon != null) speedIcon.setRotation(0f);
    }

    /**
     * Shows the speed box only in player mode while buffering or while the info box is open. For
     * example, with the overlay visible it is hidden whatever the flag says; in the player with
     * buffering over and the info box closed it is hidden; with the info box open it stays shown.
     */
    private void syncSpeedWithState() {
        boolean inPlayer = isInPlayer();
        boolean shouldShowNet = inPlayer && (lastBuffering || isInfoVisible());

        showSpeedOverlay(shouldShowNet);

        if (shouldShowNet) {
            startSpeedRotate();
        } else {
            stopSpeedRotate();
            if (speedText != null) speedText.setText("");
        }
    }

    /**
     * Divides the received-byte delta by the elapsed time and by 1024 times 1024, so the value is
     * in MiB per second. For example, 2,621,440 bytes over 1000 ms gives 2.5, shown as
     * "2.5\nmb/s"; 15,728,640 bytes over 1000 ms gives 15, shown as "15\nmb/s".
     */
    private void updateNetSpeed() {
        if (speedText == null) return;

        long nowRx = TrafficStats.getTotalRxBytes();
        long now = System.currentTimeMillis();

        long diffBytes = nowRx - lastRxBytes;
        long diffTime = now - lastRxTime;

        // The baseline moves before the interval check, so a zero or backward clock step only
        // rebases and the next tick measures from here.
        lastRxBytes = nowRx;
        lastRxTime = now;

        if (diffTime <= 0) return;

        double mbps = (diffBytes * 1000.0 / diffTime) / (1024.0 * 1024.0);

        String txt;
        // From 10 up no decimal is shown, below 10 one is shown; Locale.US keeps a dot as the
        // decimal separator.
        if (mbps >= 10) txt = String.format(Locale.US, "%.0f\nmb/s", mbps);
        else txt = String.format(Locale.US, "%.1f\nmb/s", mbps);

        speedText.setText(txt);
    }

    /**
     * Zapping is handed to the ChannelsFragment in the main container; if search, settings or
     * another fragment is there, the key does nothing.
     */
    private void zapChannelFromPlayer(boolean next) {
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
            if (f instanceof ChannelsFragment) {
                ((ChannelsFragment) f).zapInCurrentGrid(next);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Up and down zap only on the first ACTION_DOWN, so holding a key does not zap again; repeats
     * go to super. All other handling is on ACTION_UP, and any event not consumed here goes on to
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ZAP no player: CIMA/BAIXO altera canal
        if (isInPlayer() && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                zapChannelFromPlayer(true);   // canal +1
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                zapChannelFromPlayer(false);  // canal -1
                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();

            // Open modals take precedence, in the order clean, PIN reset, VIP, so back closes the
            // top one before anything else reacts.
            if (keyCode == KeyEvent.KEYCODE_BACK && modalClean != null && modalClean.isShowing()) {
                modalClean.hide();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK && modalPinReset != null && modalPinReset.isShowing()) {
                modalPinReset.hide();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK && modalVip != null && modalVip.isShowing()) {
                modalVip.hide();
                return true;
            }

            boolean isOkKey =
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;

            boolean inPlayerNow = isInPlayer();

            // OK toggles the info box in player mode; it opens even while the stream is loading,
            // filled from the cached data.
            if (inPlayerNow && isOkKey) {
                if (playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE) {
                    hidePlayerInfo();
                } else {
                    showPlayerInfo(); // OK no player mostra a caixa (mesmo se carregando)
                }
                return true;
            }

            // Back in the player closes the info box and returns to the overlay, which also stops
            // playback.
            if (inPlayerNow && keyCode == KeyEvent.KEYCODE_BACK) {
                hidePlayerInfo();
                showOnlyTvOverlay();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Nulls become empty strings so the fragment never gets null text. The nowStart and nowEnd
     * strings are not stored; only the epoch values are kept. The data is applied at once if the
     * box is open; otherwise it stays cached for showPlayerInfo.
     */
    @Override
    public void onChannelInfo(String channelName,
                              String channelNumber,
                              String channelExtra,
                              String logoUrl,
                              String nowTitle,
                              String nowStart,
                              String nowEnd,
                              String nextTitle,
                              long nowStartEpoch,
                              long nowEndEpoch) {

        lastChannelName = channelName != null ? channelName : "";
        lastChannelNumber = channelNumber != null ? channelNumber : "";
        lastChannelExtra = channelExtra != null ? channelExtra : "";
        lastLogoUrl = logoUrl != null ? logoUrl : "";

        lastNowTitle = nowTitle != null ? nowTitle : "";
        lastNextTitle = nextTitle != null ? nextTitle : "";

        lastNowStartEpoch = nowStartEpoch;
        lastNowEndEpoch = nowEndEpoch;

        applyInfoToOverlayIfVisible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_tv);

        prefs = new PreferenceHelper(this);

        // The controller gets the player_view and reports back to this activity through
        // setCallback.
        playerController = new TvPlayerController(this, findViewById(R.id.player_view));
        playerController.setCallback(this);

        onlyTvOverlay = findViewById(R.id.only_tv_overlay);
        includeMenu = findViewById(R.id.include_menu);
        menuToggle = findViewById(R.id.imageView32);
        topBar = findViewById(R.id.constraintLayout11);
        mainActiveFragment = findViewById(R.id.main_active_fragment);

        btnHome = findViewById(R.id.btn_home_menu);
        btnTv = findViewById(R.id.btn_tv_menu);
        btnMovies = findViewById(R.id.btn_movies_menu);
        btnSair = findViewById(R.id.btn_sair);

        playerInfoContainer = findViewById(R.id.player_info_container);

        loadingView = findViewById(R.id.loading);
        // Loading and speed views start hidden and blank; they only appear once the player reports
        // its state.
        if (loadingView != null) loadingView.setVisibility(View.GONE);

        speedBox = findViewById(R.id.constraintLayout3);
        speedIcon = findViewById(R.id.speed);
        speedText = findViewById(R.id.textView40);

        if (speedBox != null) speedBox.setVisibility(View.GONE);
        if (speedText != null) speedText.setText("");

        if (speedIcon != null) {
            speedIcon.setVisibility(View.VISIBLE);
            speedIcon.setImageResource(R.drawable.net_speed_icon);
        }

        // Must come after loadingView is found above, since it searches inside that view.
        bindLoadingViews();

        setupMenuClicks();
        setupMenuToggle();

        exitModal = new ExitModalController(this);

        modalPinReset = new ModalPinReset(this);
        View btnAdult = findViewById(R.id.btn_adult_menu);
        if (btnAdult != null) btnAdult.setOnClickListener(v -> {
            if (modalPinReset != null) modalPinReset.show();
        });

        modalVip = new ModalVip(this);
        View btnVip = findViewById(R.id.btn_vip);
        if (btnVip != null) btnVip.setOnClickListener(v -> {
            if (modalVip != null) modalVip.show();
        });

        View btnSettings = findViewById(R.id.btn_settings_menu);
        if (btnSettings != null) btnSettings.setOnClickListener(v -> { openSettings(); });

        // Modal LIMPAR (clean)
        modalClean = new ModalClean(this);

        // Back order: close a modal, close the info box, leave the player for the overlay, reopen
        // a closed menu, and only then hand off to the exit modal. finish is reached only if
        // exitModal is null.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (modalClean != null && modalClean.isShowing()) { modalClean.hide(); return; }
                if (modalPinReset != null && modalPinReset.isShowing()) { modalPinReset.hide(); return; }
                if (modalVip != null && modalVip.isShowing()) { modalVip.hide(); return; }

                if (playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE) {
                    hidePlayerInfo();
                    return;
                }

                boolean inPlayer = (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.GONE);
                if (inPlayer) { showOnlyTvOverlay(); return; }

                if (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.VISIBLE && !isMenuOpen) {
                    openMenuFixLayout();
                    return;
                }

                if (exitModal != null) { exitModal.onBackPressed(); return; }
                finish();
            }
        });

        // Applies the initial menu state, which is open on a fresh instance.
        if (isMenuOpen) openMenuFixLayout();
        else closeMenu();

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding one here would replace it.
        if (savedInstanceState == null) openChannels();
    }

    @Override
    protected void onDestroy() {
        // Releases the player and cancels the sampler and all animators, so no posted tick or
        // animation touches views after destruction.
        if (playerController != null) playerController.release();
        stopSpeedMonitor();
        stopSpeedRotate();
        stopLoadingAnim();
        super.onDestroy();
    }

    @Override
    public void onError(String msg) {
        // An error ends any loading; clearing the flag lets the sync hide the speed box unless the
        // info box is open.
        showLoading(false);
        // erro também pode ter acontecido no buffering
        lastBuffering = false;
        syncSpeedWithState();
    }

    /**
     * The flag is stored before the sync, because syncSpeedWithState reads it; it is stored even
     * outside player mode, so the value is current when the player is entered.
     */
    @Override
    public void onIsBuffering(boolean isBuffering) {
        // atualiza flag sempre (mesmo se overlay estiver escondida)
        lastBuffering = isBuffering;

        // loading do overlay
        showLoading(isBuffering);

        // sincroniza o net com o estado de buffering
        syncSpeedWithState();
    }

    @Override
    public void onIsReady(boolean ready) {
        // Only ready = true acts; a false value leaves the loading and buffering state to
        // onIsBuffering and onError.
        if (ready) {
            showLoading(false);
            // buffering acabou
            lastBuffering = false;
            // o sync para o net, a menos que a caixa de info esteja visível
            syncSpeedWithState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus goes back to the channel list only when the overlay is showing, so resuming in
        // player mode does not move focus.
        if (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.VISIBLE) {
            restoreFocusToChannels();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playerController != null) playerController.onStart();
    }

    @Override
    protected void onStop() {
        // Stops playback handling through the controller and cancels the sampler and animators
        // while the activity is not visible.
        if (playerController != null) playerController.onStop();
        stopSpeedMonitor();
        stopSpeedRotate();
        stopLoadingAnim();
        super.onStop();
    }

    @Override
    public void playLiveUrl(String url) {
        // troca de canal via menu: some o layout e inicia carregando + net
        hideOnlyTvOverlay();
        showLoading(true);

        // entra em estado de buffering
        lastBuffering = true;
        syncSpeedWithState();

        if (playerController != null) playerController.play(url);
    }
}
