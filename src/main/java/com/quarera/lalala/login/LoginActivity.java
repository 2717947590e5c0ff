package com.quarera.lalala.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quarera.lalala.BaseActivity;
import com.quarera.lalala.MainActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.otaku.LoginTask;
import com.quarera.utils.UMUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Locale;
import java.util.Map;

/**
 * 登录页: mobile and password go into RegisterInfo for LoginTask.login; the same fields start a
 * phone registration, the mobile alone a password reset; the social buttons sign in through
 * UMUtil.oauth and LoginTask.snsLogin. LoginTask closes this screen after a login.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /** Set by the first-run guide, which has finished itself: leaving goes on to MainActivity. */
    private static final String EXTRA_FIRST_RUN = "first_run";

    private EditText mEdtAccount;
    private EditText mEdtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_login);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_login);

        mEdtAccount = (EditText) findViewById(R.id.edt_account_name);
        mEdtPassword = (EditText) findViewById(R.id.edt_password);
        int[] ids = {R.id.tv_login, R.id.tv_register, R.id.tv_forget_password,
                R.id.tv_login_qq, R.id.tv_login_weixin, R.id.tv_login_sina};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        RegisterInfo.account = mEdtAccount.getText().toString();
        RegisterInfo.password = mEdtPassword.getText().toString();
        int id = v.getId();
        if (id == R.id.tv_login) {
            LoginTask.login(this);
        } else if (id == R.id.tv_register) {
            LoginTask.requestVCodeForRegister(this, false);
        } else if (id == R.id.tv_forget_password) {
            LoginTask.requestPhoneCodeForFindPwd(this, false);
        } else if (id == R.id.tv_login_qq) {
            snsLogin(SHARE_MEDIA.QQ);
        } else if (id == R.id.tv_login_weixin) {
            snsLogin(SHARE_MEDIA.WEIXIN);
        } else if (id == R.id.tv_login_sina) {
            snsLogin(SHARE_MEDIA.SINA);
        }
    }

    private void snsLogin(final SHARE_MEDIA platform) {
        UMUtil.oauth(this, platform, new UMUtil.UMOAuthListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Map<String, Object> info, String userId) {
                RegisterInfo.open_id = userId;
                RegisterInfo.platform = platform.name().toLowerCase(Locale.US);
                // The sign-in gives the account id alone: no nickname, sex or avatar to copy, so
                // the server keeps its own defaults for the new user and no avatar is uploaded.
                RegisterInfo.nickname = null;
                RegisterInfo.sex = null;
                RegisterInfo.avatar_img = null;
                LoginTask.snsLogin(LoginActivity.this);
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void getUserId(String userId) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMUtil.onBackResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_FIRST_RUN, false)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }
}
