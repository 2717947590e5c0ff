package com.quarera.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells when the soft keyboard opens or closes. After each layout pass of the
 * window it compares the visible part of the window with the whole window: a cover of more than a
 * quarter means the keyboard is up.
 */
public class KeyboardListenerLayout extends LinearLayout {
    public static final int KEYBOARD_STATE_SHOW = -3;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_INIT = -1;

    private int mState = KEYBOARD_STATE_INIT;
    private onKeyboardChangeListener mListener;
    private final Rect mVisibleFrame = new Rect();

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View root = getRootView();
            int rootHeight = root.getHeight();
            if (rootHeight <= 0) {
                return;
            }
            root.getWindowVisibleDisplayFrame(mVisibleFrame);
            int covered = rootHeight - mVisibleFrame.bottom;
            int state = covered > rootHeight / 4 ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE;
            if (state != mState) {
                int old = mState;
                mState = state;
                // The first reading only sets the state: the listener hears changes.
                if (old != KEYBOARD_STATE_INIT && mListener != null) {
                    mListener.onKeyBoardStateChange(state);
                }
            }
        }
    };

    public KeyboardListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnkbdStateListener(onKeyboardChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        super.onDetachedFromWindow();
    }

    public interface onKeyboardChangeListener {
        /**
         * @param state KEYBOARD_STATE_SHOW (-3) or KEYBOARD_STATE_HIDE (-2)
         */
        void onKeyBoardStateChange(int state);
    }
}
