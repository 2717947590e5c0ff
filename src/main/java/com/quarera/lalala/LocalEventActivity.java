package com.quarera.lalala;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Only inflates ac_local_event; EXTRA_EVENT_ID is not read here.
 */
public class LocalEventActivity extends BaseActivity {

    public static final String EXTRA_EVENT_ID = "event_id";
    private static final String TAG = "LocalEventActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_local_event);
    }
}
