package com.alibaba.wukong.demo.imkit.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.demo.MainActivity;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.chat.viewholder.ImageReceiveViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.TextReceiveViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.TextSendViewHolder;
import com.alibaba.wukong.demo.user.UserProfileActivity;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.PhotoContentModel;
import com.alibaba.wukong.idl.im.models.SendMessageModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.StandIns;
import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final long ME = 8801;
    private static final long PEER = 8802;

    @After
    public void tearDown() {
        WKSession.stop();
    }

    @Test
    public void theSessionListOpensAChatShowingSentAndReceivedTextAndAReceivedImage() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), ME, PEER);
        WKSession.Result<Conversation> created = IMSession.result();
        IMSession.service(ConversationService.class).createConversation(created, "peer", "icon", null, 1, PEER);
        String cid = created.await().conversationId();
        // Both peer messages exist before MainActivity is built, so the single session row already
        // covers them.
        MessagingServices.sendText(StandIns.im(), PEER, cid, "hi from peer");
        sendPicture(cid);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView sessions = (ListView) main.findViewById(R.id.session_list);
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sessions.getAdapter().getCount() == 1;
            }
        });
        shadowOf(sessions).performItemClick(0);
        // The item click starts ChatActivity at once; it is built by hand from the recorded
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello");
        chat.findViewById(R.id.btn_send).performClick();
        final ListView rows = (ListView) chat.findViewById(R.id.chat_list);
        WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The three rows are the peer's text, the peer's image and the user's own "hello",
                // in sending order.
                return rows.getAdapter().getCount() == 3;
            }
        });
        assertEquals(3, rows.getAdapter().getCount());

        // getView with a null convert view inflates a fresh row whose view holder is kept in its
        // tag.
        TextReceiveViewHolder text = (TextReceiveViewHolder) rows.getAdapter().getView(0, null, rows).getTag();
        assertEquals("hi from peer", text.chatting_content_tv.getText().toString());
        final ImageReceiveViewHolder image = (ImageReceiveViewHolder) rows.getAdapter().getView(1, null, rows).getTag();
        TextSendViewHolder sent = (TextSendViewHolder) rows.getAdapter().getView(2, null, rows).getTag();
        assertEquals("hello", sent.chatting_content_tv.getText().toString());
        assertEquals(PEER, image.chatting_avatar.getTag());
        // The image is loaded asynchronously, so the wait ends once the view holds a
        // BitmapDrawable.
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.chatting_content_iv.getDrawable() instanceof BitmapDrawable;
            }
        }));
        // Width 6 is that of the 6 by 4 bitmap sent in sendPicture, showing that the uploaded
        // picture itself is displayed.
        assertEquals(6, ((BitmapDrawable) image.chatting_content_iv.getDrawable()).getBitmap().getWidth());

        // the sender's avatar opens the sender's profile
        image.chatting_avatar.performClick();
        // The avatar click's start is read from the application's shadow rather than the
        // ChatActivity's.
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(PEER, profile.getLongExtra("user_open_id", 0));
    }

    /** The peer uploads a picture to the media stand-in and sends it as an image message. */
    private static void sendPicture(String cid) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; the compressed bytes are what gets
        // uploaded.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base = "http://127.0.0.1:" + StandIns.media().port();
        // The whole file goes up as fragment 0 of upload chat1, so the commit declares frags=1.
        post(base + "/upload/frag?upid=chat1&idx=0", png.toByteArray());
        String answer = post(base + "/upload/commit?upid=chat1&frags=1&name=p.png&mediaid=true", new byte[0]);

        SendMessageModel model = new SendMessageModel();
        model.conversationId = cid;
        model.type = 0;
        model.creatorType = 0;
        model.content = new ContentModel();
        model.content.contentType = 2;
        model.content.photoContent = new PhotoContentModel();
        // The commit answer is up-uri= followed by the URL-encoded media id; stripping the prefix
        // and decoding gives the id.
        model.content.photoContent.mediaId = URLDecoder.decode(answer.substring("up-uri=".length()), "UTF-8");
        // picSize is the PNG's byte count, not its pixel count.
        model.content.photoContent.picSize = (long) png.size();
        MessagingServices.call(PEER, "IDLSend/send", model);
    }

    private static String post(String url, byte[] body) throws Exception {
        // getInputStream throws for an error status, so a refused upload or commit fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = connection.getInputStream();
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token.
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return answer;
    }
}
