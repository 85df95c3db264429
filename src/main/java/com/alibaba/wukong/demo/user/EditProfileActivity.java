/*
 * Lets the user edit their nickname. onCreate fills the text field from the User passed in the
 * intent, and the OK button sends the field's text to UserService.updateNickname. The screen
 * closes only when that call succeeds; on failure it shows a toast with the reason and stays open
 * with the text kept.
 */
package com.alibaba.wukong.demo.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.activity.BaseActivity;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;

/**
 * 修改自己的昵称：extra "user_profile" 为当前用户，点确定保存后关闭。
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener {
    private EditText mNickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_profile);
        User user = (User) getIntent().getSerializableExtra("user_profile");
        mNickView = (EditText) findViewById(R.id.tv_nick);
        mNickView.setText(user.nickname());
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The text is sent exactly as typed, with no trimming or emptiness check here.
        IMEngine.getIMService(UserService.class).updateNickname(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                finish();
            }

            @Override
            public void onException(String code, String reason) {
                AndTools.showToast(EditProfileActivity.this, reason);
            }

            @Override
            public void onProgress(Void data, int progress) {
            }
        }, mNickView.getText().toString());
    }
}
