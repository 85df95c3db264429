/*
 * Sends and receives messages between two accounts through the engine and the server. A
 * test-scoped listener collects every added message, and start logs both accounts in, registers
 * the listener and creates their single conversation. The tests cover texts going both ways with
 * history and read status, image, file, streamed audio and forwarding, and delete, recall, typing
 * and device-status notifications. Asynchronous effects are checked by polling with
 * WKSession.await, and tearDown removes the listener before stopping the session.
 */
package com.alibaba.wukong.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.idl.typing.models.TypingModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.DeviceStatus;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.im.IMStatus;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.StatusNotifyListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.im.ImServices;
import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class MessageImplTest {

    /**
     * A copy-on-write list lets the test read while the listener appends, without a
     * ConcurrentModificationException.
     */
    private final List<Message> received = new CopyOnWriteArrayList<Message>();
    /**
     * Only onAdded records messages; removals and changes are ignored.
     */
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onAdded(List<Message> messages, DataType type) {
            received.addAll(messages);
        }

        @Override
        public void onRemoved(List<Message> messages) {
        }

        @Override
        public void onChanged(List<Message> messages) {
        }
    };

    @After
    public void tearDown() {
        IMSession.service(MessageService.class).removeMessageListener(listener);
        WKSession.stop();
    }

    /**
     * The peer logs in first so the server knows it. The listener is registered before the single
     * conversation is created.
     */
    private Conversation start(long me, long peer) throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), me, peer);
        IMSession.service(MessageService.class).addMessageListener(listener);
        WKSession.Result<Conversation> created = IMSession.result();
        IMSession.service(ConversationService.class).createConversation(created, "peer", "icon", null, 1, peer);
        return created.await();
    }

    private static Message send(Message message, Conversation conversation) throws Exception {
        WKSession.Result<Message> sent = IMSession.result();
        message.sendTo(conversation, sent);
        sent.await();
        // A failed send fails here with its code as the message.
        assertNull(sent.reason, sent.code);
        return sent.data;
    }

    private static String text(Message message) {
        // The cast only works for text messages; every caller here passes one.
        return ((MessageContent.TextContent) message.messageContent()).text();
    }

    @Test
    public void aTextGoesBothWaysIsListedReadAndSeenRead() throws Exception {
        Conversation conversation = start(7501, 7502);
        Message hello = send(IMSession.text("hello"), conversation);
        assertEquals(Message.MessageStatus.SENT, hello.status());
        assertEquals("hello", MessagingServices.text(hello.messageId()));

        // The server sends the reply as 7502 and returns its message id. The test then polls until
        // the last received message has that id.
        final long reply = MessagingServices.sendText(StandIns.im(), 7502, conversation.conversationId(), "reply");
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.get(received.size() - 1).messageId() == reply;
            }
        }));
        Message in = received.get(received.size() - 1);
        assertEquals(7502, in.senderId());
        assertEquals("reply", text(in));

        WKSession.Result<List<Message>> history = IMSession.result();
        conversation.listPreviousMessages(null, 20, history);
        List<String> texts = new ArrayList<String>();
        for (Message message : history.await()) {
            texts.add(text(message));
        }
        // The history holds the sent text and the reply, oldest first.
        assertEquals("[hello, reply]", texts.toString());

        in.read();
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reading the reply must be reported to the server under account "7501".
                return ImServices.readMessages("7501").contains(reply);
            }
        }));
        // 7502 marks hello as read on the server, so hello's receiver list must show 7502 as READ.
        MessagingServices.call(7502, "IDLMessageStatus/updateToRead", Arrays.asList(hello.messageId()));
        WKSession.Result<List<MessageReceiver>> receivers = IMSession.result();
        hello.messageReceivers(receivers);
        MessageReceiver peer = receivers.await().get(0);
        assertEquals(7502, peer.user().openId());
        assertEquals(Message.ReadStatus.READ, peer.readStatus());
    }

    @Test
    public void anImageAFileAnAudioStreamAndAForwardAreSent() throws Exception {
        Conversation conversation = start(7601, 7602);
        File picture = file("p.png", 64);
        Message image = send(IMSession.service(MessageBuilder.class).buildImageMessage(picture.getPath()), conversation);
        String url = ((MessageContent.ImageContent) image.messageContent()).url();
        // After upload, the content holds an http URL instead of the local path; the URL is the
        // failure message.
        assertTrue(url, url.startsWith("http"));
        File doc = file("d.txt", 10);
        Message fileMessage = send(IMSession.service(MessageBuilder.class)
                .buildFileMessage(doc.getPath(), doc.length(), "d.txt", "txt"), conversation);
        assertTrue(((MessageContent.FileContent) fileMessage.messageContent()).url().startsWith("http"));

        File voice = file("v.amr", 32);
        Message audio = IMSession.service(MessageBuilder.class).buildAudioMessage(voice.getPath(), true);
        WKSession.Result<Message> streamed = IMSession.result();
        // The audio message is sent before recording finishes; its result arrives only after
        // finish below.
        audio.sendTo(conversation, streamed);
        // the recording ends once its stream is being uploaded
        final Object controller = audio.getAudioStreamController();
        // Reads the private field ctl by reflection, because finish is called only once the stream
        // upload has begun.
        final Field upload = AudioStreamControllerImpl.class.getDeclaredField("ctl");
        upload.setAccessible(true);
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return upload.get(controller) != null;
            }
        }));
        // The duration given to finish, 1500, must appear in the sent audio content.
        audio.getAudioStreamController().finish(1500L, Arrays.asList(1, 2, 3));
        streamed.await();
        assertNull(streamed.code);
        assertEquals(1500L, ((MessageContent.AudioContent) streamed.data.messageContent()).duration());

        WKSession.Result<Conversation> group = IMSession.result();
        IMSession.service(ConversationService.class).createConversation(group, "g", "icon", null, 2, 7602L);
        Message hello = send(IMSession.text("hello"), conversation);
        // Sending an already sent message to the group forwards it, and the server stores the same
        // text under the new message id.
        Message forwarded = send(hello, group.await());
        assertEquals(group.data.conversationId(), forwarded.conversation().conversationId());
        assertEquals("hello", MessagingServices.text(forwarded.messageId()));
    }

    @Test
    public void deleteRecallTypingAndDeviceStatus() throws Exception {
        Conversation conversation = start(7701, 7702);
        Message first = send(IMSession.text("first"), conversation);
        Message second = send(IMSession.text("second"), conversation);
        WKSession.Result<Void> deleted = IMSession.result();
        first.delete(deleted);
        deleted.await();
        assertNull(deleted.code);
        WKSession.Result<Void> recalled = IMSession.result();
        second.recallMessage(recalled);
        recalled.await();
        assertNull(recalled.code);
        assertTrue(MessagingServices.recalled(second.messageId()));
        // After the recall, the server marks the message recalled and the local recallStatus is 1.
        assertEquals(1, second.recallStatus());

        final List<String> events = new CopyOnWriteArrayList<String>();
        // Typing events are recorded as "conversation id, command, type".
        IMSession.service(ConversationService.class).addConversationChangeListener(new ConversationChangeListener() {
            @Override
            public void onTypingEvent(Conversation c, Conversation.TypingCommand command, Conversation.TypingType type) {
                events.add(c.conversationId() + " " + command + " " + type);
            }
        });
        // Registered engine-wide; only device status is recorded, keeping the device type of the
        // first entry.
        IMEngine.registerListener(new StatusNotifyListener() {
            @Override
            public void onStatusChanged(IMStatus status) {
            }

            @Override
            public void onDeviceStatusReceived(List<DeviceStatus> statusList) {
                events.add("device " + statusList.get(0).deviceType());
            }
        });
        TypingModel typing = new TypingModel();
        typing.conversationId = conversation.conversationId();
        // The server sends the enums' wire values as 7702, and the listener must map them back to
        // TYPING and TEXT.
        typing.command = Conversation.TypingCommand.TYPING.typeValue();
        typing.type = Conversation.TypingType.TEXT.typeValue();
        MessagingServices.call(7702, "Typing/send", typing);
        DevStatusModel device = new DevStatusModel();
        device.deviceType = 2;
        device.type = -1;
        device.status = 1;
        device.time = 5L;
        // The device status is pushed to account "7701" under "devSts", and the push must return a
        // result.
        assertNotNull(StandIns.im().push("7701", "devSts", device));
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both events; contains is then used because the two may arrive in
                // either order.
                return events.size() == 2;
            }
        }));
        assertTrue(events.contains(conversation.conversationId() + " TYPING TEXT"));
        assertTrue(events.contains("device 2"));
    }

    private static File file(String name, int size) throws Exception {
        // The file goes in the app cache directory, holds size zero bytes, and is closed before
        // its path is used.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
