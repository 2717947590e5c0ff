package com.quarera.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class SoftKeyboardUtils {

    /** Focuses the field and opens the keyboard on it. */
    public static void showSoftKeyboard(Activity activity, View view) {
        view.requestFocus();
        getManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the keyboard of the focused view of the screen. */
    public static void dismissSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        dismissSoftKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void dismissSoftKeyboard(Activity activity, View view) {
        getManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
