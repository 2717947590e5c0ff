package com.quarera.lalala.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarera.lalala.BaseActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.otaku.LoginTask;

/**
 * 短信验证码: shows the mobile in RegisterInfo.account, takes the code into RegisterInfo.vcode
 * and checks it with LoginTask.checkPhoneCode for the action in EXTRA_ACTION (register or find
 * password); "resend" asks the server for a new code for the same action.
 */
public class PhoneStateCheckActivity extends BaseActivity implements View.OnClickListener {

    private int mAction;
    private EditText mEdtVCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_phone_state_check);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_input_vcode);

        mAction = getIntent().getIntExtra(RegisterInfo.EXTRA_ACTION, RegisterInfo.ACTION_REGISTER);
        ((TextView) findViewById(R.id.tv_account)).setText(getString(R.string.a_label_vcode_sent_to, RegisterInfo.account));
        mEdtVCode = (EditText) findViewById(R.id.edt_vcode);
        findViewById(R.id.tv_to_next).setOnClickListener(this);
        findViewById(R.id.tv_resend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_to_next) {
            RegisterInfo.vcode = mEdtVCode.getText().toString();
            LoginTask.checkPhoneCode(this, mAction);
        } else if (mAction == RegisterInfo.ACTION_FIND_PASSWORD) {
            LoginTask.requestPhoneCodeForFindPwd(this, true);
        } else {
            LoginTask.requestVCodeForRegister(this, true);
        }
    }
}
