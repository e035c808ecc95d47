/*
 * A confirmation dialog that wipes the app's local data and then restarts the app at the loading
 * screen. The constructor binds the views inside the dialog include and wires up clicks, a
 * wrap-around left/right focus pair and a key listener on the root. show() freezes focus in three
 * background areas and saves their focus settings in the prev fields, and hide() puts those
 * settings back. Confirming disables the button and deletes preferences, the cache, the files
 * folder and shared_prefs on a worker thread. It then hides the dialog on the UI thread, starts
 * LoadingActivity in a cleared task and finishes this activity.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.loading.LoadingActivity;

import java.io.File;

public class ModalClean {

    private static final String TAG = "ModalClean";

    private final Activity activity;
    private final PreferenceHelper prefs;

    private View root;
    private View btnCancelar;
    private View btnSim;

    /**
     * Set by show() and hide(). isShowing() also checks the real visibility, so both have to
     * agree.
     */
    private boolean showing = false;

    // (FOCO) bloqueio de underlay
    private View includeMenu;
    private View mainActiveFragment;
    private View topBar;

    // (FOCO) descendantFocusability anterior de cada view
    private int prevDescMenu = -1;
    private int prevDescMain = -1;
    private int prevDescTop  = -1;

    // (FOCO) focusables separadas
    private boolean prevFocusableMenu, prevFitmMenu;
    private boolean prevFocusableMain, prevFitmMain;
    private boolean prevFocusableTop,  prevFitmTop;

    public ModalClean(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceHelper(activity);
        bind();
    }

    /**
     * Looks up all views. If the include is missing it returns early and leaves root null, so
     * show() can try again later. Any other exception is logged, which can leave the dialog only
     * partly bound.
     */
    private void bind() {
        try {
            root = activity.findViewById(R.id.include_modal_clear);
            if (root == null) {
                Log.w(TAG, "include_modal_clear nao encontrado no layout.");
                return;
            }

            btnCancelar = root.findViewById(R.id.btnCancelar);
            btnSim      = root.findViewById(R.id.btnSim);

            // ---- foco trancado (mantém) ----
            includeMenu        = activity.findViewById(R.id.include_menu);
            mainActiveFragment = activity.findViewById(R.id.main_active_fragment);
            topBar             = activity.findViewById(R.id.constraintLayout11);

            // clique
            if (btnCancelar != null) {
                btnCancelar.setOnClickListener(v -> hide());
            }
            if (btnSim != null) {
                btnSim.setOnClickListener(v -> {
                    // Disabling the button first stops a second click from starting another clean
                    // thread. hide() re-enables it.
                    try { btnSim.setEnabled(false); } catch (Throwable ignored) {}
                    doFullClean();
                });
            }

            // ---- força navegação horizontal ----
            try {
                if (btnCancelar != null) {
                    btnCancelar.setFocusable(true);
                    btnCancelar.setFocusableInTouchMode(true);
                }
                if (btnSim != null) {
                    btnSim.setFocusable(true);
                    btnSim.setFocusableInTouchMode(true);
                }

                int idCancel = R.id.btnCancelar;
                int idSim    = R.id.btnSim;

                // Left and right both point to the other button, and up and down point to the
                // button itself, so focus search can only swap between the two.
                if (btnCancelar != null) {
                    btnCancelar.setNextFocusRightId(idSim);
                    btnCancelar.setNextFocusLeftId(idSim);
                    btnCancelar.setNextFocusUpId(idCancel);
                    btnCancelar.setNextFocusDownId(idCancel);
                }

                if (btnSim != null) {
                    btnSim.setNextFocusLeftId(idCancel);
                    btnSim.setNextFocusRightId(idCancel);
                    btnSim.setNextFocusUpId(idSim);
                    btnSim.setNextFocusDownId(idSim);
                }
            } catch (Throwable ignored) {}

            // ---- trava total no root ----
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);

            // Acts only while the dialog is showing and only on ACTION_DOWN. Key-up events and
            // keys not listed below fall through with false.
            root.setOnKeyListener((v, keyCode, event) -> {
                if (!isShowing()) return false;

                // The current focus decides which button a D-pad or OK key acts on.
                View cur = activity.getCurrentFocus();

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hide();
                        return true;
                    }

                    // ---- LEFT / RIGHT ----
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (btnCancelar != null && btnSim != null) {
                            if (cur == btnSim) btnCancelar.requestFocus();
                            else btnSim.requestFocus();
                        }
                        return true;
                    }

                    // From Cancelar, right goes to Sim. From anything else it goes to Cancelar.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (btnCancelar != null && btnSim != null) {
                            if (cur == btnCancelar) btnSim.requestFocus();
                            else btnCancelar.requestFocus();
                        }
                        return true;
                    }

                    // ---- UP / DOWN (proibidos) ----
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Consumed so that vertical moves never reach the background.
                        return true;
                    }

                    // ---- OK ----
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

                        if (cur == btnSim && btnSim != null) {
                            btnSim.performClick();
                            return true;
                        }

                        if (cur == btnCancelar && btnCancelar != null) {
                            btnCancelar.performClick();
                            return true;
                        }

                        // With focus on neither button, OK falls back to Cancelar, so the wipe
                        // only starts with focus on btnSim.
                        if (btnCancelar != null) {
                            btnCancelar.performClick();
                            return true;
                        }

                        return true;
                    }
                }

                return false;
            });

            // nunca começa visível
            root.setVisibility(View.GONE);

        } catch (Throwable t) {
            Log.e(TAG, "Erro bind()", t);
        }
    }

    /**
     * The ids 1, 2 and 3 choose which set of prev fields tryBlock reads and writes: menu, main
     * fragment and top bar.
     */
    private void blockUnderlayFocus(boolean block) {
        tryBlock(includeMenu, block, 1);
        tryBlock(mainActiveFragment, block, 2);
        tryBlock(topBar, block, 3);
    }

    /**
     * Blocking saves descendantFocusability (for ViewGroups only) and the view's own focus flags,
     * then sets FOCUS_BLOCK_DESCENDANTS and clears both flags. Unblocking writes the saved values
     * back. Because of this, each block has to be paired with an unblock, since a second block in
     * a row would save the already-blocked values.
     */
    private void tryBlock(View v, boolean block, int id) {
        if (v == null) return;

        try {
            if (block) {
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) v;
                    int desc = vg.getDescendantFocusability();

                    if (id == 1) prevDescMenu = desc;
                    if (id == 2) prevDescMain = desc;
                    if (id == 3) prevDescTop  = desc;

                    vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }

                if (id == 1) {
                    prevFocusableMenu = v.isFocusable();
                    prevFitmMenu      = v.isFocusableInTouchMode();
                }
                if (id == 2) {
                    prevFocusableMain = v.isFocusable();
                    prevFitmMain      = v.isFocusableInTouchMode();
                }
                if (id == 3) {
                    prevFocusableTop = v.isFocusable();
                    prevFitmTop      = v.isFocusableInTouchMode();
                }

                v.setFocusable(false);
                v.setFocusableInTouchMode(false);

            } else {
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) v;

                    // Fallback when nothing was saved, for example prevDescMenu is still -1
                    // because hide() ran before any show().
                    int desc = ViewGroup.FOCUS_AFTER_DESCENDANTS;
                    if (id == 1 && prevDescMenu != -1) desc = prevDescMenu;
                    if (id == 2 && prevDescMain != -1) desc = prevDescMain;
                    if (id == 3 && prevDescTop  != -1) desc = prevDescTop;

                    vg.setDescendantFocusability(desc);
                }

                if (id == 1) {
                    v.setFocusable(prevFocusableMenu);
                    v.setFocusableInTouchMode(prevFitmMenu);
                }
                if (id == 2) {
                    v.setFocusable(prevFocusableMain);
                    v.setFocusableInTouchMode(prevFitmMain);
                }
                if (id == 3) {
                    v.setFocusable(prevFocusableTop);
                    v.setFocusableInTouchMode(prevFitmTop);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Runs the deletions off the UI thread, then posts the view changes and startActivity back
     * with runOnUiThread, because views must be touched on the main thread.
     */
    private void doFullClean() {
        new Thread(() -> {
            try {
                Log.d(TAG, "Iniciando limpeza TOTAL...");

                // Each step has its own guard so that one failure does not stop the rest. The
                // restart below runs even if the whole block throws.
                try { prefs.clearAll(); } catch (Throwable e) { Log.w(TAG, "prefs.clearAll falhou", e); }

                deleteDirSafe(activity.getCacheDir());
                deleteDirSafe(activity.getFilesDir());

                try {
                    // The shared_prefs folder under the app's data dir is also removed as files,
                    // on top of prefs.clearAll().
                    File prefsDir = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
                    deleteDirSafe(prefsDir);
                } catch (Throwable ignored) {}

                Log.d(TAG, "Limpeza TOTAL concluída.");

            } catch (Throwable t) {
                Log.e(TAG, "Erro na limpeza total", t);
            }

            activity.runOnUiThread(() -> {
                try { hide(); } catch (Throwable ignored) {}
                try {
                    Intent i = new Intent(activity, LoadingActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task, so the
                    // app restarts from LoadingActivity with nothing behind it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(i);
                } catch (Throwable ignored) {}
                try { activity.finish(); } catch (Throwable ignored) {}
            });

        }).start();
    }

    /**
     * Deletes depth first, so a directory is already empty when its own delete() runs. A missing
     * path returns quietly, a null from listFiles() skips the children, and a failed delete is
     * only logged. For getCacheDir() or getFilesDir() this removes the directory itself as well.
     */
    private void deleteDirSafe(File dir) {
        if (dir == null) return;

        try {
            if (!dir.exists()) return;

            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File c : children) deleteDirSafe(c);
                }
            }

            if (!dir.delete()) {
                Log.w(TAG, "Nao consegui deletar: " + dir.getAbsolutePath());
            }

        } catch (Throwable t) {
            Log.w(TAG, "Falha deleteDirSafe: " + dir, t);
        }
    }

    // ========= API =========

    public void show() {
        // tenta rebind se ainda for null
        if (root == null) bind();
        // If the retried bind() above still finds no include, show() does nothing.
        if (root == null) return;

        // Underlay focus is frozen before the dialog becomes visible, so D-pad focus cannot land
        // behind it.
        blockUnderlayFocus(true);

        root.setVisibility(View.VISIBLE);
        // bringToFront draws the dialog above its siblings in the same parent.
        root.bringToFront();

        showing = true;

        try {
            root.requestFocus();
            // Focus ends on Cancelar, so the non-destructive choice is the default.
            if (btnCancelar != null) btnCancelar.requestFocus();
        } catch (Throwable ignored) {}
    }

    public void hide() {
        if (root == null) return;

        root.setVisibility(View.GONE);

        showing = false;

        // Focus settings are restored only after the dialog is gone.
        blockUnderlayFocus(false);

        try {
            // Re-enables btnSim, which its click handler disabled.
            if (btnSim != null) btnSim.setEnabled(true);
        } catch (Throwable ignored) {}
    }

    public boolean isShowing() {
        return showing && root != null && root.getVisibility() == View.VISIBLE;
    }
}
