package com.alibaba.wukong.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.demo.chat.NewChatActivity;
import com.alibaba.wukong.demo.imkit.chat.controller.ChatActivity;
import com.alibaba.wukong.demo.user.EditProfileActivity;
import com.alibaba.wukong.demo.user.UserProfileActivity;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.im.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long ME = 8901;
    private static final long PEER = 8902;

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), ME, PEER);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        WKSession.stop();
    }

    /**
     * Polls until the activity has recorded a start, then pops that intent; if the wait gives up,
     * the result is null.
     */
    private static Intent started(final Activity activity) throws Exception {
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newChatCreatesTheConversationAndOpensIt() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_group_chat);
        // The menu click starts the next screen at once, so no wait is needed here, unlike after
        // the create button.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), intent.getComponent().getClassName());
        NewChatActivity newChat = Robolectric.buildActivity(NewChatActivity.class, intent).setup().get();
        ((EditText) newChat.findViewById(R.id.et_create_chat)).setText(String.valueOf(PEER));
        ((EditText) newChat.findViewById(R.id.edt_conversation_title)).setText("talk");
        newChat.findViewById(R.id.btn_create_chat).performClick();

        Intent chat = started(newChat);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Conversation conversation = (Conversation) chat.getSerializableExtra(ChatActivity.EXTRA_CONVERSATION);
        // Members are compared as a list, so order matters: ME, then PEER.
        assertEquals(Arrays.asList(ME, PEER), MessagingServices.members(conversation.conversationId()));
        assertTrue(newChat.isFinishing());
    }

    @Test
    public void settingsSavesTheNicknameThatTheProfileShows() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Intent intent = started(main);
        assertEquals(ME, ((User) intent.getSerializableExtra("user_profile")).openId());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.tv_nick)).setText("悟空");
        edit.findViewById(R.id.btn_ok).performClick();
        // Saving is asynchronous, so the edit screen finishes only later; the wait polls for that.
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertTrue(edit.isFinishing());

        // A separate profile screen reads the nickname back by open id, which shows that the save
        // reached the stored profile.
        Intent profile = new Intent(main, UserProfileActivity.class).putExtra("user_open_id", ME);
        final TextView nick = (TextView) Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get()
                .findViewById(R.id.tv_nick);
        // The text stays empty until the profile loads, so the wait ends on the first non-empty
        // nickname.
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nick.getText().length() > 0;
            }
        });
        assertEquals("悟空", nick.getText().toString());
    }

    @Test
    public void quitLogsOutAndBackTwiceCloses() {
        shadowOf(main).clickMenuItem(R.id.action_quit);
        // Runs pending main-looper work so the logout has finished before the check.
        WKSession.idle();
        assertFalse(AuthService.getInstance().isLogin());

        // The first back press only shows the press-again toast and keeps the screen; the second
        // one finishes it.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
