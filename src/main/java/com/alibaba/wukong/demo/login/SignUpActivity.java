/*
 * Opens the sign-up screen. launch starts it from any running activity with a plain explicit
 * intent, and onCreate only sets the activity_sign_up layout.
 */
package com.alibaba.wukong.demo.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.activity.BaseActivity;

/**
 * 演示注册页，布局里放着 SignUpFragment。
 */
public class SignUpActivity extends BaseActivity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, SignUpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
    }
}
