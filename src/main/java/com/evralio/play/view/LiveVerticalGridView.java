/*
 * Wraps the selection at the ends of a leanback vertical grid when loop is on, by catching the
 * D-pad press before the grid's own key handling.
 */
package com.evralio.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.VerticalGridView;

/**
 * VerticalGridView that, with loop on, goes from the last row down to the first and from the
 * first row up to the last.
 */
public class LiveVerticalGridView extends VerticalGridView {

    private boolean loop = false;

    public LiveVerticalGridView(Context context) {
        super(context);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int count = (getAdapter() != null) ? getAdapter().getItemCount() : 0;
        // Only key-down is caught, and the list needs at least two rows; the matching key-up and
        // every other key fall through to the grid. With 5 rows, down on row 4 selects row 0, and
        // up on row 0 selects row 4.
        if (loop && count > 1 && event.getAction() == KeyEvent.ACTION_DOWN) {
            int pos = getSelectedPosition();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && pos == count - 1) {
                setSelectedPosition(0);
                // Returning true consumes the key, so the grid does not also try to move focus.
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && pos == 0) {
                setSelectedPosition(count - 1);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
