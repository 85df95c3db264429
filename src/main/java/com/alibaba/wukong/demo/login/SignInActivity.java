/*
 * Only sets the sign-in layout as its content; all other behaviour comes from BaseActivity and the
 * views in activity_signin.
 */
package com.alibaba.wukong.demo.login;

import android.os.Bundle;

import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.base.activity.BaseActivity;

/**
 * 演示登录页，布局里放着 LoginFragment。
 */
public class SignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
    }
}
