package com.bridevio.cover;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.Random;
import java.util.concurrent.Callable;

import standin.StandIns;

/**
 * A user registered on the stand-in app server through the app's own HTTP client, so the client's
 * session cookie is this user's; register() also sets AppConfig.UID/Token as the app does.
 */
public final class TestUser {
    private static final Random RANDOM = new Random();

    public final String mobile;
    public final String pwd = "secret1";

    private TestUser(String mobile) {
        this.mobile = mobile;
    }

    public static TestUser register() throws Exception {
        StandIns.start();
        TestUser user = new TestUser("13" + (100000000 + RANDOM.nextInt(900000000)));
        post(ApiConfig.SMS_CODE, "mobile", user.mobile, "type", "1");
        JSONObject reg = post(ApiConfig.REGISTER, "mobile", user.mobile, "pwd", user.pwd, "type", "1",
                "vcode", StandIns.app().lastSmsCode(user.mobile));
        AppConfig.UID = reg.getJSONObject("params").getString("id");
        AppConfig.Token = reg.getJSONObject("params").getString("token");
        return user;
    }

    /** The signed-in user's profile (get_c_info params). */
    public static JSONObject info() throws Exception {
        return post(ApiConfig.GET_USERINFO, "uid", AppConfig.UID, "token", AppConfig.Token).getJSONObject("params");
    }

    /** Posts key/value pairs through HttpClientUtils and returns the JSON reply. */
    public static JSONObject post(String url, String... kv) throws Exception {
        RequestParams params = new RequestParams();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        final String[] reply = new String[1];
        HttpClientUtils.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                reply[0] = content;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                reply[0] = "{\"error\":\"" + error + "\"}";
            }
        }, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return new JSONObject(reply[0]);
    }

    /** Runs the main looper until the condition holds (loopj posts its replies there), at most 30 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
