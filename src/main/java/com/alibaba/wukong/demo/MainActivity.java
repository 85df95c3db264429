/*
 * Main screen: sets up the crash handler, shows the session list fragment and maps three
 * action-bar items to starting a new chat, loading the signed-in user to edit their profile, or
 * logging out. Back closes the screen only when pressed twice within two seconds.
 */
package com.alibaba.wukong.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.demo.chat.NewChatActivity;
import com.alibaba.wukong.demo.imkit.session.controller.SessionFragment;
import com.alibaba.wukong.demo.user.EditProfileActivity;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.demo.util.DemoUtil;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;

public class MainActivity extends FragmentActivity {
    /**
     * Milliseconds within which a second back press finishes the activity.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private long currentBackPressedTime = 0;

    private SessionFragment mSessionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        // An existing fragment, such as one the manager restored after recreation, is reused so
        // that no second copy is added.
        mSessionFragment = (SessionFragment) getSupportFragmentManager().findFragmentById(R.id.session_fragment);
        if (mSessionFragment == null) {
            // <fragment> tags go to the platform FragmentManager, which can't make a support
            // Fragment, so the session list is added to its container here.
            mSessionFragment = new SessionFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.session_fragment, mSessionFragment).commit();
        }

        initActionBar();
    }

    /**
     * Empty hook, called last in onCreate, so subclasses can set up the action bar.
     */
    protected void initActionBar() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the three items handled here; any other id goes to the superclass so system
     * items keep working.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        if (id == R.id.action_group_chat) {
            Intent intent = new Intent(this, NewChatActivity.class);
            startActivity(intent);
            ret = true;
        } else if (id == R.id.action_setting) {
            // The fetch is asynchronous: the profile screen opens only in onSuccess, a failure
            // shows its reason as a toast, and progress updates are ignored.
            IMEngine.getIMService(UserService.class).getUser(new Callback<User>() {

                @Override
                public void onProgress(User user, int i) {
                }

                @Override
                public void onException(String code, String reason) {
                    AndTools.showToast(MainActivity.this, reason);
                }

                @Override
                public void onSuccess(User user) {
                    Intent intent = new Intent(MainActivity.this, EditProfileActivity.class);
                    intent.putExtra("user_profile", user);
                    // SINGLE_TOP reuses the profile screen if it is already on top, for example
                    // after two quick taps.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }, Long.valueOf(DemoUtil.currentOpenId()));
            // The item counts as handled as soon as the request starts, before the user arrives.
            ret = true;
        } else if (id == R.id.action_quit) {
            // Only logout is requested here; this activity does not finish itself.
            AuthService.getInstance().logout();
            ret = true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Example: the first press is far more than 2000 ms after 0, so it shows the hint; a press
        // 1500 ms later finishes, while one 2500 ms later shows the hint again and resets the
        // time.
        if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            AndTools.showToast(this, R.string.close_tips);
        } else {
            finish();
        }
    }
}
