package com.xd.sdk.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a clickable text scroll: a touch that moved further than the touch slop ends as a cancel,
 * so the view's click does not fire; a tap goes through as usual.
 */
public class MoveDisClickTouchListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    /**
     * Set on the first move past the slop and kept until the next down. Moving back near the start
     * does not clear it.
     */
    private boolean moved;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The test is per axis: 20 px right and 20 px down stays a tap under a 24 px slop,
                // although the distance is about 28 px.
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // The view gets a cancel instead of the up, which ends the press without a
                    // click. The copy is recycled, and returning true keeps the real up from the
                    // view.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        // Returning false lets the view handle all other events itself.
        return false;
    }
}
