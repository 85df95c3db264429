/*
 * Tests the home screen's messages tab with a chat partner from ImPeer. One test checks the
 * conversation row after the peer speaks, the latest system notice and reminder at the top, and
 * where the row and those entries lead. The other deletes a conversation, first cancelling, then
 * confirming. openTab() opens the home screen, switches to the second tab, and waits until the
 * list holds the given number of conversations past its headers. It keeps home and list in fields
 * for text() and the tests. After each test the IM session is signed out.
 */
package com.bridevio.cover.frag;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.im.Conversation;
import com.bravirel.assembly.refresh.PullToRefreshListView;
import com.bridevio.cover.ImPeer;
import com.bridevio.cover.MainActivity;
import com.bridevio.cover.MessageActivity;
import com.bridevio.cover.PushMessageList;
import com.bridevio.cover.R;
import com.bridevio.cover.SysMessageList;
import com.bridevio.cover.TestUser;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class MeesageFragmentTest {

    private MainActivity home;
    private ListView list;

    @After
    public void signOut() {
        // Ends the IM session after each test, so it does not carry into the next one.
        ImPeer.signOut();
    }

    /** The messages tab of the home screen, once it lists the given number of conversations. */
    private void openTab(final int conversations) throws Exception {
        home = ImPeer.home();
        home.findViewById(R.id.frag2).performClick();
        // Idling runs the tab switch before the fragment is looked up in R.id.container.
        shadowOf(Looper.getMainLooper()).idle();
        MeesageFragment fragment = (MeesageFragment) home.getFragmentManager().findFragmentById(R.id.container);
        list = ((PullToRefreshListView) fragment.mView.findViewById(R.id.list_shanghu)).getRefreshableView();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Only header views are subtracted, so the count compares data rows with the
                // expected number of conversations.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == conversations;
            }
        });
    }

    private String text(int id) {
        // Searches the whole list, headers included, which is where the notice and reminder
        // summaries sit.
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLatestNoticeAndReminderAndOpensChatsAndLists() throws Exception {
        ImPeer peer = ImPeer.chatWithNewUser();
        peer.say("你好");
        openTab(1);
        // The server's own lists give the expected texts; the tab must show the last element of
        // each.
        JSONArray sys = TestUser.post(ApiConfig.GET_SYSTEM_MESSAGE, "uid", AppConfig.UID, "token", AppConfig.Token)
                .getJSONObject("params").getJSONArray("sysmsg");
        JSONArray reminders = TestUser.post(ApiConfig.GET_REMINE_MESSAGE, "uid", AppConfig.UID, "token", AppConfig.Token)
                .getJSONObject("params").getJSONArray("remmsg");
        // Both summaries arrive asynchronously, so the test waits until neither is empty.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.push_content).length() > 0 && text(R.id.sys_content).length() > 0;
            }
        });
        assertEquals(sys.getJSONObject(sys.length() - 1).getString("summary"), text(R.id.sys_content));
        assertEquals(reminders.getJSONObject(reminders.length() - 1).getString("content"), text(R.id.push_content));
        // The first conversation sits right after the headers and must show the peer's last
        // message.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("你好", ((TextView) row.findViewById(R.id.content)).getText().toString());

        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the Conversation as the serializable extra "cid", and it must
        // be the peer's conversation.
        assertEquals(peer.cid, ((Conversation) chat.getSerializableExtra("cid")).conversationId());

        list.findViewById(R.id.rl_push).performClick();
        assertEquals(PushMessageList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.rl_sys).performClick();
        assertEquals(SysMessageList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletesAConversationOnlyAfterConfirming() throws Exception {
        ImPeer peer = ImPeer.chatWithNewUser();
        peer.say("你好");
        openTab(1);
        int row = list.getHeaderViewsCount();
        // the long press is consumed, so the list opens no chat on top of the dialog
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so the single conversation must remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The IM service is queried by the user's numeric id; listNewest with a limit of 10 comes
        // back empty once the deletion has reached it.
        final long me = Long.parseLong(AppConfig.UID);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((List<?>) MessagingServices.call(me, "IDLConversation/listNewest", 10)).isEmpty();
            }
        });
        // the tab lists the conversations again when it is shown again
        home.findViewById(R.id.frag1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.frag2).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // An adapter count equal to the header count means there are no conversation rows
                // left.
                return list.getAdapter().getCount() == list.getHeaderViewsCount();
            }
        });
    }
}
