/*
 * Shows a reminder dialog with the saved username, a formatted expiry date and a support QR page.
 * The page is loaded in a WebView from the panel base URL. bind() runs once from the constructor,
 * and show() runs it again if the include was not found. Each time show() opens the dialog it
 * refills the text and reloads the page. BACK on key-up or the close button hides it.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModalVip {

    private static final String TAG = "ModalVip";

    private final Activity activity;
    private final PreferenceHelper prefs;

    private View root;
    private TextView txtUsername;
    private TextView txtExpiryDate;
    private ImageButton btnClose;

    private boolean showing = false;

    public ModalVip(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceHelper(activity);
        bind();
    }

    private void bind() {
        try {
            root = activity.findViewById(R.id.include_modal_remember_vip);
            if (root == null) {
                Log.w(TAG, "include_modal_remember_vip nao encontrado no layout.");
                return;
            }

            txtUsername   = root.findViewById(R.id.txt_username);
            txtExpiryDate = root.findViewById(R.id.txt_expiry_date);
            btnClose      = root.findViewById(R.id.btn_close);

            if (btnClose != null) {
                btnClose.setOnClickListener(v -> hide());
            }

            // BACK fecha
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            // While showing, only the key-up of BACK is consumed. The matching key-down and all
            // other keys pass through.
            root.setOnKeyListener((v, keyCode, event) -> {
                if (!showing) return false;
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    hide();
                    return true;
                }
                return false;
            });

            // começa oculto
            root.setVisibility(View.GONE);

        } catch (Throwable t) {
            Log.e(TAG, "Erro bind()", t);
        }
    }

// ================================================================
// USER DATA
// ================================================================

    private void fillUserData() {
        try {
            String user = prefs.getUsername();
            String exp  = prefs.getExpDate();

            if (txtUsername != null) {
                // Placeholder name when the stored username is null or empty.
                txtUsername.setText(TextUtils.isEmpty(user) ? "Usuário" : user);
            }
            if (txtExpiryDate != null) {
                txtExpiryDate.setText(formatExpDate(exp));
            }
        } catch (Throwable t) {
            Log.e(TAG, "Erro fillUserData()", t);
        }
    }

    /**
     * Valores só com dígitos são tratados como timestamp (segundos ou
     * milissegundos) e formatados como dd/MM/yyyy; os demais voltam como vieram.
     */
    private String formatExpDate(String raw) {
        if (TextUtils.isEmpty(raw)) return "--/--/----";
        String s = raw.trim();

        if (!isOnlyDigits(s)) return s;

        // timestamp
        try {
            // Too many digits for a long makes parseLong throw, and the catch then returns the
            // trimmed text.
            long v = Long.parseLong(s);
            // Values below 100000000000 are taken as seconds, so 1700000000 becomes 1700000000000
            // ms. Thirteen-digit values are used as milliseconds unchanged.
            long ms = (v < 100000000000L) ? v * 1000L : v; // <12 digitos => segundos

            Date d = new Date(ms);
            // The date is formatted in the device's default time zone, since no zone is set on the
            // formatter.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
            return sdf.format(d);

        } catch (Throwable ignored) {
            return s;
        }
    }

    /**
     * Only ASCII 0 to 9 count. A sign, a space or a decimal point gives false, so negative or
     * decimal values stay as raw text.
     */
    private boolean isOnlyDigits(String s) {
        if (TextUtils.isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

// ================================================================
// API
// ================================================================

    public void show() {
        if (root == null) bind();
        if (root == null) return;

        fillUserData();

        // WebView do QR
        try {
            WebView wv = root.findViewById(R.id.support_qr_webview);
            if (wv != null) {
                WebSettings s = wv.getSettings();
                // JavaScript and DOM storage are turned on for the embedded page. The WebView is
                // made non-focusable so D-pad focus stays on the dialog.
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                wv.setBackgroundColor(Color.TRANSPARENT);
                wv.setFocusable(false);
                String base = LtvApp.getPanelBaseUrl();
                if (!TextUtils.isEmpty(base)) {
                    // Loaded only when a base URL is set. The path is appended directly, so the
                    // base has to end with a slash for the page to resolve.
                    wv.loadUrl(base + "support_qr.php?embed=1");
                }
            }
        } catch (Throwable ignored) {}

        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        // The root requests focus so BACK reaches its key listener.
        root.requestFocus();

        showing = true;
    }

    public void hide() {
        if (root == null) return;
        root.setVisibility(View.GONE);
        showing = false;
    }

    public boolean isShowing() {
        return showing && root != null && root.getVisibility() == View.VISIBLE;
    }
}
