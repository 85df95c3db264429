/*
 * Exercises the follow service for two fresh accounts, a and b. It covers following, listing,
 * reading the status and unfollowing while a listener records each change. It also covers how a
 * follower fetched from the server is listed among a's followers and becomes BOTHWAY_FOLLOW once
 * followed back, and how a zero count, a self-follow and a logged-out call fail. Each test starts
 * the session with a and b, acts as a unless it logs in as the other, and stops the session
 * afterwards. The static await returns a result's data, and failures are read from the result's
 * code after waiting on it.
 */
package com.alibaba.wukong.im.relation;

import static com.alibaba.wukong.im.IMSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.FollowListener;
import com.alibaba.wukong.im.FollowService;
import com.alibaba.wukong.im.IMSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.im.RelationServices;

@RunWith(RobolectricTestRunner.class)
public class FollowServiceImplTest {

    /**
     * Each new instance, one per test, takes the next two ids, so the first test uses 72001 and
     * 72002 and every test has its own pair of accounts.
     */
    private static final AtomicLong sIds = new AtomicLong(72000);

    private final long a = sIds.incrementAndGet();
    private final long b = sIds.incrementAndGet();
    private FollowService service;

    @Before
    public void setUp() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), a, b);
        service = IMSession.service(FollowService.class);
    }

    @After
    public void tearDown() {
        WKSession.stop();
    }

    private static List<Long> ids(List<Follow> follows) {
        List<Long> ids = new ArrayList<Long>();
        for (Follow follow : follows) {
            ids.add(follow.getOpenId());
        }
        return ids;
    }

    /**
     * Reads mStatus through a cast to FollowImpl, so a Follow of any other class would throw
     * ClassCastException.
     */
    private static Follow.FollowStatus status(Follow follow) {
        return ((FollowImpl) follow).mStatus;
    }

    @Test
    public void followsListsReadsTheStatusAndUnfollowsWithTheListenerTold() throws Exception {
        // Copy-on-write, since the listener may be called off the test thread while the asserts
        // read the list.
        final List<Follow> changed = new CopyOnWriteArrayList<Follow>();
        FollowListener listener = new FollowListener() {
            @Override
            public void onChanged(List<Follow> follows) {
                changed.addAll(follows);
            }
        };
        service.addFollowListener(listener);
        try {
            WKSession.Result<Follow> follow = new WKSession.Result<Follow>();
            service.follow(0, b, follow);
            assertEquals(Follow.FollowStatus.FOLLOWING, status(await(follow)));
            // changed is read right after await, so the test relies on the listener being called
            // before the follow result is delivered.
            assertEquals(b, changed.get(0).getOpenId());

            WKSession.Result<List<Follow>> followings = new WKSession.Result<List<Follow>>();
            service.listFollowings(0, 0, 10, followings);
            assertEquals(Collections.singletonList(b), ids(await(followings)));
            WKSession.Result<Follow> state = new WKSession.Result<Follow>();
            service.getStatus(0, b, state);
            assertEquals(Follow.FollowStatus.FOLLOWING, status(await(state)));

            WKSession.Result<Follow> unfollow = new WKSession.Result<Follow>();
            service.unfollow(0, b, unfollow);
            // Unfollowing returns STRANGE, and it is the second change the listener sees, which
            // makes the size exactly 2.
            assertEquals(Follow.FollowStatus.STRANGE, status(await(unfollow)));
            assertEquals(2, changed.size());
            WKSession.Result<List<Follow>> none = new WKSession.Result<List<Follow>>();
            service.listFollowings(0, 0, 10, none);
            assertTrue(await(none).isEmpty());
        } finally {
            // Removed in finally so that a failed assert does not leave the listener attached.
            service.removeFollowListener(listener);
        }
    }

    @Test
    public void aFollowerFetchedFromTheServerIsListedAsFollowerThenBothWays() throws Exception {
        WKSession.Result<Follow> byB = new WKSession.Result<Follow>();
        // b follows a, and a then logs back in, so the rest of the test sees b as a's follower.
        WKSession.login(b);
        service.follow(0, a, byB);
        await(byB);
        WKSession.login(a);

        WKSession.Result<List<Follow>> all = new WKSession.Result<List<Follow>>();
        service.fetchAllFollows(all);
        // The server fetch marks b as FOLLOWER. listFollows then holds b, while listFollowings,
        // the accounts a follows, stays empty.
        assertEquals(Follow.FollowStatus.FOLLOWER, status(await(all).get(0)));
        WKSession.Result<List<Follow>> followers = new WKSession.Result<List<Follow>>();
        service.listFollows(0, 0, 10, followers);
        assertEquals(Collections.singletonList(b), ids(await(followers)));
        WKSession.Result<List<Follow>> followings = new WKSession.Result<List<Follow>>();
        service.listFollowings(0, 0, 10, followings);
        assertTrue(await(followings).isEmpty());

        WKSession.Result<Follow> back = new WKSession.Result<Follow>();
        service.follow(0, b, back);
        // Following a follower back gives BOTHWAY_FOLLOW and puts b in a's followings.
        assertEquals(Follow.FollowStatus.BOTHWAY_FOLLOW, status(await(back)));
        WKSession.Result<List<Follow>> both = new WKSession.Result<List<Follow>>();
        service.listFollowings(0, 0, 10, both);
        assertEquals(Collections.singletonList(b), ids(await(both)));
    }

    @Test
    public void badCountSelfFollowAndLoggedOutFail() throws Exception {
        WKSession.Result<List<Follow>> count = new WKSession.Result<List<Follow>>();
        // The third argument is the count: 0 here yields 101002, whereas 10 succeeds in the other
        // tests.
        service.listFollowings(0, 0, 0, count);
        count.await();
        assertEquals("101002", count.code);
        WKSession.Result<Follow> self = new WKSession.Result<Follow>();
        service.follow(0, a, self);
        self.await();
        assertEquals(RelationServices.ERR_PARAM, self.code);

        // After logout, the fetch fails with 101004 through the callback.
        AuthService.getInstance().logout();
        WKSession.Result<List<Follow>> loggedOut = new WKSession.Result<List<Follow>>();
        service.fetchAllFollows(loggedOut);
        loggedOut.await();
        assertEquals("101004", loggedOut.code);
    }
}
