/*
 * Hosts the my-info fragment in a bare activity for a registered user whose nickname was set on
 * the server, waits for that nickname, and checks the password entry. Logging out must start
 * LoginActivity, finish the host, and clear the stored token. The old uid and token must then be
 * rejected by the server with resp "-1".
 */
package com.bridevio.cover.frag;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.bravirel.assembly.util.ConfiguRation;
import com.bridevio.cover.EditPasswordActivity;
import com.bridevio.cover.LoginActivity;
import com.bridevio.cover.R;
import com.bridevio.cover.TestUser;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {

    @Test
    public void showsTheUserThenLogsOut() throws Exception {
        TestUser.register();
        TestUser.post(ApiConfig.EDIT_INFO, "client", "android", "nickname", "小王");
        // The credentials are copied now so they can be sent again after logout.
        String uid = AppConfig.UID;
        String token = AppConfig.Token;
        final Activity host = Robolectric.setupActivity(Activity.class);
        final MyInfoFragment fragment = new MyInfoFragment();
        // commitNow attaches the fragment at once, so mView exists before the wait below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "小王".equals(((TextView) fragment.mView.findViewById(R.id.tx_nike_name)).getText().toString());
            }
        });
        fragment.mView.findViewById(R.id.li_edit_password).performClick();
        assertEquals(EditPasswordActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        fragment.mView.findViewById(R.id.btn_exit_user).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return host.isFinishing();
            }
        });
        // The login screen must be the only screen started by logout.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        assertEquals(null, new ConfiguRation(host).getShardString("token", null));
        // Logout must also end the session on the server, so the old uid and token no longer fetch
        // the profile.
        assertEquals("-1", TestUser.post(ApiConfig.GET_USERINFO, "uid", uid, "token", token).getString("resp"));
    }
}
