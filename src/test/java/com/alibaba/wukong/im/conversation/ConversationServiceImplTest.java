/*
 * Exercises the conversation service against the server reached through MessagingServices. It
 * covers creating and listing conversations, updating title, icon, tag, notification, top and
 * extension, adding and removing members and changing the owner, quitting, disbanding, hiding and
 * clearing, unread counts, refused arguments, and cache merging while the executor is held. Each
 * test logs in its own openIds, so server state left by other tests does not collide. create and
 * listed wrap the callback calls by awaiting a WKSession.Result, and done also fails on any error
 * code.
 */
package com.alibaba.wukong.im.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.im.context.IMModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.wukong.idl.im.models.ConversationModel;
import com.alibaba.wukong.idl.im.models.CreateConversationModel;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.Member;
import com.alibaba.wukong.im.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.List;

import standin.im.MessagingServices;

@RunWith(RobolectricTestRunner.class)
public class ConversationServiceImplTest {

    @After
    public void tearDown() {
        WKSession.stop();
    }

    /**
     * The ids become members besides the logged-in user, and each conversation starts with a
     * "created" text message.
     */
    private static Conversation create(int type, String title, Long... ids) throws Exception {
        WKSession.Result<Conversation> created = IMSession.result();
        IMSession.service(ConversationService.class).createConversation(created, title, "icon",
                IMSession.text("created"), type, ids);
        return created.await();
    }

    private static List<String> listed() throws Exception {
        WKSession.Result<List<Conversation>> list = IMSession.result();
        // A page of 20 covers every test here, since none creates more than four conversations.
        IMSession.service(ConversationService.class).listConversations(list, 20);
        List<String> cids = new ArrayList<String>();
        for (Conversation conversation : list.await()) {
            cids.add(conversation.conversationId());
        }
        return cids;
    }

    @Test
    public void createsSingleAndGroupConversationsAndListsThem() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 7101);
        Conversation single = create(1, "peer", 7102L);
        // A single conversation's id joins the two openIds with a colon: 7101 and 7102 give
        // "7101:7102".
        assertEquals("7101:7102", single.conversationId());
        // a single conversation is titled with the peer's id, as the app reads it
        assertEquals("7102", single.title());
        Conversation group = create(2, "group", 7102L, 7103L);
        assertEquals(2, group.type());
        // The creator counts as a member, so two ids give 3. The server lists the creator first,
        // then the ids in the order given.
        assertEquals(3, group.totalMembers());
        assertEquals(MessagingServices.members(group.conversationId()).toString(), "[7101, 7102, 7103]");

        List<String> cids = listed();
        assertTrue(cids.contains(single.conversationId()));
        assertTrue(cids.contains(group.conversationId()));
    }

    /**
     * Unlike IMSession.await, this does not check result.done. It passes the code as the assertion
     * message, so a failure shows which code came back.
     */
    private static <T> T done(WKSession.Result<T> result) throws Exception {
        T data = result.await();
        assertNull(result.code, result.code);
        return data;
    }

    @Test
    public void updatesTitleIconTagExtensionNotificationAndTop() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 7201);
        final List<String> changes = new ArrayList<String>();
        // Only onTitleChanged is overridden, so only title events are recorded, each as "title"
        // plus the new title.
        IMSession.service(ConversationService.class).addConversationChangeListener(new ConversationChangeListener() {
            @Override
            public void onTitleChanged(List<Conversation> conversations) {
                changes.add("title " + conversations.get(0).title());
            }
        });
        Conversation group = create(2, "group", 7202L, 7203L);

        WKSession.Result<Void> title = IMSession.result();
        group.updateTitle("renamed", IMSession.text("renamed"), title);
        done(title);
        assertEquals("renamed", group.title());
        // A single entry shows the rename fired exactly one title event.
        assertEquals("[title renamed]", changes.toString());
        WKSession.Result<Void> icon = IMSession.result();
        group.updateIcon("http://icon/2", IMSession.text("icon"), icon);
        done(icon);
        assertEquals("http://icon/2", group.icon());
        WKSession.Result<Void> tag = IMSession.result();
        group.updateTag(9L, tag);
        done(tag);
        assertEquals(9L, group.tag());
        WKSession.Result<Void> notification = IMSession.result();
        group.updateNotification(false, notification);
        done(notification);
        assertFalse(group.isNotificationEnabled());
        WKSession.Result<Long> top = IMSession.result();
        group.stayOnTop(true, top);
        // stayOnTop delivers a positive top value, and the conversation must then report that same
        // value.
        assertTrue(done(top) > 0);
        assertEquals((long) top.data, group.getTop());
        final Conversation conv = group;
        // updateExtension takes no callback, so the next step polls until the value is readable.
        conv.updateExtension("k", "v");
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "v".equals(conv.extension("k"));
            }
        }));
        // the other member reads the new state from the server
        ConversationModel seen = (ConversationModel) MessagingServices.call(7202, "IDLConversation/getByIdUnlimited",
                group.conversationId());
        assertEquals("renamed", seen.baseConversation.title);
        assertEquals("v", seen.baseConversation.extension.get("k"));
    }

    @Test
    public void membersAreAddedRemovedListedAndTheOwnerChanges() throws Exception {
        // 7302 and 7304 log in first so the server knows them; 7303 is only ever a member id.
        IMSession.start(RuntimeEnvironment.getApplication(), 7301, 7302, 7304);
        Conversation group = create(2, "group", 7302L, 7303L);
        String cid = group.conversationId();
        ConversationService service = IMSession.service(ConversationService.class);

        WKSession.Result<List<Long>> added = IMSession.result();
        // 7302 is already a member, so only 7304 is reported as added.
        service.addMembers(added, cid, IMSession.text("welcome"), 7304L, 7302L);
        assertEquals("[7304]", done(added).toString());
        WKSession.Result<List<Long>> removed = IMSession.result();
        service.removeMembers(removed, cid, IMSession.text("bye"), 7303L);
        assertEquals("[7303]", done(removed).toString());
        // The group started at 3 members (7301, 7302, 7303), gained 7304 and lost 7303, so it is 3
        // again.
        assertEquals(3, group.totalMembers());

        WKSession.Result<List<Member>> members = IMSession.result();
        group.getMembers(members);
        List<Long> ids = new ArrayList<Long>();
        for (Member member : done(members)) {
            ids.add(member.user().openId());
        }
        // The member list keeps the server's order, with the creator 7301 first.
        assertEquals("[7301, 7302, 7304]", ids.toString());

        WKSession.Result<Void> owner = IMSession.result();
        group.updateOwner(7302L, IMSession.text("owner"), owner);
        done(owner);
        assertEquals(7302L, group.getOwnerId());
        // After the change, the server lists the new owner first.
        assertEquals(7302L, (long) MessagingServices.members(cid).get(0));
    }

    @Test
    public void quitDisbandHideAndClearAndASendToAQuittedConversationIsRefused() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 7401);
        // One conversation per operation, so each can be checked independently in the final
        // listing.
        Conversation quitted = create(2, "quit", 7402L, 7403L);
        Conversation disbanded = create(2, "disband", 7402L);
        Conversation hidden = create(1, "hide", 7402L);
        Conversation cleared = create(2, "clear", 7403L);

        WKSession.Result<Void> quit = IMSession.result();
        quitted.quit(IMSession.text("quit"), quit);
        done(quit);
        // After quitting, 7401 is gone from the server's member list, and only the other two
        // remain.
        assertEquals("[7402, 7403]", MessagingServices.members(quitted.conversationId()).toString());
        assertEquals(Conversation.ConversationStatus.QUIT, quitted.status());
        WKSession.Result<Message> refused = IMSession.result();
        IMSession.text("after quit").sendTo(quitted, refused);
        refused.await();
        // The send fails with code "101002", the same code the argument checks below produce.
        assertEquals("101002", refused.code);

        WKSession.Result<Void> disband = IMSession.result();
        disbanded.disband(disband);
        done(disband);
        // remove takes no callback; its effect shows only in the listing at the end.
        hidden.remove();
        WKSession.Result<Void> clear = IMSession.result();
        cleared.clear(clear);
        done(clear);
        // Clearing empties the latest message and the history but leaves the conversation listed.
        assertNull(cleared.latestMessage());
        WKSession.Result<List<Message>> history = IMSession.result();
        cleared.listPreviousMessages(null, 20, history);
        assertTrue(done(history).isEmpty());

        List<String> cids = listed();
        assertFalse(cids.contains(quitted.conversationId()));
        assertFalse(cids.contains(disbanded.conversationId()));
        assertFalse(cids.contains(hidden.conversationId()));
        assertTrue(cids.contains(cleared.conversationId()));
    }

    @Test
    public void anUnknownConversationIsFetchedCountedUnreadAndBadArgumentsAndStrangersAreRefused() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 7901, 7902);
        ConversationService service = IMSession.service(ConversationService.class);
        // The group is created by calling the server directly as 7902 with 7901 as a member, so
        // this client has never seen it before fetching it.
        CreateConversationModel model = new CreateConversationModel();
        model.openIds = Arrays.asList(7901L);
        model.type = 2;
        model.title = "peer's";
        String cid = (String) MessagingServices.call(7902, "IDLConversation/create", model, null);
        final WKSession.Result<Conversation> fetched = IMSession.result();
        service.getConversation(fetched, cid);
        // getConversation has to fetch it from the server, and the title is the one 7902 set.
        assertEquals("peer's", done(fetched).title());
        // the unread total counts it, until all are reset
        fetched.data.addUnreadCount(2);
        // The unread total is polled until it reaches 2, because addUnreadCount is not confirmed
        // through a callback.
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                WKSession.Result<Integer> total = IMSession.result();
                IMSession.service(ConversationService.class).getTotalUnreadCount(total, true);
                return total.await() == 2;
            }
        }));
        // Resetting takes no callback, so the fetched conversation is polled until its count
        // reaches 0.
        service.resetAllUnreadCount();
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fetched.data.unreadMessageCount() == 0;
            }
        }));

        WKSession.Result<Conversation> noMembers = IMSession.result();
        // Creating a group with no member ids is refused with code "101002".
        service.createConversation(noMembers, "t", "i", null, 2);
        noMembers.await();
        assertEquals("101002", noMembers.code);
        WKSession.Result<List<Conversation>> noCount = IMSession.result();
        // A list count of 0 is refused with the same code.
        service.listConversations(noCount, 0);
        noCount.await();
        assertEquals("101002", noCount.code);
        WKSession.Result<Conversation> unknown = IMSession.result();
        // An id the server does not know returns ERR_NO_CONVERSATION.
        service.getConversation(unknown, "g0");
        unknown.await();
        assertEquals(MessagingServices.ERR_NO_CONVERSATION, unknown.code);
        // only the owner removes members
        WKSession.Result<List<Long>> removed = IMSession.result();
        // 7902 created this conversation, so 7901 is not the owner and the removal returns
        // ERR_NOT_OWNER.
        service.removeMembers(removed, cid, null, 7902L);
        removed.await();
        assertEquals(MessagingServices.ERR_NOT_OWNER, removed.code);
    }

    @Test
    public void aListedConversationIsStoredBeforeTheNextUpdate() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 7501);
        // Swaps in an executor that only queues tasks. Any work the cache hands to the executor
        // therefore stays pending while the assertion runs.
        Executor running = WKManager.getExecutor();
        final List<Runnable> held = new ArrayList<Runnable>();
        WKManager.setExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        try {
            ConversationImpl listed = new ConversationImpl();
            listed.mCid = "7501:7502";
            ConversationCache cache = IMModule.getInstance().getConversationCache();
            // After bulkMergeAndGet, increaseUnreadCount must find the conversation at once, so
            // merging must store it without waiting for queued tasks.
            cache.bulkMergeAndGet(Arrays.asList(listed), 3, 1);
            assertTrue(cache.increaseUnreadCount(listed.mCid, 1));
        } finally {
            // The original executor is restored before the held tasks run, and finally ensures
            // that happens even when the assertion fails.
            WKManager.setExecutor(running);
            for (Runnable task : held) {
                task.run();
            }
        }
    }
}
