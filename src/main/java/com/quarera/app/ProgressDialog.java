package com.quarera.app;

import android.content.Context;

/**
 * The app's progress dialog (a spinner with a message while a request runs); the platform's,
 * under the app's own name so that its screens use one dialog type.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
