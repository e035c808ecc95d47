/*
 * Shows a modal for TV remotes that either checks an existing parental PIN or creates one in two
 * steps, next to a category list that starts with a Favorites entry. Digits come only from a
 * virtual keyboard. Its clickable or focusable views get listeners wired recursively, and each
 * press goes through handleKeyboardViewPressed into appendDigit, backspace or onEnterPressed.
 * Those methods share pinBuffer, mode and firstPin, and the EditText only mirrors the buffer.
 * Success, or picking a category, is reported to a Callback taken from the target fragment or else
 * the host activity, then the back stack is popped to close the modal.
 */
package com.evralio.play.parental;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.tv.CategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class ParentalPinFragment extends Fragment {
    private static final String ARG_PENDING_CAT_ID = "pending_cat_id";
    /**
     * Implemented by the target fragment or the host activity. Only onPinSuccess must be
     * implemented, and it receives the category id given to newInstance, trimmed, or an empty
     * string when none was given.
     */
    public interface Callback {
        void onPinSuccess(String pendingCategoryId);
        default void onPinCancelled() {}
        default void onCategoryPicked(String categoryId){}
    }

    // Id especial para favoritos
    private static final String FAV_CATEGORY_ID = "__FAV__";

    private PreferenceHelper prefs;

    private VerticalGridView listCategories;
    private CategoryAdapter categoryAdapter;

    private View includeCategories;
    private View keyboardInclude;

    private EditText edtPin;
    private TextView txtMsg;

    private Callback cb;

    /**
     * Category the caller wanted to open before the PIN prompt. It is read from the arguments in
     * onCreateView and handed back unchanged on success.
     */
    private String pendingCategoryId = "";

    /**
     * Digits typed so far. appendDigit caps it at four and onEnterPressed requires at least four,
     * so any PIN that is accepted or saved is exactly four digits.
     */
    private final StringBuilder pinBuffer = new StringBuilder();

    /**
     * Only steers creation. Verification is chosen by re-reading hasParentalPin on each Enter, so
     * VERIFY here just means no creation step is in progress.
     */
    private Mode mode = Mode.VERIFY;
    /**
     * First entry of the creation pair. It is compared with the second entry in CREATE_2 and reset
     * to empty after either outcome.
     */
    private String firstPin = "";

    /**
     * Stores the id in the arguments so it survives fragment recreation. A null id becomes an
     * empty string when it is read back through safe.
     */
    public static ParentalPinFragment newInstance(String pendingCategoryId) {
        ParentalPinFragment f = new ParentalPinFragment();
        Bundle b = new Bundle();
        b.putString(ARG_PENDING_CAT_ID, pendingCategoryId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        prefs = new PreferenceHelper(context);

        // callback: target fragment ou, na falta dele, a activity host
        Fragment target = getTargetFragment();
        // The target fragment wins over the activity. If neither implements Callback, cb stays
        // null, results are dropped, and only the back stack pop still happens.
        if (target instanceof Callback) {
            cb = (Callback) target;
        } else if (context instanceof Callback) {
            cb = (Callback) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parental, container, false);

        if (getArguments() != null) {
            pendingCategoryId = safe(getArguments().getString(ARG_PENDING_CAT_ID));
        }

        edtPin = view.findViewById(R.id.editTextText2);
        txtMsg = view.findViewById(R.id.textView41);

        keyboardInclude = view.findViewById(R.id.keyboard);

        includeCategories = view.findViewById(R.id.include2);
        if (includeCategories != null) {
            listCategories = includeCategories.findViewById(R.id.list_categories);
        }

        // PIN não digitável (somente teclado virtual)
        if (edtPin != null) {
            // With focus and clicks disabled, the system keyboard never opens for this field, so
            // it only shows what syncPinField writes.
            edtPin.setFocusable(false);
            edtPin.setClickable(false);
            edtPin.setCursorVisible(false);
            edtPin.setLongClickable(false);
            edtPin.setText("");
        }

        boolean hasPin = false;
        // Any failure while reading preferences counts as having no PIN, which sends the user into
        // creation.
        try {
            hasPin = (prefs != null && prefs.hasParentalPin());
        } catch (Throwable ignored) {}

        if (hasPin) {
            mode = Mode.VERIFY;
            setMsg("Digite o PIN para acessar a categoria.");
        } else {
            mode = Mode.CREATE_1;
            setMsg("Crie um PIN para conteúdo adulto.");
        }

        // montar lista de categorias
        setupCategoriesList();

        // listeners do include do teclado
        setupKeyboardListeners(keyboardInclude);

        // D-pad: esquerda/direita entre Categorias e Teclado
        setupDpadNavigation();

        // foco inicial no teclado
        focusFirstFocusableChild(keyboardInclude);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // solta as referências às views destruídas
        listCategories = null;
        includeCategories = null;
        keyboardInclude = null;
        edtPin = null;
        txtMsg = null;
        // Clearing the buffer and firstPin makes a recreated view start a fresh entry. The mode
        // itself is recomputed in onCreateView.
        pinBuffer.setLength(0);
        firstPin = "";
    }

    // ---------------- Lista de categorias ----------------

    private void setupCategoriesList() {
        if (listCategories == null) return;

        // Picking a category reports its trimmed id, or an empty string for a null item, and
        // closes the modal without any PIN check.
        categoryAdapter = new CategoryAdapter(new CategoryAdapter.OnCategoryClick() {
            @Override
            public void onClick(CategoryModel item) {
                String chosen = (item != null) ? safe(item.getCategoryId()) : "";

                if (cb != null) cb.onCategoryPicked(chosen);

                // fecha modal
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        listCategories.setAdapter(categoryAdapter);

        List<CategoryModel> live = (prefs != null) ? prefs.getLiveCategories() : null;

        List<CategoryModel> data = new ArrayList<>();

        // categoria extra: Favoritos
        CategoryModel fav = new CategoryModel();
        // Favorites always comes first, ahead of the live categories from preferences. A failure
        // in the setters is swallowed and the model is still added.
        try {
            fav.setCategoryId(FAV_CATEGORY_ID);
            fav.setCategoryName("⭐ Favoritos");
        } catch (Throwable ignored) {}
        data.add(fav);

        if (live != null) data.addAll(live);

        categoryAdapter.submit(data);

        // precisa ser focável p/ seta direita ir pra ela e seta esquerda voltar.
        listCategories.setFocusable(true);
        // The list must be focusable so that D-pad right and left can move between it and the
        // keyboard.
        listCategories.setFocusableInTouchMode(true);
    }

    private void setupDpadNavigation() {
        try {
            // Vai para DIREITA: Categorias -> Teclado
            if (listCategories != null) {
                listCategories.setNextFocusRightId(R.id.keyboard);
            }

            // Vai para ESQUERDA: Teclado -> Categorias
            if (keyboardInclude != null) {
                keyboardInclude.setNextFocusLeftId(R.id.list_categories);
            }
        } catch (Throwable ignored) {}
    }

    // ---------------- Teclado ----------------

    private void setupKeyboardListeners(View kb) {
        if (kb == null) return;

        attachKeyboardRecursive(kb);
    }

    /**
     * Walks the whole keyboard tree depth first. An invisible view gets no listeners of its own,
     * but its children are still visited, so a visible child of a hidden parent is wired too.
     */
    private void attachKeyboardRecursive(View v) {
        if (v == null) return;

        // só envolve elementos visíveis; os filhos são percorridos mesmo assim
        if (v.getVisibility() == View.VISIBLE) {
            // aplica click/touch/d-pad em views que são "botão"
            if (v.isClickable() || v.isFocusable()) {
                // Any view that is clickable or merely focusable gets the click handler, so
                // focusable containers also send their presses through the label parsing.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleKeyboardViewPressed(view);
                    }
                });
            }

            if (v.isFocusable()) {
                v.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event == null) return false;
                        // Only key-down is handled, so each press acts once. Digit key codes map
                        // to characters by offset: for example, KEYCODE_7 minus KEYCODE_0 is 7,
                        // which gives '7'.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                            char c = (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
                            appendDigit(c);
                            return true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                            backspace();
                            return true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            handleKeyboardViewPressed(view);
                            return true;
                        }

                        // Other keys, including the D-pad arrows, return false so normal focus
                        // movement keeps working.
                        return false;
                    }
                });
            }
        }

        // recursivo nos containers
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                attachKeyboardRecursive(g.getChildAt(i));
            }
        }
    }

    /**
     * Resolves a press in this order: the backspace and enter ids, then a one-digit text, then
     * confirm or delete words in the text, then the tag and content description. Confirm words are
     * tested before delete words, so a label such as "ok back" confirms.
     */
    private void handleKeyboardViewPressed(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.btn_backspace) {
            backspace();
            return;
        }
        if (id == R.id.btn_enter) {
            onEnterPressed();
            return;
        }

        // Primeiro pelo texto do botão, depois por tag/content description
        String label = "";

        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            label = (t != null) ? t.toString().trim() : "";

            // fast: se for exatamente 1 dígito
            if (label.length() == 1 && Character.isDigit(label.charAt(0))) {
                appendDigit(label.charAt(0));
                return;
            }

            // fast: botões com texto
            String ll = label.toLowerCase();
            if (ll.contains("ok") || ll.contains("confirm") || ll.contains("enter") || ll.contains("✓")) {
                onEnterPressed();
                return;
            }
            if (ll.contains("del") || ll.contains("back") || ll.contains("apagar") || ll.contains("delete") || ll.contains("⌫") || ll.contains("x")) {
                backspace();
                return;
            }
        }

        Object tag = v.getTag();
        CharSequence cd = v.getContentDescription();

        // The tag and content description are joined with a space so one substring check covers
        // both. A view that matches nothing is ignored.
        String ll = ((tag != null ? String.valueOf(tag) : "") + " "
                + (cd != null ? cd.toString() : "")).toLowerCase();

        if (ll.contains("del") || ll.contains("back") || ll.contains("apagar") || ll.contains("delete")) {
            backspace();
            return;
        }
        if (ll.contains("ok") || ll.contains("confirm") || ll.contains("enter") || ll.contains("done")) {
            onEnterPressed();
        }
    }

    // ---------------- PIN logic ----------------

    private void onEnterPressed() {
        // Without prefs nothing can be checked or saved, so Enter does nothing.
        if (prefs == null) return;

        String typed = pinBuffer.toString();
        // The buffer never holds more than four digits, so this check rejects anything except a
        // full PIN.
        if (typed.length() < 4) {
            setMsg("PIN muito curto (mínimo 4 dígitos)");
            return;
        }

        boolean hasPin = false;
        try { hasPin = prefs.hasParentalPin(); } catch (Throwable ignored) {}

        // The presence of a stored PIN decides this branch, not mode. A PIN that exists by this
        // point therefore switches the screen to verification on the next Enter.
        if (hasPin) {
            String pin = safe(prefs.getParentalPin());
            // An empty stored PIN never matches, even when hasParentalPin reports that one exists.
            if (!TextUtils.isEmpty(pin) && pin.equals(typed)) {
                clearPin();
                setMsg("PIN correto!");
                finishWithSuccess();
            } else {
                setMsg("PIN incorreto. Tente novamente.");
                clearPin();
                mode = Mode.VERIFY;
            }
            return;
        }

        // criação (2 etapas)
        if (mode == Mode.CREATE_1) {
            // For example, typing 1234 stores it here and asks for a repeat. Typing 1234 again
            // saves it, while typing 1243 discards both entries and restarts at CREATE_1.
            firstPin = typed;
            clearPin();
            mode = Mode.CREATE_2;
            setMsg("Repita o PIN para confirmar.");
            return;
        }

        if (mode == Mode.CREATE_2) {
            if (!typed.equals(firstPin)) {
                setMsg("Os PINs não conferem. Digite novamente.");
                clearPin();
                firstPin = "";
                mode = Mode.CREATE_1;
                return;
            }

            // Saving the new PIN counts as success, so the pending category opens without a
            // separate verification step.
            prefs.setParentalPin(typed);
            clearPin();
            firstPin = "";
            mode = Mode.VERIFY;

            setMsg("PIN criado com sucesso!");
            finishWithSuccess();
        }
    }

    /**
     * The callback runs before popBackStack, so the receiver gets the pending id while this
     * fragment is still attached.
     */
    private void finishWithSuccess() {
        if (cb != null) cb.onPinSuccess(pendingCategoryId);

        // fecha o modal inteiro
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void appendDigit(char c) {
        // Non-digits and a fifth digit are ignored without any message.
        if (c < '0' || c > '9') return;
        if (pinBuffer.length() >= 4) return;

        pinBuffer.append(c);
        syncPinField();
    }

    private void backspace() {
        int len = pinBuffer.length();
        // An empty buffer leaves nothing to remove.
        if (len <= 0) return;
        pinBuffer.deleteCharAt(len - 1);
        syncPinField();
    }

    private void clearPin() {
        pinBuffer.setLength(0);
        syncPinField();
    }

    private void syncPinField() {
        if (edtPin == null) return;
        edtPin.setText(pinBuffer.toString());
    }

    /**
     * A null message becomes empty text. Messages are dropped before the view exists or after it
     * is destroyed.
     */
    private void setMsg(String s) {
        if (txtMsg != null) txtMsg.setText(s != null ? s : "");
    }

    /**
     * Makes the found view focusable before requesting focus, so the remote lands on the keyboard
     * when the screen opens.
     */
    private void focusFirstFocusableChild(View root) {
        if (root == null) return;
        View first = findFirstFocusable(root);
        if (first != null) {
            first.setFocusable(true);
            first.setFocusableInTouchMode(true);
            first.requestFocus();
        }
    }

    /**
     * Pre-order search, so a focusable, visible and enabled container is returned before any of
     * its children. Returns null when no view qualifies.
     */
    private View findFirstFocusable(View v) {
        if (v == null) return null;

        if (v.isFocusable() && v.getVisibility() == View.VISIBLE && v.isEnabled()) return v;

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findFirstFocusable(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Null-safe trim used for category ids.
     */
    private String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * VERIFY applies when a PIN exists. CREATE_1 and CREATE_2 are the entry and repeat steps of
     * creating one.
     */
    private enum Mode {
        VERIFY,
        CREATE_1,
        CREATE_2
    }
}
