/*
 * Clears the guide preference flag, opens MainActivity and finishes itself. onCreate does this
 * right after setting the layout, and tapping the start button goes through the same go2Main.
 */
package com.quarera.lalala;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarera.utils.PreferenceHelper;

public class GuideActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "GuideActivity";

    private View mTvStartApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_guide);
        initViews();
        go2Main();
    }

    private void initViews() {
        mTvStartApp = findViewById(R.id.tv_start_app);

        mTvStartApp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_app:
                go2Main();
                break;
            default:
                break;
        }
    }

    private void go2Main() {
        PreferenceHelper.setNeedGo2GuideActivity(GuideActivity.this, false);
        Intent intent = new Intent(GuideActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing here keeps Back in MainActivity from returning to this screen.
        finish();
    }
}
