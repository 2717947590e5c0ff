package com.quarera.lalala;

import android.os.Bundle;
import android.view.View;

import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.utils.IntentUtils;
import com.quarera.utils.ResUrlUtils;
import com.quarera.webview.WebViewActivity;

/**
 * 设置, opened from the "me" tab: change the password and log out (both only when logged in), and
 * the disclaimer page.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_setting);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_setting);

        int visibility = AccountHelper.isLogin(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.tv_change_password).setVisibility(visibility);
        findViewById(R.id.tv_logout).setVisibility(visibility);
        findViewById(R.id.tv_change_password).setOnClickListener(this);
        findViewById(R.id.tv_disclaimer).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_change_password) {
            IntentUtils.go2ChangePwdActivity(this);
        } else if (id == R.id.tv_disclaimer) {
            WebViewActivity.startActivity(this, ResUrlUtils.getRegistPrivaceUrl());
        } else if (id == R.id.tv_logout) {
            // The "me" tab reads the login state again when it resumes and shows the guest view.
            AccountHelper.logout(this);
            finish();
        }
    }
}
