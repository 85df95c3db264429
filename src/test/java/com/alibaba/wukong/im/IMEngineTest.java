/*
 * Starts the IM engine with account 8001 logged in and checks that each listed service class
 * resolves through IMEngine.getIMService. It then creates a group with member 8003, logs in as
 * 8002, and expects an empty conversation list with 8002 as the current openId. This shows that
 * switching accounts leaves none of the previous account's conversations visible.
 */
package com.alibaba.wukong.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.analytics.AnalyticsService;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.settings.CloudSettingService;
import com.alibaba.wukong.sync.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMEngineTest {

    @After
    public void tearDown() {
        WKSession.stop();
    }

    @Test
    public void launchRegistersEveryServiceAndAnAccountSwitchDropsTheOldAccountsConversations() throws Exception {
        // No other accounts are passed, so only 8001 logs in; 8003 appears later only as a member
        // id.
        IMSession.start(RuntimeEnvironment.getApplication(), 8001);
        Class<?>[] services = {AuthService.class, DBManager.class, ConversationService.class, MessageBuilder.class,
                MessageService.class, UserService.class, CloudSettingService.class, SyncService.class,
                FollowService.class, BlacklistService.class, AnalyticsService.class};
        for (Class<?> service : services) {
            // The class name is the failure message, so a missing service is named in the failure.
            assertNotNull(service.getName(), IMEngine.getIMService(service));
        }
        WKSession.Result<Conversation> created = IMSession.result();
        // Creates a type 2 conversation with no first message and the single member 8003. await
        // runs the main looper until the callback delivers the result.
        IMSession.service(ConversationService.class).createConversation(created, "t", "i", null, 2, 8003L);
        assertNotNull(created.await());

        // Logs in a second account without stopping the session, which is the account switch under
        // test.
        WKSession.login(8002);
        WKSession.Result<List<Conversation>> listed = IMSession.result();
        IMSession.service(ConversationService.class).listConversations(listed, 20);
        // The group belonged to 8001, so the list seen by 8002 must be empty.
        assertTrue(listed.await().isEmpty());
        assertEquals(8002, AuthService.getInstance().getOpenId());
    }
}
