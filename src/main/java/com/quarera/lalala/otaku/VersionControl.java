package com.quarera.lalala.otaku;

import android.app.Activity;

/**
 * Update prompt of the main screen. The client has no version query and keeps no version data,
 * so there is never a newer version to offer.
 */
public class VersionControl {

    public static void showUpdateDialog(Activity activity, boolean auto) {
    }
}
