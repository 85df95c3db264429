package com.alibaba.wukong.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.idl.log.models.AlarmModel;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.settings.CloudSettingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.im.ImServices;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    private final String module = "m" + System.nanoTime();

    @After
    public void tearDown() {
        // Cleared after each test so the 2000 ms window of the first test does not carry into the
        // next.
        System.clearProperty("wk.alarm.window");
        WKSession.stop();
    }

    @Test
    public void aModuleAlarmsOncePerThrottleWindow() throws Exception {
        System.setProperty("wk.alarm.window", "2000");
        IMSession.start(RuntimeEnvironment.getApplication(), 8301);
        AnalyticsService service = IMSession.service(AnalyticsService.class);
        service.alarm(alarm(1));
        awaitReceived(1);
        service.alarm(alarm(2));
        // With a 2000 ms window, alarm 2, sent right after alarm 1, falls inside the window and is
        // dropped; sleeping 2100 ms moves alarm 3 past the window, so only subtypes 1 and 3
        // arrive.
        Thread.sleep(2100);
        service.alarm(alarm(3));
        awaitReceived(2);
        assertEquals("[1, 3]", received().toString());
    }

    @Test
    public void directAlarmsSkipTheWindowAndTheCloudSettingTurnsAllAlarmsOff() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 8302);
        AnalyticsService service = IMSession.service(AnalyticsService.class);
        service.alarm(alarm(1));
        awaitReceived(1);
        service.alarmDirect(alarm(2));
        awaitReceived(2);

        IMSession.service(CloudSettingService.class).updateCloudSetting("wk_alarm", "enable", "0");
        service.alarmDirect(alarm(3));
        // A missing alarm cannot be awaited, so a fixed pause gives alarm 3 time to arrive before
        // the check that it did not.
        Thread.sleep(500);
        assertEquals("[1, 2]", received().toString());
    }

    private WKAlarm alarm(int subtype) {
        WKAlarm alarm = new WKAlarm();
        alarm.moduleName = module;
        alarm.subtype = subtype;
        return alarm;
    }

    private List<Integer> received() {
        List<Integer> subtypes = new ArrayList<Integer>();
        for (AlarmModel model : ImServices.alarms()) {
            if (module.equals(model.moduleName)) {
                subtypes.add(model.subtype);
            }
        }
        return subtypes;
    }

    private void awaitReceived(final int count) throws Exception {
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received().size() >= count;
            }
        }));
    }
}
