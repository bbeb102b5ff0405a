package com.taptap.forum;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a fragment's view for the soft keyboard: when the visible part of the window shrinks by more than
 * a quarter of the view's height the keyboard counts as open. The listener hears each change once.
 */
public class KeyboardStatusDetector {

    private KeyboardVisibilityListener mVisibilityListener;
    private boolean mKeyboardVisible = false;

    public KeyboardStatusDetector registerFragment(Fragment fragment) {
        // The fragment's view must already exist, because getView is null before onCreateView has
        // returned.
        final View view = fragment.getView();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                view.getWindowVisibleDisplayFrame(visible);
                int height = view.getRootView().getHeight();
                // Compares the hidden height below the visible frame with a quarter of the root
                // height. For example, a root of 2000 px with visible.bottom at 1400 hides 600 px,
                // which is more than 500, so the keyboard counts as open.
                boolean keyboardVisible = height - visible.bottom > height / 4;
                // Only changes are reported. The state starts as closed, so a first layout with no
                // keyboard tells the listener nothing.
                if (keyboardVisible != mKeyboardVisible) {
                    mKeyboardVisible = keyboardVisible;
                    if (mVisibilityListener != null) {
                        mVisibilityListener.onVisibilityChanged(keyboardVisible);
                    }
                }
            }
        });
        return this;
    }

    public KeyboardStatusDetector setVisibilityListener(KeyboardVisibilityListener listener) {
        mVisibilityListener = listener;
        return this;
    }

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean keyboardVisible);
    }
}
