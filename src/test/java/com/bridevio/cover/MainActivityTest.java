package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.bridevio.cover.frag.MeesageFragment;
import com.bridevio.cover.frag.MyInfoFragment;
import com.bridevio.cover.frag.ShanghuFragmentLeft;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity home;

    @After
    public void signOut() {
        ImPeer.signOut();
    }

    private Object tab(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    private int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    @Test
    public void signsTheUserIntoTheImWithTheAppsNickname() throws Exception {
        TestUser.register();
        TestUser.post(ApiConfig.EDIT_INFO, "client", "android", "nickname", "小王");
        home = ImPeer.home();
        assertEquals(Long.parseLong(AppConfig.UID), AuthService.getInstance().latestAuthInfo().getOpenId());
        assertTrue(StandIns.im().isOnline(AppConfig.UID));
        final String[] nickname = new String[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                IMEngine.getIMService(UserService.class).getUser(new Callback<User>() {
                    public void onSuccess(User user) {
                        nickname[0] = user.nickname();
                    }

                    public void onException(String code, String reason) {
                    }

                    public void onProgress(User data, int progress) {
                    }
                }, Long.valueOf(AppConfig.UID));
                return "小王".equals(nickname[0]);
            }
        });
    }

    @Test
    public void tabsSwitchAndTheScanButtonOpensTheScanner() throws Exception {
        TestUser.register();
        home = Robolectric.setupActivity(MainActivity.class);
        assertTrue(tab(R.id.frag1) instanceof ShanghuFragmentLeft);
        assertEquals(View.VISIBLE, visibility(R.id.tx_saoyisao));
        home.findViewById(R.id.tx_saoyisao).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertTrue(tab(R.id.frag2) instanceof MeesageFragment);
        assertEquals(View.GONE, visibility(R.id.tx_saoyisao));
        assertEquals(View.VISIBLE, visibility(R.id.tx_message));

        assertTrue(tab(R.id.frag3) instanceof MyInfoFragment);
        assertEquals(View.GONE, visibility(R.id.tx_message));
    }
}
