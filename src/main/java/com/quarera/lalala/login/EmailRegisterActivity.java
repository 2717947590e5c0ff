/*
 * Runs the email sign-up screen. Each edit to the account or password field is copied into the
 * shared static RegisterInfo fields, and the next button's enabled state is then recomputed. The
 * button is enabled only when the account passes the email format check and the password passes
 * the legal-password check. Tapping it calls LoginTask.emailRegister with this activity. Below the
 * form, the contract sentence carries a clickable link over its link text.
 */
package com.quarera.lalala.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.quarera.lalala.BaseActivity;
import com.quarera.lalala.R;
import com.quarera.lalala.otaku.LoginTask;
import com.quarera.log.LogUtils;
import com.quarera.utils.ResUrlUtils;
import com.quarera.utils.StringUtils;
import com.quarera.utils.ViewUtils;
import com.quarera.widget.CustomUrlSpan;

public class EmailRegisterActivity extends BaseActivity{

    private String TAG = EmailRegisterActivity.class.getSimpleName();
    private TextView mTxtPrivate;
    private AutoCompleteTextView mEdtAccount;
    private EditText mEdtPassword;
    private View mTxtNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_register_email);
        initNormalActionBar();
        mTvTitle.setText(R.string.a_label_register);
        initViews();
        // Both shared fields are reset before the first enabled check, so the initial button state
        // reflects empty input rather than values left over from an earlier registration.
        RegisterInfo.account = "";
        RegisterInfo.password = "";
        mTxtNext.setEnabled(StringUtils.isEmailFormated(RegisterInfo.account)
                && StringUtils.isLegalPassword(RegisterInfo.password));
    }

    private void initViews() {
        mEdtAccount = (AutoCompleteTextView) findViewById(R.id.edt_account_name);
        mEdtPassword = (EditText) findViewById(R.id.edt_password);
        mTxtNext = findViewById(R.id.tv_to_next);
        mTxtPrivate = (TextView) findViewById(R.id.tv_regist_privace);
        String privaceStr = getString(R.string.a_label_regist_contract);
        String content = getString(R.string.a_label_regist_contract_url_content);
        CustomUrlSpan span = new CustomUrlSpan(this, content, ResUrlUtils.getRegistPrivaceUrl());
        SpannableStringBuilder style = new SpannableStringBuilder(privaceStr);
        // The span covers the first occurrence of the link text in the contract sentence. That
        // text must occur in the sentence, because indexOf would otherwise return -1 and setSpan
        // rejects a negative start.
        style.setSpan(span, privaceStr.indexOf(content), privaceStr.indexOf(content) + content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtPrivate.setText(style);
        // Without LinkMovementMethod the span would only be drawn and would not respond to taps.
        mTxtPrivate.setMovementMethod(LinkMovementMethod.getInstance());
        mEdtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher stores only its own field and then rechecks both stored values, so
                // the button tracks whichever field changed last.
                RegisterInfo.account = mEdtAccount.getText().toString();
                mTxtNext.setEnabled(StringUtils.isEmailFormated(RegisterInfo.account)
                        && StringUtils.isLegalPassword(RegisterInfo.password));
                // The current account text is passed to the shared email auto-complete helper
                // after the enabled check.
                ViewUtils.onEmailAutoCompleteTvTextChanged(EmailRegisterActivity.this, mEdtAccount, RegisterInfo.account, false, null);
            }
        });

        mEdtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                RegisterInfo.password = mEdtPassword.getText().toString();
                mTxtNext.setEnabled(StringUtils.isEmailFormated(RegisterInfo.account)
                        && StringUtils.isLegalPassword(RegisterInfo.password));
            }
        });
        mTxtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No values are passed to LoginTask here; at this point the entered account and
                // password exist only in RegisterInfo.
                LoginTask.emailRegister(EmailRegisterActivity.this);
                LogUtils.LOGD(TAG, "go to check phone state");
            }
        });
    }
}
