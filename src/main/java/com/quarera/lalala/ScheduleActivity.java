package com.quarera.lalala;

import android.os.Bundle;

import com.quarera.lalala.fragment.ScheduleFragment;

/**
 * The categorised schedule: holds ScheduleFragment over the whole screen. The fragment brings its
 * own title bar (back, search), so the screen has no action bar.
 */
public class ScheduleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_one_frag);
        // After a recreation the manager has already put the fragment back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frag_personal, new ScheduleFragment()).commit();
        }
    }
}
