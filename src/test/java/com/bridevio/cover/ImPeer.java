package com.bridevio.cover;

import static com.bridevio.cover.TestUser.until;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.idl.im.models.ContentModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.idl.im.models.MessageModel;
import com.bridevio.cover.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;
import standin.im.MessagingServices;

/**
 * A second app user who chats with the signed-in user from the IM stand-in (it has no client of
 * its own), and the signed-in user's home screen, which logs the user into the IM.
 */
public final class ImPeer {
    public final long uid;
    public final String cid;

    private ImPeer(long uid, String cid) {
        this.uid = uid;
        this.cid = cid;
    }

    /** Registers the peer, then the user (AppConfig holds the user afterwards); the peer opens a chat with the user. */
    public static ImPeer chatWithNewUser() throws Exception {
        TestUser.register();
        long peer = Long.parseLong(AppConfig.UID);
        TestUser.register();
        CreateConversationModel model = new CreateConversationModel();
        model.type = 1;
        model.title = String.valueOf(peer);
        model.openIds = Arrays.asList(Long.parseLong(AppConfig.UID));
        return new ImPeer(peer, (String) MessagingServices.call(peer, "IDLConversation/create", model, null));
    }

    public long say(String text) throws Exception {
        return MessagingServices.sendText(StandIns.im(), uid, cid, text);
    }

    /** The newest message of the chat as the peer receives it, or null. */
    @SuppressWarnings("unchecked")
    public ContentModel lastReceived() throws Exception {
        List<MessageModel> list = (List<MessageModel>) MessagingServices.call(uid, "IDLMessage/listMessages", cid,
                false, null, 1);
        return list.isEmpty() ? null : list.get(0).baseMessage.content;
    }

    /** How many messages the chat holds. */
    public int count() {
        return MessagingServices.messageIds(cid).size();
    }

    /**
     * Waits until the chat holds more than the given number of messages, the newest of the content
     * type (1 text, 2 image, 3 audio), and gives that one as the peer receives it.
     */
    public ContentModel awaitReceived(final int before, final int contentType) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return count() > before && lastReceived().contentType == contentType;
            }
        });
        return lastReceived();
    }

    /**
     * The home screen, once it has logged the user into the IM. The connection is started again
     * first if another test closed it (the app's process would start it anew).
     */
    public static MainActivity home() throws Exception {
        WKSession.start(RuntimeEnvironment.getApplication());
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return AuthService.getInstance().isLogin();
            }
        });
        return home;
    }

    public static void signOut() {
        if (AuthService.getInstance().isLogin()) {
            AuthService.getInstance().logout();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
