package com.alibaba.wukong.demo;

import standin.StandIns;

/**
 * The app's application class as tests run it (robolectric.properties): the stand-in servers are
 * started, and the address settings pointed at them, before the IM engine launches, so the
 * engine never looks a default host up.
 */
public class TestDemoApplication extends DemoApplication {

    @Override
    public void onCreate() {
        StandIns.start();
        super.onCreate();
    }
}
