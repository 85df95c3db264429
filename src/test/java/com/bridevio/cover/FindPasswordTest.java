/*
 * Tests the forgotten-password screen. For a registered phone, pressing send must finish the
 * screen. After that, the old password no longer logs in (resp 1), and the code last texted to
 * that phone does (resp 0). An empty phone is refused at once. An unregistered number gets the
 * server's not-registered toast while the screen stays open.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.bridevio.cover.util.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {

    @Test
    public void theTextedPasswordLogsIn() throws Exception {
        TestUser user = TestUser.register();
        final FindPassword screen = Robolectric.setupActivity(FindPassword.class);
        ((EditText) screen.findViewById(R.id.edit_username)).setText(user.mobile);
        screen.findViewById(R.id.btn_send).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The texted code becomes the new password; StandIns.app() gives the code last sent to
        // that number.
        String texted = StandIns.app().lastSmsCode(user.mobile);
        assertEquals("1", TestUser.post(ApiConfig.LOGIN, "mobile", user.mobile, "pwd", user.pwd).getString("resp"));
        assertEquals("0", TestUser.post(ApiConfig.LOGIN, "mobile", user.mobile, "pwd", texted).getString("resp"));
    }

    @Test
    public void anEmptyOrUnknownPhoneKeepsTheScreen() throws Exception {
        final FindPassword screen = Robolectric.setupActivity(FindPassword.class);
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_username)).setText("19900000000");
        screen.findViewById(R.id.btn_send).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "该手机号未注册".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(screen.isFinishing());
    }
}
