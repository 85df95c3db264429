/*
 * Tests the change-password screen against the app's server through TestUser. A successful change
 * must toast the success text, start the login screen and make the new password log in. Mismatched
 * new passwords must toast the mismatch text and start no screen.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.bridevio.cover.util.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EditPasswordActivityTest {

    /**
     * Opens a fresh screen, fills the old, new and repeated password fields and presses save. The
     * caller must wait for any result that comes back from the server.
     */
    private EditPasswordActivity fill(String old, String pwd, String again) {
        EditPasswordActivity screen = Robolectric.setupActivity(EditPasswordActivity.class);
        ((EditText) screen.findViewById(R.id.input_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.input_new_password)).setText(pwd);
        ((EditText) screen.findViewById(R.id.input_renew_password)).setText(again);
        screen.findViewById(R.id.btn_save).performClick();
        return screen;
    }

    @Test
    public void changesThePasswordThenOpensLogin() throws Exception {
        TestUser user = TestUser.register();
        final EditPasswordActivity screen = fill(user.pwd, "secret2", "secret2");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "修改密码成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging in again with the new password checks the change on the server side; resp 0 is
        // the success value this suite expects from a login.
        assertEquals("0", TestUser.post(ApiConfig.LOGIN, "mobile", user.mobile, "pwd", "secret2", "type", "1")
                .getString("resp"));
    }

    @Test
    public void differentNewPasswordsAreRefused() throws Exception {
        EditPasswordActivity screen = fill("secret1", "secret2", "secret3");
        // The mismatch toast is read straight after the click with no wait, so the screen must
        // refuse before sending any request.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
