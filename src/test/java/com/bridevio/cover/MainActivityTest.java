/*
 * Tests the home screen. On start it must sign the user into the IM with the numeric uid as open
 * id, and later take the nickname set on the server. Its three tab buttons each put a different
 * fragment in the container and switch which title views are visible. After each test the user is
 * signed out of the IM so the next test starts logged out.
 */
package com.bridevio.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alibaba.wukong.auth.AuthService;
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


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity home;

    @After
    public void signOut() {
        ImPeer.signOut();
    }

    /**
     * Clicks a tab, idles the looper so the fragment transaction commits, and returns what sits in
     * the container.
     */
    private Object tab(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    private int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    @Test
    public void signsTheUserIntoTheImAndSyncsTheNickname() throws Exception {
        TestUser.register();
        // The nickname is changed on the server before home opens; the wait below allows the IM
        // profile to pick it up some time after login.
        TestUser.post(ApiConfig.EDIT_INFO, "nickname", "小周");
        home = ImPeer.home();
        assertEquals(Long.parseLong(AppConfig.UID), AuthService.getInstance().latestAuthInfo().getOpenId());
        TestUser.until(new Callable<Boolean>() {
            public Boolean call() {
                return "小周".equals(AuthService.getInstance().latestAuthInfo().getNickname());
            }
        });
        assertEquals("小周", AuthService.getInstance().latestAuthInfo().getNickname());
    }

    @Test
    public void tabsSwitchAndTheScanButtonOpensTheScanner() throws Exception {
        TestUser.register();
        home = Robolectric.setupActivity(MainActivity.class);
        assertTrue(tab(R.id.frag1) instanceof ShanghuFragmentLeft);
        // Only the first tab shows the scan button, and it starts the scanner activity; each later
        // tab hides the previous tab's title view.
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
