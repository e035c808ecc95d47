/*
 * Drives a yes/no exit dialog that lives in the activity's own layout, together with a double-back
 * rule. The first back press shows the dialog. A second press inside the window closes the
 * activity. Back presses, the two buttons and a delayed reset all share the awaitingSecondBack
 * flag, and the main-thread handler clears that flag when the window runs out.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evralio.play.R;

public class ExitModalController {

    /**
     * Length of the double-back window. With 2000 ms, presses at 0 s and 1.5 s exit, while a
     * second press at 2.5 s only re-arms the window.
     */
    private static final long BACK_WINDOW_MS = 2000;

    private final Activity activity;

    private final View modalRoot;
    private final View btnYes;
    private final View btnNo;

    /**
     * Handler bound to the main looper, so resetBack runs on the UI thread, the same thread the
     * click listeners run on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean awaitingSecondBack = false;

    private final Runnable resetBack = new Runnable() {
        @Override public void run() {
            awaitingSecondBack = false;
        }
    };

    public ExitModalController(Activity activity) {
        this.activity = activity;

        modalRoot = activity.findViewById(R.id.modal_exit);
        btnYes    = activity.findViewById(R.id.btn_yes);
        btnNo     = activity.findViewById(R.id.textView43); // NÃO

        // SEMPRE começa oculto
        if (modalRoot != null) modalRoot.setVisibility(View.GONE);

        setupClicks();
    }

    private void setupClicks() {
        if (btnYes != null) {
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    exitNow();
                }
            });
        }

        if (btnNo != null) {
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hide();
                    // Clears the flag and drops any queued reset, so no stale timer stays pending
                    // after the dialog is dismissed.
                    awaitingSecondBack = false;
                    handler.removeCallbacks(resetBack);
                }
            });
        }
    }

    /**
     * While the dialog is showing, back never hides it: it either exits or re-arms the window.
     */
    public void onBackPressed() {
        // Modal visible: a second back within the window exits
        if (isShowing()) {
            if (awaitingSecondBack) {
                exitNow();
                return;
            }
            awaitingSecondBack = true;
            // Removing before posting keeps a single reset queued, so the window always counts
            // from the latest press.
            handler.removeCallbacks(resetBack);
            handler.postDelayed(resetBack, BACK_WINDOW_MS);
            return;
        }

        // Modal hidden: show it and start the window for a second back
        show();
        awaitingSecondBack = true;
        handler.removeCallbacks(resetBack);
        handler.postDelayed(resetBack, BACK_WINDOW_MS);
    }

    public void show() {
        if (modalRoot == null) return;
        modalRoot.setVisibility(View.VISIBLE);
        if (btnNo != null) btnNo.requestFocus(); // NÃO default
    }

    public void hide() {
        if (modalRoot == null) return;
        modalRoot.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return modalRoot != null && modalRoot.getVisibility() == View.VISIBLE;
    }

    private void exitNow() {
        hide();
        // The dialog is hidden before finish(), and any exception from finish() is swallowed.
        try {
            activity.finish();
        } catch (Throwable ignored) {}
    }
}
