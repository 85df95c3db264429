/*
 * Runs a three-field sign-up form: account, password and password confirmation. Each field has a
 * watcher that calls isNextBtnEnable, so Next is enabled only while all three hold text.
 * onNextClick then rejects an empty account or mismatched passwords before it shows the progress
 * dialog and starts registration on the shared executor. After registration succeeds, the nickname
 * is stored and the two conversation helpers are called one after the other.
 */
package com.alibaba.wukong.demo.login;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.ALoginParam;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.demo.MainActivity;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.fragment.FragmentBase;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.demo.util.DemoUtil;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;

/**
 * Sign-up screen. It registers through AuthService.login with a register request, then creates a
 * single and a group conversation. Only the group conversation's result closes the progress
 * dialog and leaves the screen.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SignUpFragment extends FragmentBase implements View.OnClickListener {

    private Button mNextBtn;
    private EditText mAccountView;
    private EditText mPwdView;
    /**
     * Holds the repeated password, which onNextClick compares with mPwdView.
     */
    private EditText mPwdConformView;

    @Override
    protected void initViews() {
        mAccountView = (EditText) findViewById(R.id.et_account);
        mPwdView = (EditText) findViewById(R.id.pwd_edit);
        mPwdConformView = (EditText) findViewById(R.id.pwd_conform_edit);
        mNextBtn = (Button) findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);
        // These three helpers attach identical watchers, so an edit to any field re-checks all
        // three.
        editPhoneViewAddListener();
        editPwdViewAddListener();
        editPwdConformViewAddListener();
    }

    private void editPhoneViewAddListener() {
        mAccountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isNextBtnEnable()) {
                    mNextBtn.setEnabled(true);
                } else {
                    mNextBtn.setEnabled(false);
                }
            }
        });
    }

    private void editPwdViewAddListener() {
        mPwdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isNextBtnEnable()) {
                    mNextBtn.setEnabled(true);
                } else {
                    mNextBtn.setEnabled(false);
                }
            }
        });
    }

    private void editPwdConformViewAddListener() {
        mPwdConformView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isNextBtnEnable()) {
                    mNextBtn.setEnabled(true);
                } else {
                    mNextBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * Only checks that each field is non-empty and does not compare the passwords; for example,
     * filled account and password with an empty confirmation gives false.
     */
    private boolean isNextBtnEnable() {
        return !TextUtils.isEmpty(mAccountView.getText().toString())
                && !TextUtils.isEmpty(mPwdView.getText().toString())
                && !TextUtils.isEmpty(mPwdConformView.getText().toString());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_signup;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_next) {
            onNextClick();
        }
    }

    private void onNextClick() {

        // The account check comes before the password comparison. TextUtils.equals compares
        // exactly, so "abc" against "abc " is rejected even though the button was enabled.
        if (TextUtils.isEmpty(mAccountView.getText().toString())) {
            AndTools.showTips(mActivity, mActivity.getString(R.string.signup_invalid_account));
        } else if(!TextUtils.equals(mPwdView.getText().toString(), mPwdConformView.getText().toString())) {
            AndTools.showTips(mActivity, mActivity.getString(R.string.signup_invalid_password));
        } else {
            // Closed either by loginWukong's onException or by the group conversation callback.
            DemoUtil.showProgressDialog(mActivity, getString(R.string.signuping));
            DemoUtil.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String username = mAccountView.getText().toString();
                    // Uses registerRequest where login uses loginRequest; the account text read
                    // here is later stored as the nickname.
                    ALoginParam params = LoginUtils.registerRequest(username,mPwdView.getText().toString());
                    loginWukong(params, username);
                }
            });
        }
    }

    private void loginWukong(ALoginParam param, final String nickname) {
        AuthService.getInstance().login(param, new Callback<AuthInfo>() {
            @Override
            public void onSuccess(AuthInfo data) {
                // The progress dialog stays up here. Dismissal and navigation wait for the group
                // conversation's result.
                AuthService.getInstance().setNickname(nickname);
                // Both creations are started without waiting for each other, and nothing acts on
                // the single conversation's result.
                createSingleConversation();
                createTestGroupConversation();
            }

            @Override
            public void onException(String code, String reason) {
                // After a failed registration the dialog closes, the reason follows the failure
                // text, and the user stays on this screen.
                DemoUtil.dismissProgressDialog();
                AndTools.showToast(mActivity, mActivity.getString(R.string.signup_failed) + " " + reason);
            }

            @Override
            public void onProgress(AuthInfo data, int progress) {
            }
        });
    }

    private void createSingleConversation() {
        // The one id goes into uids, and its string form is passed as the icon argument.
        long testOpenId1 = 1759800616L;
        Long[] uids = new Long[]{testOpenId1};
        // The first message is formatted from the account text as it stands when this runs.
        String sysMsg = getString(R.string.chat_create_single_msg, mAccountView.getText().toString());

        Message message = IMEngine.getIMService(MessageBuilder.class).buildTextMessage(sysMsg);

        /* 创建一对一会话 */
        IMEngine.getIMService(ConversationService.class).createConversation(
                new Callback<Conversation>() {
                    // All three callbacks are empty, so success or failure here changes nothing on
                    // screen.
                    public void onSuccess(Conversation conversation) {
                    }

                    public void onException(String code, String reason) {
                    }

                    public void onProgress(Conversation data, int progress) {
                    }
                },
                "八戒", String.valueOf(testOpenId1), message, 1, uids);
    }

    private void createTestGroupConversation() {
        long testOpenId1 = 1759800616L;
        long testOpenId2 = 700235503L;
        // The icon argument joins both ids with a colon, giving "1759800616:700235503".
        String icon = String.valueOf(testOpenId1) + ":" + testOpenId2;
        Long[] uids = new Long[]{testOpenId1, testOpenId2};
        String sysMsg = getString(R.string.chat_create_sysmsg, mAccountView.getText().toString());

        Message message = IMEngine.getIMService(MessageBuilder.class).buildTextMessage(sysMsg);

        /* 创建群会话 */
        IMEngine.getIMService(ConversationService.class).createConversation(
                new Callback<Conversation>() {
                    // This callback's onSuccess and onException are the only paths that dismiss the
                    // progress dialog after a successful registration and move on to MainActivity.
                    public void onSuccess(Conversation conversation) {
                        // On success this shows the sign-up toast, opens MainActivity and finishes
                        // the host activity.
                        DemoUtil.dismissProgressDialog();
                        AndTools.showToast(mActivity, R.string.signup_success);
                        startActivity(new Intent(mActivity, MainActivity.class));
                        mActivity.finish();
                    }

                    public void onException(String code, String reason) {
                        // A failure here still leads to MainActivity, because registration has
                        // already succeeded; the toast shows the sign-up success text with the
                        // reason appended.
                        DemoUtil.dismissProgressDialog();
                        AndTools.showToast(mActivity, mActivity.getString(R.string.signup_success) + " " + reason);
                        startActivity(new Intent(mActivity, MainActivity.class));
                        mActivity.finish();
                    }

                    public void onProgress(Conversation data, int progress) {
                    }
                },
                "八戒,唐僧", icon, message, 2, uids);
    }
}
