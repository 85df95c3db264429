/*
 * Tests the login screen. A registered user's phone and password must finish the screen, start
 * home, and leave the uid both in AppConfig and in saved preferences. An empty phone or password
 * is refused with a toast before any request. A wrong password shows the server's message and
 * keeps the screen open with nothing started.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.bravirel.assembly.util.ConfiguRation;
import com.bridevio.cover.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Each call opens a new screen, so the second fill in the empty-field test checks a fresh one.
     */
    private LoginActivity fill(String phone, String pwd) {
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.edit_username)).setText(phone);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(pwd);
        screen.findViewById(R.id.btn_login).performClick();
        return screen;
    }

    @Test
    public void logsInAndGoesHome() throws Exception {
        TestUser user = TestUser.register();
        String uid = AppConfig.UID;
        // Cleared so the later equality shows that the login itself set the uid, not the earlier
        // registration.
        AppConfig.UID = null;
        final LoginActivity screen = fill(user.mobile, user.pwd);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, AppConfig.UID);
        // The uid is saved through ConfiguRation under the key uid, the same store and key the
        // splash reads for auto-login.
        assertEquals(uid, new ConfiguRation(screen).getShardString("uid", null));
    }

    @Test
    public void emptyPhoneOrPasswordIsRefused() throws Exception {
        LoginActivity screen = fill("", "secret1");
        // Both refusals are read right after the click without waiting, so they must be raised on
        // the spot.
        assertEquals("電話號碼不能為空", ShadowToast.getTextOfLatestToast());
        screen = fill("13800000000", "");
        assertEquals("密碼不能為空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordStaysWithTheServersMessage() throws Exception {
        TestUser user = TestUser.register();
        final LoginActivity screen = fill(user.mobile, "wrong");
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits only for some toast and not its text, since the wording comes from the
                // server.
                return ShadowToast.shownToastCount() > 0;
            }
        });
        assertEquals(false, screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
