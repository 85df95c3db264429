/*
 * Shows a login form whose Next button is enabled only while both the account and password fields
 * hold text, and signs the user in through AuthService. initViews wires the views and watchers,
 * and onClick sends taps either to the sign-up screen or to onLoginClick. onLoginClick checks the
 * network and the account length, shows a progress dialog and builds the login request on the
 * shared executor. The callback in loginWukong dismisses that dialog, then either opens
 * MainActivity and finishes the host activity or shows the failure reason. onPause also dismisses
 * the dialog.
 */
package com.alibaba.wukong.demo.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.ALoginParam;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.demo.MainActivity;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.fragment.FragmentBase;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.demo.util.DemoUtil;

public class LoginFragment extends FragmentBase implements View.OnClickListener {

    private Button mNextBtn;
    private EditText mAccountView;
    private EditText mPwdInput;
    /**
     * Created on first use by showAccountErrorDialog and reused on every later invalid attempt.
     */
    AlertDialog mPhoneErrorDialog;

    @Override
    protected void initViews() {

        View mLoginRelayout = findViewById(R.id.login_pwd_rl);
        mAccountView = (EditText) findViewById(R.id.et_account_input);
        mPwdInput = (EditText) findViewById(R.id.et_pwd_login);
        mNextBtn = (Button) findViewById(R.id.btn_next);
        // Starts disabled because both fields start empty; the two watchers below are what enable
        // it.
        mNextBtn.setEnabled(false);
        TextView mLoginNewUserTv = (TextView) findViewById(R.id.login_register_user);
        AndTools.hideKeyboard(mActivity, mLoginRelayout);
        // Below API 16 the field backgrounds are cleared with the older setBackgroundDrawable
        // call.
        if (Build.VERSION.SDK_INT < 16) {
            mAccountView.setBackgroundDrawable(null);
            mPwdInput.setBackgroundDrawable(null);
        }
        // The formatting watcher is added first, so it rewrites the account text before the enable
        // check below runs on the same edit.
        mAccountView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mAccountView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

            // Both watchers run the same check, so an edit to either field re-reads both current
            // values; for example, account "123" with an empty password keeps the button disabled.
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mPwdInput.getText().toString())
                        || TextUtils.isEmpty(mAccountView.getText().toString())) {
                    mNextBtn.setEnabled(false);
                } else {
                    mNextBtn.setEnabled(true);
                }
            }
        });
        mPwdInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mPwdInput.getText().toString())
                        || TextUtils.isEmpty(mAccountView.getText().toString())) {
                    mNextBtn.setEnabled(false);
                } else {
                    mNextBtn.setEnabled(true);
                }
            }
        });
        mLoginNewUserTv.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_register_user) {
            onSignUpClick();
        } else if(v.getId() == R.id.btn_next) {
            onLoginClick();
        }
    }

    private void onSignUpClick() {
        SignUpActivity.launch(mActivity);
    }

    @SuppressLint("NewApi")
    private void onLoginClick() {
        // When offline, only a toast is shown and no request starts.
        if (!AndTools.isNetworkAvailable(mActivity)) {
            AndTools.showToast(mActivity, R.string.network_error);
        } else {
            String username = mAccountView.getText().toString().trim();
            // The check uses the trimmed text, so an all-space account counts as empty, and
            // anything longer than 50 characters also opens the error dialog instead of logging
            // in.
            if (TextUtils.isEmpty(username) || username.length() > 50) {
                showAccountErrorDialog();
            } else {
                // This dialog is closed by either loginWukong callback or by onPause.
                DemoUtil.showProgressDialog(mActivity, getString(R.string.logining));
                // The request is built and sent on the executor; the account text read here is
                // also saved as the nickname on success.
                DemoUtil.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        String username = mAccountView.getText().toString();
                        ALoginParam params = LoginUtils.loginRequest(username, mPwdInput.getText().toString());
                        loginWukong(params, username);
                    }
                });
            }
        }
    }

    private void showAccountErrorDialog() {
        if (mPhoneErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.login_invalid_account)
                    .setMessage(R.string.login_invalid_account_format)
                    .setPositiveButton(R.string.sure, null);
            mPhoneErrorDialog = builder.create();
        }
        mPhoneErrorDialog.show();
    }

    private void loginWukong(ALoginParam param, final String nickname) {
        AuthService.getInstance().login(param, new Callback<AuthInfo>() {
            @Override
            @SuppressLint("NewApi")
            public void onSuccess(AuthInfo t) {
                // The nickname is stored before MainActivity starts, and finish removes the login
                // screen from the back stack.
                DemoUtil.dismissProgressDialog();
                AndTools.showToast(mActivity, R.string.login_success);
                AuthService.getInstance().setNickname(nickname);
                startActivity(new Intent(mActivity, MainActivity.class));
                mActivity.finish();
            }

            @Override
            @SuppressLint("NewApi")
            public void onException(String code, String reason) {
                DemoUtil.dismissProgressDialog();
                // The error code is ignored; only the reason is appended to the failure text after
                // a space.
                AndTools.showToast(getActivity(), mActivity.getString(R.string.login_failed) + " " + reason);
            }

            @Override
            public void onProgress(AuthInfo data, int progress) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // This closes any open progress dialog when the screen leaves the foreground, even while a
        // login is still running.
        DemoUtil.dismissProgressDialog();
    }
}
