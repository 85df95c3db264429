package com.alibaba.wukong.demo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.demo.MainActivity;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.im.IMSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Before
    public void setUp() {
        IMSession.launch(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        WKSession.stop();
    }

    /** Clicks Next and waits for the screen to start the next one (null after 10 s). */
    static Intent next(Activity activity) throws Exception {
        // Login runs asynchronously, so after the click the helper polls until an activity start
        // is recorded and then pops it.
        activity.findViewById(R.id.btn_next).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        return shadow.getNextStartedActivity();
    }

    /** The demo home started from the intent, once its session list has rows (or 10 s). */
    static ListView sessionList(Intent intent, final int rows) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.session_list);
        assertNotNull(list);
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is for at least rows, so passing 0 returns on the first poll.
                return list.getAdapter().getCount() >= rows;
            }
        });
        return list;
    }

    @Test
    public void loginOpensTheSessionList() throws Exception {
        Activity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.et_account_input)).setText("demo-login");
        ((EditText) activity.findViewById(R.id.et_pwd_login)).setText("pwd");
        Intent intent = next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The open id is computed from the account name by LoginUtils.openId, so the same account
        // always gives the same id.
        assertEquals(LoginUtils.openId("demo-login"), AuthService.getInstance().getOpenId());
        assertEquals("demo-login", AuthService.getInstance().latestAuthInfo().getNickname());

        ListView list = sessionList(intent, 0);
        assertEquals(0, list.getAdapter().getCount());
        // An empty list shows the empty view found in the list's parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void nextWaitsForBothFieldsABlankAccountIsRefusedAndRegisterOpensSignUp() {
        Activity activity = Robolectric.setupActivity(SignInActivity.class);
        View next = activity.findViewById(R.id.btn_next);
        assertFalse(next.isEnabled());
        ((EditText) activity.findViewById(R.id.et_account_input)).setText("   ");
        assertFalse(next.isEnabled());
        ((EditText) activity.findViewById(R.id.et_pwd_login)).setText("pwd");
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.login_register_user).performClick();
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedSignatureShowsTheReasonAndStays() throws Exception {
        System.setProperty("wk.demo.secret", "not-the-app-secret");
        try {
            Activity activity = Robolectric.setupActivity(SignInActivity.class);
            ((EditText) activity.findViewById(R.id.et_account_input)).setText("demo-refused");
            ((EditText) activity.findViewById(R.id.et_pwd_login)).setText("pwd");
            activity.findViewById(R.id.btn_next).performClick();
            WKSession.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            // The message argument prints the actual toast if the login-failed prefix is missing.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("登录失败 "));
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(AuthService.getInstance().isLogin());
        } finally {
            // Cleared in finally so later tests sign without this override even when this one
            // fails.
            System.clearProperty("wk.demo.secret");
        }
    }
}
