/*
 * Keeps an activation-code field in grouped form as the user types: after each edit it rewrites
 * the text with ActivationCodeHelper.formatWithDashes and then moves the cursor to the end.
 */
package com.evralio.play.helper;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class ActivationCodeTextWatcher implements TextWatcher {
    private final EditText editText;
    /**
     * Stays true from the rewrite until the posted cursor update has run, and edits seen in that
     * time are not reformatted.
     */
    private boolean formatting;

    public ActivationCodeTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        if (s == null) {
            return;
        }

        String input = s.toString();
        String formatted = ActivationCodeHelper.formatWithDashes(input);

        // Stops once the text is already formatted, which ends the cycle that the setText below
        // starts.
        if (formatted.equals(input)) {
            return;
        }

        formatting = true;

        // Detached while the text is set, so the change cannot call afterTextChanged again from
        // inside itself.
        editText.removeTextChangedListener(this);

        // Evita InputFilter de tamanho/limitação ao setar
        InputFilter[] oldFilters = editText.getFilters();
        editText.setFilters(new InputFilter[0]);
        editText.setText(formatted);
        editText.setFilters(oldFilters);

        editText.addTextChangedListener(this);

        // Typing "12345" gives "1234-5", so the cursor goes to position 6; the posted code caps
        // this at the current text length.
        final int targetSelection = formatted.length();

        editText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Editable e = editText.getText();
                    if (e != null) {
                        int sel = e.length();
                        int limit = Math.min(targetSelection, sel);
                        if (limit >= 0) {
                            editText.setSelection(limit);
                        }
                    }
                } catch (Exception ignored) {
                }

                formatting = false;
            }
        });
    }
}
