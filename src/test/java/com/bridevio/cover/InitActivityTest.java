/*
 * Tests the splash screen's startup routes against the server started by StandIns.start. Each run
 * clears the in-memory uid and token, moves the main looper 2 seconds past the splash delay, waits
 * until the splash finishes, and reports which screen it started. The uid and token saved through
 * ConfiguRation decide the route: none, or a rejected token, leads to login, and a valid one leads
 * to home. Failing job-list or auto-login URLs must still end at login.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravirel.assembly.util.ConfiguRation;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    private ConfiguRation prefs;

    @Before
    public void coldStart() {
        StandIns.start();
        // prefs wraps the same application, so values saved here are the ones the splash finds.
        prefs = new ConfiguRation(RuntimeEnvironment.getApplication());
    }

    /** Runs the splash past its 2 s delay until it has moved on; returns the screen it opened. */
    private String splash() throws Exception {
        // Clearing the static fields makes the route depend only on saved preferences, not on a
        // user left behind by TestUser.register.
        AppConfig.UID = null;
        AppConfig.Token = null;
        final InitActivity splash = Robolectric.setupActivity(InitActivity.class);
        // idleFor moves the looper clock 2 s so the delayed step runs; the wait after it covers
        // network replies that arrive later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loadsTheJobsThenOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), splash());
        assertFalse(AppConfig.mJobData.isEmpty());
    }

    @Test
    public void savedTokenSignsInAndGoesHome() throws Exception {
        TestUser.register();
        String uid = AppConfig.UID;
        // The registered user's uid and token are saved as a previous login would leave them, and
        // home must then open with the same uid.
        prefs.shardString("uid", uid);
        prefs.shardString("token", AppConfig.Token);
        assertEquals(MainActivity.class.getName(), splash());
        assertEquals(uid, AppConfig.UID);
    }

    @Test
    public void aRejectedTokenIsForgottenAndLoginOpens() throws Exception {
        prefs.shardString("uid", "1");
        prefs.shardString("token", "stale");
        assertEquals(LoginActivity.class.getName(), splash());
        // Both keys must be removed, not just left unused, so the next start goes straight to
        // login.
        assertNull(prefs.getShardString("token", null));
        assertNull(prefs.getShardString("uid", null));
    }

    @Test
    public void aFailedJobListOrAutoLoginStillOpensLogin() throws Exception {
        String jobs = ApiConfig.JOB_LIST;
        String auto = ApiConfig.AUTO_LOGIN;
        try {
            // Pointing the field at a path the server lacks makes that request fail; the finally
            // block restores both fields so later tests use the real URLs.
            ApiConfig.JOB_LIST = ApiConfig.BASE_URL + "missing";
            assertEquals(LoginActivity.class.getName(), splash());
            ApiConfig.JOB_LIST = jobs;
            ApiConfig.AUTO_LOGIN = ApiConfig.BASE_URL + "missing";
            prefs.shardString("uid", "1");
            prefs.shardString("token", "kept");
            // Saved credentials exist here, yet a failing auto-login must also fall back to login.
            assertEquals(LoginActivity.class.getName(), splash());
        } finally {
            ApiConfig.JOB_LIST = jobs;
            ApiConfig.AUTO_LOGIN = auto;
        }
    }
}
