/*
 * Checks that server pushes reach the listeners of account 7801 in order. A group that peer 7802
 * creates with 7801 as a member arrives through the conversation listener together with its first
 * message. A title change and a message recall then arrive as updates, and removing 7801 leaves
 * the conversation in the KICKOUT state. The listeners copy each callback's list into
 * copy-on-write lists, and WKSession.await polls a condition so the test can wait for pushes that
 * arrive asynchronously.
 */
package com.alibaba.wukong.im.push.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class PushHandlersTest {

    @After
    public void tearDown() {
        // Stops the session after each test so the next test starts again from IMSession.start.
        WKSession.stop();
    }

    @Test
    public void aPeersGroupArrivesWithItsMessageThenItsRenameRecallAndKickFollow() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 7801, 7802);
        // Copy-on-write lists let the callbacks add entries while the polling condition reads
        // them, since the two may run on different threads.
        final List<Conversation> added = new CopyOnWriteArrayList<Conversation>();
        IMSession.service(ConversationService.class).addConversationListener(new ConversationListener() {
            @Override
            public void onAdded(List<Conversation> conversations) {
                added.addAll(conversations);
            }

            @Override
            public void onRemoved(List<Conversation> conversations) {
            }
        });
        final List<Message> messages = new CopyOnWriteArrayList<Message>();
        final List<Message> changed = new CopyOnWriteArrayList<Message>();
        IMSession.service(MessageService.class).addMessageListener(new MessageListener() {
            @Override
            public void onAdded(List<Message> list, DataType type) {
                messages.addAll(list);
            }

            @Override
            public void onRemoved(List<Message> list) {
            }

            @Override
            public void onChanged(List<Message> list) {
                changed.addAll(list);
            }
        });

        // the peer's group is unknown here until its first message is pushed ("msg")
        CreateConversationModel model = new CreateConversationModel();
        model.openIds = Arrays.asList(7801L);
        model.type = 2;
        model.title = "peer's";
        // The id returned by the create call is the one the pushed conversation must carry, as
        // checked below.
        final String cid = (String) MessagingServices.call(7802, "IDLConversation/create", model, null);
        MessagingServices.sendText(StandIns.im(), 7802, cid, "hi");
        // assertTrue fails the test if await gives up before both a conversation and a message
        // have been delivered.
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !added.isEmpty() && !messages.isEmpty();
            }
        }));
        // The later waits poll this same instance, so they pass only if the pushes update it in
        // place rather than hand out a new object.
        final Conversation conversation = added.get(0);
        assertEquals(cid, conversation.conversationId());
        assertEquals("peer's", conversation.title());

        // "convex" renames it, "msgInfo" recalls the message
        MessagingServices.call(7802, "IDLConversation/updateTitle", cid, "renamed", null);
        MessagingServices.call(7802, "IDLMessage/recallMessage", messages.get(0).messageId());
        // The title and the recall are awaited in one condition because the two pushes may arrive
        // in either order.
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "renamed".equals(conversation.title()) && !changed.isEmpty()
                        && changed.get(0).recallStatus() == 1;
            }
        }));
        // The changed message must be the one sent above, not some other message.
        assertEquals(messages.get(0).messageId(), changed.get(0).messageId());

        // "convex" with isKicked after the owner removes this member
        MessagingServices.call(7802, "IDLConversation/removeMembers", cid, Arrays.asList(7801L), false, null);
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return conversation.status() == Conversation.ConversationStatus.KICKOUT;
            }
        }));
    }
}
