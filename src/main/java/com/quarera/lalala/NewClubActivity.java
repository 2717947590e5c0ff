/*
 * Only runs the base activity setup. No layout is set and nothing else is added.
 */
package com.quarera.lalala;

import android.os.Bundle;

public class NewClubActivity extends BaseActivity {
    private static final String TAG = "NewClubActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
