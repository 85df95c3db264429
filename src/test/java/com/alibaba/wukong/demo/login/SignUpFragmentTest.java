/*
 * Drives the sign-up activity under Robolectric, with the IM engine launched before each test and
 * the session stopped after it. signUpScreen fills in an account and two equal passwords. The
 * tests then move to the next screen through LoginFragmentTest.next and check three outcomes: the
 * main activity opens and lists two conversations; it still opens when the server refuses
 * conversation creation; and unequal passwords only raise an alert dialog.
 */
package com.alibaba.wukong.demo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.demo.MainActivity;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.session.model.Session;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.StandIns;
import standin.im.ImServer;
import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest {

    @Before
    public void setUp() {
        // Only launches the engine and logs nobody in, so each test begins signed out and its
        // sign-up supplies the account.
        IMSession.launch(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stops the session so the next test's launch does not see this test's login.
        WKSession.stop();
    }

    /** The sign-up screen filled in with the account and a matching password. */
    private static Activity signUpScreen(String account) {
        // setupActivity takes the activity through create, start and resume, so the views exist
        // before their text is set.
        Activity activity = Robolectric.setupActivity(SignUpActivity.class);
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.pwd_edit)).setText("pwd");
        ((EditText) activity.findViewById(R.id.pwd_conform_edit)).setText("pwd");
        return activity;
    }

    @Test
    public void signUpCreatesTheTwoConversationsAndListsThem() throws Exception {
        Activity activity = signUpScreen("demo-signup");
        // next returns the intent the activity started, and isFinishing shows that the sign-up
        // screen closed itself.
        Intent intent = LoginFragmentTest.next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        ListView list = LoginFragmentTest.sessionList(intent, 2);
        // Exactly two conversations must be listed, one single and one group.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            Conversation conversation = ((Session) list.getAdapter().getItem(i)).mConversation;
            // Type 1 is the single conversation with the fixed peer. Any other type is taken as
            // the group, whose server member list must be the new account's openId followed by the
            // two fixed ids, in that order.
            if (conversation.type() == 1) {
                assertEquals(1759800616L, conversation.getPeerId());
            } else {
                assertEquals("八戒,唐僧", conversation.title());
                assertEquals(Arrays.asList(LoginUtils.openId("demo-signup"), 1759800616L, 700235503L),
                        MessagingServices.members(conversation.conversationId()));
            }
        }
    }

    @Test
    public void aRefusedGroupConversationStillLeavesTheScreen() throws Exception {
        // Every IDLConversation/create call now throws an RPC error, so the conversations sign-up
        // asks for are refused, yet the screen must still move on.
        StandIns.im().register("IDLConversation/create", new ImServer.RpcHandler() {
            public Object handle(ImServer.Call call) throws Exception {
                throw new ImServer.RpcError("130009", "refused");
            }
        });
        try {
            Activity activity = signUpScreen("demo-refused");
            Intent intent = LoginFragmentTest.next(activity);
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            // Reinstalls the messaging handlers on the server so later tests get the normal create
            // handler back. Being in finally, this also runs when an assertion fails.
            MessagingServices.install(StandIns.im());
        }
    }

    @Test
    public void differentPasswordsAreRefusedBeforeAnyRequest() {
        Activity activity = Robolectric.setupActivity(SignUpActivity.class);
        ((EditText) activity.findViewById(R.id.et_account)).setText("demo-mismatch");
        ((EditText) activity.findViewById(R.id.pwd_edit)).setText("pwd");
        ((EditText) activity.findViewById(R.id.pwd_conform_edit)).setText("pwd ");
        activity.findViewById(R.id.btn_next).performClick();
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so this rules out a progress dialog and checks that
        // the latest dialog is only the plain tip.
        assertFalse(tips instanceof ProgressDialog);
        assertEquals("两次输入的密码不一致", shadowOf(tips).getMessage().toString());
    }
}
