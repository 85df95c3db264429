/*
 * Keeps the running Application in a static field returned by getInstance, and starts the IM
 * engine when the process is created.
 */
package com.alibaba.wukong.demo;

import android.app.Application;

import com.alibaba.wukong.im.IMEngine;

/**
 * 应用入口：启动悟空 IM（同时初始化登录服务）
 */
public class DemoApplication extends Application {

    private static DemoApplication sInstance;

    public static DemoApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        IMEngine.launch(this);
    }
}
