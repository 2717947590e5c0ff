/*
 * Wraps View.postOnAnimation in a class marked for API level 16 and above.
 */
package com.quarera.view.scaleimage;

import android.annotation.TargetApi;
import android.view.View;

/**
 * SDK Version >= 16
 */
@TargetApi(16)
public class SDK16 {

    public static void postOnAnimation(View v, Runnable r) {
        v.postOnAnimation(r);
    }

}
