/*
 * Turns Enter, D-pad center or an IME next/done action in the view it is attached to into a move
 * to one target view. It asks the target for focus and clicks it when focus is refused. One
 * instance serves as both key listener and editor-action listener, so hardware keys and
 * soft-keyboard actions share the same path.
 */
package com.evralio.play.auth;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class DpadFocusNextListener implements View.OnKeyListener, TextView.OnEditorActionListener {
    /**
     * May be null; every trigger is then still consumed, but nothing moves.
     */
    private final View target;

    public DpadFocusNextListener(View target) {
        this.target = target;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event == null) return false;

        // Only the key-down half is consumed; the matching key-up returns false and reaches the
        // view as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                         keyCode == KeyEvent.KEYCODE_ENTER ||
                         keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

            if (target != null) {
                boolean focused = target.requestFocus();
                // A target that cannot take focus, such as a non-focusable button, gets a click
                // instead, so confirming in the field can submit directly.
                if (!focused) {
                    target.performClick();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either an IME action or a key-down on a confirm key triggers the move; a null event only
        // means the IME reported an action with no key attached.
        boolean isNext = (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE);

        boolean keyTrigger = false;
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int k = event.getKeyCode();
            keyTrigger = (k == KeyEvent.KEYCODE_ENTER ||
                    k == KeyEvent.KEYCODE_DPAD_CENTER ||
                    k == KeyEvent.KEYCODE_NUMPAD_ENTER);
        }

        if (isNext || keyTrigger) {
            if (target != null) {
                boolean focused = target.requestFocus();
                if (!focused) {
                    target.performClick();
                }
            }
            return true;
        }
        return false;
    }
}
