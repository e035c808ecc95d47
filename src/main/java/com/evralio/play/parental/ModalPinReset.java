/*
 * Drives a modal embedded in the Activity layout that creates or changes the parental PIN kept in
 * PreferenceHelper. show chooses the mode: when a PIN is saved, the modal first asks for the
 * current PIN. Only a correct match switches it to creating a new PIN, which must be at least four
 * characters and typed identically twice before it is saved. View references are looked up from
 * the Activity's layout; if the modal view is absent, show retries the lookup and otherwise does
 * nothing.
 */
package com.evralio.play.parental;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;

public class ModalPinReset {

    /**
     * VERIFY_OLD reads only edt1 to check the saved PIN; CREATE_NEW reads both fields as new PIN
     * and repetition.
     */
    private enum Mode { VERIFY_OLD, CREATE_NEW }

    private final Activity activity;
    private final PreferenceHelper prefs;

    private View modalRoot;
    private TextView txtMsg;
    private TextView btnProceed;
    private View btnCancel;

    private EditText edt1; // senha atual (modo verificar) OU nova senha (modo criar)
    private EditText edt2; // repetir (somente modo criar)

    /**
     * show always overwrites this before the modal becomes visible.
     */
    private Mode mode = Mode.CREATE_NEW;

    public ModalPinReset(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceHelper(activity);
        // Lookups use the Activity's current layout, so binding before its content view is set
        // leaves modalRoot null until show binds again.
        bind();
    }

    private void bind() {
        if (activity == null) return;

        modalRoot = activity.findViewById(R.id.include);
        if (modalRoot == null) return;

        txtMsg = modalRoot.findViewById(R.id.textView41);
        btnProceed = modalRoot.findViewById(R.id.textView42);
        btnCancel = modalRoot.findViewById(R.id.btn_cancel_modal_adult_enter);

        edt1 = modalRoot.findViewById(R.id.editTextText2);
        edt2 = modalRoot.findViewById(R.id.editTextText3);

        // Starts hidden so the modal appears only through show.
        modalRoot.setVisibility(View.GONE);

        // close (X)
        if (btnCancel != null) btnCancel.setOnClickListener(v -> hide());

        // proceed
        if (btnProceed != null) btnProceed.setOnClickListener(v -> onProceed());

        // teclas não são consumidas
        if (edt1 != null) {
            // Returning false lets the field's default key handling run.
            edt1.setOnKeyListener((v, keyCode, event) -> false);
        }
        if (edt2 != null) {
            edt2.setOnKeyListener((v, keyCode, event) -> false);
        }
    }

    public boolean isShowing() {
        return modalRoot != null && modalRoot.getVisibility() == View.VISIBLE;
    }

    /**
     * True means Back was consumed by closing the modal, so the caller should skip its own back
     * handling.
     */
    public boolean handleBack() {
        if (isShowing()) {
            hide();
            return true;
        }
        return false;
    }

    public void hide() {
        if (modalRoot != null) modalRoot.setVisibility(View.GONE);
        // Typed PINs are wiped on every close, so reopening starts with empty fields.
        clearInputs();
    }

    public void show() {
        if (modalRoot == null) bind();
        if (modalRoot == null) return;

        // Se já existe PIN salvo -> pedir senha atual
        boolean hasExisting = false;
        try {
            // Any failure reading preferences counts as no saved PIN, which opens create mode.
            hasExisting = (prefs != null) && prefs.hasParentalPin();
        } catch (Throwable ignored) {}

        if (hasExisting) {
            mode = Mode.VERIFY_OLD;
            setupVerifyOldUi();
        } else {
            mode = Mode.CREATE_NEW;
            setupCreateNewUi(true);
        }

        modalRoot.setVisibility(View.VISIBLE);
        modalRoot.bringToFront();
        requestFocusSafe();
    }

    private void setupVerifyOldUi() {
        setMsg("Digite o PIN atual para alterar");
        clearInputs();

        if (edt1 != null) {
            edt1.setHint(activity.getString(R.string.access_code));
            edt1.setVisibility(View.VISIBLE);
        }
        // no modo verificar, só usa edt1
        if (edt2 != null) {
            // In verify mode edt2 is hidden, and onProceed never reads it.
            edt2.setVisibility(View.GONE);
        }
        if (btnProceed != null) btnProceed.setText(activity.getString(R.string.proceed));
    }

    private void setupCreateNewUi(boolean firstPin) {
        // firstPin: ainda não existe PIN salvo
        setMsg(firstPin ? "Crie um novo PIN para conteúdo adulto" : "Digite o novo PIN e repita");
        clearInputs();

        if (edt1 != null) {
            edt1.setHint(activity.getString(R.string.access_code));
            edt1.setVisibility(View.VISIBLE);
        }
        if (edt2 != null) {
            edt2.setHint(activity.getString(R.string.repeat_code));
            edt2.setVisibility(View.VISIBLE);
        }
        if (btnProceed != null) btnProceed.setText(activity.getString(R.string.proceed));
    }

    private void onProceed() {
        if (prefs == null) return;

        if (mode == Mode.VERIFY_OLD) {
            String old = getTextSafe(edt1);

            // Short input is rejected before the saved PIN is read, e.g. "123".
            if (old.length() < 4) {
                setMsg("PIN muito curto (mínimo 4 dígitos)");
                return;
            }

            String curr = prefs.getParentalPin();
            // Comparison is exact after trimming, so " 1234 " matches a saved "1234".
            boolean ok = !TextUtils.isEmpty(curr) && curr.equals(old);

            if (!ok) {
                setMsg("PIN atual incorreto. Tente novamente.");
                // Only the wrong entry is cleared, and mode stays VERIFY_OLD so the user can
                // retry.
                if (edt1 != null) edt1.setText("");
                requestFocusSafe();
                return;
            }

            // senha antiga confirmada -> ir para modo criar novo PIN
            mode = Mode.CREATE_NEW;
            // Passing false selects the "enter and repeat" message for a PIN change.
            setupCreateNewUi(false);
            requestFocusSafe();
            return;
        }

        // CREATE_NEW
        String p1 = getTextSafe(edt1);
        String p2 = getTextSafe(edt2);

        // Length is checked on the first field only; the equality check covers the second, e.g.
        // "1234"/"1243" passes here and fails below.
        if (p1.length() < 4) {
            setMsg("PIN muito curto (mínimo 4 dígitos)");
            return;
        }

        if (!p1.equals(p2)) {
            setMsg("Os PINs não conferem. Digite novamente.");
            // Both fields are cleared on a mismatch so the pair is typed again.
            if (edt1 != null) edt1.setText("");
            if (edt2 != null) edt2.setText("");
            requestFocusSafe();
            return;
        }

        // salva novo PIN
        prefs.setParentalPin(p1);

        Toast.makeText(activity, "PIN atualizado com sucesso!", Toast.LENGTH_SHORT).show();
        // The next show calls hasParentalPin again to choose its mode.
        hide();
    }

    /**
     * Both branches focus edt1, and any exception while focusing is ignored.
     */
    private void requestFocusSafe() {
        try {
            if (mode == Mode.VERIFY_OLD) {
                if (edt1 != null) edt1.requestFocus();
            } else {
                if (edt1 != null) edt1.requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    private void setMsg(String s) {
        if (txtMsg != null) txtMsg.setText(s == null ? "" : s);
    }

    private String getTextSafe(EditText et) {
        // Trimming means surrounding spaces do not count toward the four-character minimum, e.g.
        // "12 " has length 2.
        return (et == null || et.getText() == null) ? "" : et.getText().toString().trim();
    }

    private void clearInputs() {
        if (edt1 != null) edt1.setText("");
        if (edt2 != null) edt2.setText("");
    }
}
