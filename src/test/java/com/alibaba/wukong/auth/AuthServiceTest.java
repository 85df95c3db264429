package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.push.WKSyncPushListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.im.ImServices;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {

    @Before
    public void setUp() {
        WKSession.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        WKSession.stop();
    }

    @Test
    public void signedLoginConnectsAndAWrongSignatureFailsWithTheServersCode() throws Exception {
        ALoginParam forged = WKSession.signed(5001);
        // Keeps the signature's length but overwrites its first two characters, so the server's
        // signature check refuses it.
        forged.signature = "00" + forged.signature.substring(2);
        WKSession.Result<AuthInfo> failed = new WKSession.Result<AuthInfo>();
        AuthService.getInstance().login(forged, failed);
        // On refusal only onException runs, so data stays null and the server's code lands in
        // failed.code.
        assertNull(failed.await());
        assertEquals(ImServices.ERR_SIGNATURE, failed.code);
        assertFalse(AuthService.getInstance().isLogin());

        AuthInfo info = WKSession.login(5001);
        assertEquals(5001, info.getOpenId());
        assertEquals("cover", info.getDomain());
        assertTrue(WKManager.isConnected());
        assertTrue(StandIns.im().isOnline("5001"));
        assertEquals(5001, AuthService.getInstance().latestAuthInfo().getOpenId());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void accountRegisterPasswordAndSmsLogins() throws Exception {
        AuthParam account = new AuthParam();
        account.account = "acc" + System.nanoTime();
        account.password = "pw";
        WKSession.Result<AuthInfo> registered = new WKSession.Result<AuthInfo>();
        AuthService.getInstance().register(account, registered);
        assertEquals(account.account, registered.await().getNickname());

        account.password = "wrong";
        WKSession.Result<AuthInfo> refused = new WKSession.Result<AuthInfo>();
        AuthService.getInstance().login(account, refused);
        refused.await();
        assertEquals(ImServices.ERR_PASSWORD, refused.code);

        SmsParam sms = new SmsParam();
        sms.mobile = "13800138000";
        WKSession.Result<Void> sent = new WKSession.Result<Void>();
        AuthService.getInstance().sendLoginSms(sms, sent);
        sent.await();
        sms.code = ImServices.lastSmsCode(sms.mobile);
        WKSession.Result<AuthInfo> bySms = new WKSession.Result<AuthInfo>();
        AuthService.getInstance().loginBySms(sms, bySms);
        assertEquals("13800138000", bySms.await().getMobile());
        assertEquals(bySms.data.getOpenId(), AuthService.getInstance().getOpenId());
    }

    @Test
    public void pushedSyncPointGoesToTheListenerAndIntoTheAuthHeader() throws Exception {
        WKSession.login(5004);
        // A copy-on-write list is used because the listener may be called on a thread other than
        // the one polling its size.
        final List<Long> pushed = new CopyOnWriteArrayList<Long>();
        WKSyncPushListener listener = new WKSyncPushListener() {
            @Override
            public void onSyncPush(long pts, long seq) {
                pushed.add(pts);
                pushed.add(seq);
            }
        };
        WKManager.registerListener(listener);
        SyncInfoModel point = new SyncInfoModel();
        point.pts = 11L;
        point.seq = 12L;
        point.timestamp = 13L;
        point.highPts = 14L;
        StandIns.im().send("5004", "/push/sync", point);
        try {
            assertTrue(WKSession.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pushed.size() == 2;
                }
            }));
        } finally {
            // Unregistered in finally so the listener does not outlive the test when the wait
            // fails.
            WKManager.unregisterListener(listener);
        }
        assertEquals("[11, 12]", pushed.toString());
        AuthExtension extension = new AuthExtension(RuntimeEnvironment.getApplication());
        // The header is built as follows: pts 11 and highPts 14 joined by a comma, then seq 12,
        // then timestamp 13, with the parts separated by semicolons.
        assertEquals("11,14;12;13", extension.authHeaders().get("sync"));
        assertEquals(AuthService.getInstance().getAccessToken(), extension.cacheHeaders().get("token"));
    }

    @Test
    public void kickingADeviceThatIsNotOnlineFailsWithTheServersCode() throws Exception {
        WKSession.login(5006);
        WKSession.Result<Void> result = new WKSession.Result<Void>();
        AuthService.getInstance().kickout(1, "no-such-device", result);
        result.await();
        assertEquals(ImServices.ERR_NO_DEVICE, result.code);
        assertTrue(AuthService.getInstance().isLogin());
    }

    @Test
    public void autoLoginRestoresTheSavedLoginAfterARestart() throws Exception {
        WKSession.login(5005);
        // A new AuthProvider models the app after a restart: it starts logged out, and only
        // autoLogin restores the saved login.
        AuthProvider restarted = new AuthProvider(RuntimeEnvironment.getApplication());
        assertFalse(restarted.isLogin());
        // Auto-login for a different open id must not restore the login saved for 5005.
        restarted.autoLogin(4999);
        assertFalse(restarted.isLogin());

        restarted.autoLogin(5005);
        assertTrue(restarted.isLogin());
        assertEquals(5005, restarted.latestAuthInfo().getOpenId());
        assertEquals(AuthService.getInstance().getAccessToken(), restarted.getAccessToken());
    }

    @Test
    public void refusedTokenIsRefreshedAndTheConnectionAuthenticatesAgain() throws Exception {
        WKSession.login(5003);
        final String first = AuthService.getInstance().getAccessToken();
        StandIns.im().removeToken(first);
        StandIns.im().kick("5003");

        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = AuthService.getInstance().getAccessToken();
                // The wait ends only when a non-null token different from the first one is held
                // and the connection is authenticated again.
                return token != null && !token.equals(first) && WKManager.isConnected();
            }
        }));
        assertNotEquals(first, AuthService.getInstance().getAccessToken());
        assertTrue(AuthService.getInstance().isLogin());
    }
}
