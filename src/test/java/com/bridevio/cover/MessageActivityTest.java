/*
 * Tests the chat screen against the IM service with a peer that writes from the server side.
 * openChat logs the user in through the home screen, fetches the Conversation for the peer's cid,
 * and opens the screen with isms and that object. open itself builds the screen from any intent.
 * The tests cover loading history and sending text, sending an album picture and a recorded voice,
 * and a notice thread that hides the input bar and ignores incoming chat messages. After each test
 * the screen is destroyed before signing out.
 */
package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.bravirel.assembly.util.PikerPhotoUtils;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so signOut can destroy the screen; it stays null when a test fails before opening one.
     */
    private ActivityController<MessageActivity> screen;
    private MessageActivity chat;
    private ListView rows;

    @After
    public void signOut() {
        if (screen != null) {
            screen.destroy();
        }
        ImPeer.signOut();
    }

    private void open(Intent intent) {
        // setup runs create, start and resume, so the list and the other views exist on return.
        screen = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        chat = screen.get();
        rows = (ListView) chat.findViewById(R.id.info_list);
    }

    /** The chat screen of the peer's conversation, opened as the messages tab opens it. */
    private void openChat(ImPeer peer) throws Exception {
        ImPeer.home();
        // A one-slot array lets the callback hand the conversation back. onException leaves the
        // slot null, so the wait below keeps polling.
        final Conversation[] found = new Conversation[1];
        IMEngine.getIMService(ConversationService.class).getConversation(new Callback<Conversation>() {
            public void onSuccess(Conversation conversation) {
                found[0] = conversation;
            }

            public void onException(String code, String reason) {
            }

            public void onProgress(Conversation data, int progress) {
            }
        }, peer.cid);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return found[0] != null;
            }
        });
        open(new Intent().putExtra("isms", true).putExtra("cid", found[0]));
    }

    private String rowText(int position, int id) {
        // Adapter positions include header rows, so the data position is moved past them.
        View row = rows.getAdapter().getView(position + rows.getHeaderViewsCount(), null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheHistoryAndSendsATextThePeerReceives() throws Exception {
        ImPeer peer = ImPeer.chatWithNewUser();
        peer.say("你好");
        openChat(peer);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Counts message rows only, with header and footer rows subtracted.
                return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() > 0;
            }
        });
        assertEquals("你好", rowText(0, R.id.tv_msg));

        EditText input = (EditText) chat.findViewById(R.id.input_message);
        input.setText("在的");
        // The count is taken before sending so awaitReceived waits for a message added after it;
        // content type 1 is text.
        int before = peer.count();
        // The keyboard's send action on the input triggers the send.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("在的", peer.awaitReceived(before, 1).textContent.text);
    }

    @Test
    public void sendsAnAlbumPictureAndARecordedVoice() throws Exception {
        ImPeer peer = ImPeer.chatWithNewUser();
        openChat(peer);
        File photo = tmp.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        int before = peer.count();
        // Calls the result handler directly, as the album picker would return, with a file URI to
        // a 60 by 40 PNG.
        chat.onActivityResult(PikerPhotoUtils.REQUEST_ALBUM, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photo)));
        // Type 2 is an image; a non-empty mediaId shows the upload was given an id.
        assertTrue(peer.awaitReceived(before, 2).photoContent.mediaId.length() > 0);

        View talk = chat.findViewById(R.id.btn_sendaudio);
        // A long press starts recording into the cache's audio folder. The test writes an AMR
        // header and 320 zero bytes into the first file there so there is audio to send.
        talk.performLongClick();
        File[] recording = new File(chat.getCacheDir(), "audio").listFiles();
        FileOutputStream mic = new FileOutputStream(recording[0]);
        mic.write("#!AMR\n".getBytes("US-ASCII"));
        mic.write(new byte[320]);
        mic.close();
        // Waits 1.2 s of real time so the recording lasts over one second, which the duration
        // check needs.
        SystemClock.sleep(1200);
        before = peer.count();
        long now = SystemClock.uptimeMillis();
        // Releasing the touch ends the recording and sends it; the ACTION_UP at 0,0 goes to the
        // button itself.
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(peer.awaitReceived(before, 3).audioContent.duration >= 1000);

        // a text row drawn in the view of the voice row above it no longer plays that voice
        EditText input = (EditText) chat.findViewById(R.id.input_message);
        input.setText("好的");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows are expected, in sending order: the picture, the voice and the new
                // text.
                return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 3;
            }
        });
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
        assertTrue(row.findViewById(R.id.tv_msg_my).hasOnClickListeners());
        // The voice row is passed back as convertView, so the adapter reuses that view for the
        // text row; the check below needs the voice click listener gone from it.
        row = rows.getAdapter().getView(rows.getHeaderViewsCount() + 2, row, rows);
        assertEquals("好的", ((TextView) row.findViewById(R.id.tv_msg_my)).getText().toString());
        assertFalse(row.findViewById(R.id.tv_msg_my).hasOnClickListeners());
    }

    @Test
    public void showsANoticeThreadWithoutTheInputBar() throws Exception {
        ImPeer peer = ImPeer.chatWithNewUser();
        ImPeer.home();
        // Fetches the user's first system message from the server so the thread can be opened by
        // its id with type 1.
        JSONObject notice = TestUser.post(ApiConfig.GET_SYSTEM_MESSAGE, "uid", AppConfig.UID, "token", AppConfig.Token)
                .getJSONObject("params").getJSONArray("sysmsg").getJSONObject(0);
        open(new Intent().putExtra("id", notice.getString("id")).putExtra("type", "1"));
        // A notice thread shows the system-message title and hides the bottom input bar.
        assertEquals("系统消息", ((TextView) chat.findViewById(R.id.btn_i_f)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.bottom).getVisibility());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1;
            }
        });
        // With the ellipsis removed, the summary must begin the row's text.
        assertTrue(rowText(0, R.id.tv_msg).startsWith(notice.getString("summary").replace("…", "")));

        // a chat message arriving while the thread is open leaves the thread as it is
        final int[] arrived = new int[1];
        // Counts added messages, so the wait below ends only once the peer's message has reached
        // this client.
        MessageListener listener = new MessageListener() {
            public void onAdded(List<Message> messages, DataType type) {
                arrived[0] += messages.size();
            }

            public void onRemoved(List<Message> messages) {
            }

            public void onChanged(List<Message> messages) {
            }
        };
        IMEngine.getIMService(MessageService.class).addMessageListener(listener);
        peer.say("你好");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return arrived[0] > 0;
            }
        });
        // Removed so the listener does not outlive the test.
        IMEngine.getIMService(MessageService.class).removeMessageListener(listener);
        // Still one row: the incoming chat message was not added to the open notice thread.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }
}
