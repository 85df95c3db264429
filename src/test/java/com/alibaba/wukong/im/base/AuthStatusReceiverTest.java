/*
 * Checks that a logout and a server kickout each close the account's database and remove its
 * conversations from the in-memory cache. Each round first creates a group, so the cache and
 * database are known to be populated. It then triggers the sign-out and waits until the dropped
 * condition holds. Account 8402 only supplies a member id, and 8401 logs in again between the two
 * rounds.
 */
package com.alibaba.wukong.im.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.im.context.IMContext;
import com.alibaba.wukong.im.context.IMModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AuthStatusReceiverTest {

    @After
    public void tearDown() {
        WKSession.stop();
    }

    @Test
    public void logoutAndKickoutDropTheAccountsDatabaseAndCachedConversations() throws Exception {
        // 8402 logs in once first, so the server knows it when it is used as a member.
        IMSession.start(RuntimeEnvironment.getApplication(), 8401, 8402);
        final String cid = create();
        AuthService.getInstance().logout();
        assertFalse(AuthService.getInstance().isLogin());
        // WKSession.await must report true for dropped(cid): the database is gone and the
        // conversation is no longer cached.
        assertTrue(WKSession.await(dropped(cid)));

        WKSession.login(8401);
        final String again = create();
        // The kickout goes through the server for the account id as text and must succeed before
        // the drop is awaited.
        assertTrue(StandIns.im().kickout("8401", null, "test"));
        assertTrue(WKSession.await(dropped(again)));
        assertFalse(AuthService.getInstance().isLogin());
    }

    /**
     * Creates a group with 8402 and asserts that it is cached in memory and that the database is
     * open. This gives each drop check a populated starting state.
     */
    private static String create() throws Exception {
        WKSession.Result<Conversation> created = IMSession.result();
        IMSession.service(ConversationService.class).createConversation(created, "t", "i", null, 2, 8402L);
        String cid = created.await().conversationId();
        assertNotNull(IMModule.getInstance().getConversationCache().queryByCidInMemory(cid));
        assertNotNull(IMContext.getInstance().getDatabase());
        return cid;
    }

    private static Callable<Boolean> dropped(final String cid) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts must hold; a closed database with the conversation still cached, or
                // the reverse, counts as not dropped.
                return IMContext.getInstance().getDatabase() == null
                        && IMModule.getInstance().getConversationCache().queryByCidInMemory(cid) == null;
            }
        };
    }
}
