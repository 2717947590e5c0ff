/*
 * Reads the action once in onCreate and hides the old-password field for the reset case. On submit
 * it writes the typed text into the static RegisterInfo fields, and LoginTask reads them from
 * there.
 */
package com.quarera.lalala.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quarera.lalala.BaseActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.otaku.LoginTask;

/**
 * 修改密码 / 设置新密码. EXTRA_ACTION 1 (ACTION_CHAGE_PASSWORD): old and new password into
 * RegisterInfo, LoginTask.changePassword; 2 (ACTION_FIND_PASSWORD), after the SMS code check: the
 * new password alone, LoginTask.resetPassword with the account and code still in RegisterInfo.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private int mAction;
    private EditText mEdtPasswordOld;
    private EditText mEdtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_change_password);
        initNormalActionBar();

        // Without the extra the screen acts as a password change, so the reset flow has to pass
        // ACTION_FIND_PASSWORD.
        mAction = getIntent().getIntExtra(RegisterInfo.EXTRA_ACTION, RegisterInfo.ACTION_CHAGE_PASSWORD);
        mEdtPasswordOld = (EditText) findViewById(R.id.edt_password_old);
        mEdtPassword = (EditText) findViewById(R.id.edt_password);
        if (mAction == RegisterInfo.ACTION_FIND_PASSWORD) {
            mTvTitle.setText(R.string.a_label_set_new_password);
            mEdtPasswordOld.setVisibility(View.GONE);
        } else {
            mTvTitle.setText(R.string.a_label_change_password);
        }
        findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Set before branching because both LoginTask calls read the new password from
        // RegisterInfo; nothing is checked here, so an empty field goes on as an empty string.
        RegisterInfo.password = mEdtPassword.getText().toString();
        if (mAction == RegisterInfo.ACTION_FIND_PASSWORD) {
            LoginTask.resetPassword(this);
        } else {
            // Only this path sets password_old; in the reset path any earlier value stays in
            // RegisterInfo.
            RegisterInfo.password_old = mEdtPasswordOld.getText().toString();
            LoginTask.changePassword(this);
        }
    }
}
