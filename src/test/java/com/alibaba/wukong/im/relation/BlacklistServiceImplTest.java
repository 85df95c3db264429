/*
 * Exercises the blacklist service for two fresh accounts, a and b. It covers adding, listing and
 * removing an entry while a listener records each change. It also covers how being blocked by b
 * shows up for a and becomes BOTH once a blocks back, and how bad arguments fail. Each test starts
 * the session with a and b, acts as a unless it logs in as the other, and stops the session in
 * tearDown. The static await returns a result's data, while failures are checked by waiting on the
 * result itself and reading its code.
 */
package com.alibaba.wukong.im.relation;

import static com.alibaba.wukong.im.IMSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.im.Blacklist;
import com.alibaba.wukong.im.BlacklistImpl;
import com.alibaba.wukong.im.BlacklistListener;
import com.alibaba.wukong.im.BlacklistService;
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
public class BlacklistServiceImplTest {

    /**
     * Shared by all instances. JUnit builds one instance per test, so each test takes the next two
     * ids: 73001 and 73002 for the first, 73003 and 73004 for the next, and no two tests share a
     * pair of accounts.
     */
    private static final AtomicLong sIds = new AtomicLong(73000);

    private final long a = sIds.incrementAndGet();
    private final long b = sIds.incrementAndGet();
    private BlacklistService service;

    @Before
    public void setUp() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), a, b);
        service = IMSession.service(BlacklistService.class);
    }

    @After
    public void tearDown() {
        WKSession.stop();
    }

    private static List<Long> ids(List<Blacklist> blacklists) {
        List<Long> ids = new ArrayList<Long>();
        for (Blacklist blacklist : blacklists) {
            ids.add(blacklist.getOpenId());
        }
        return ids;
    }

    /**
     * Reads the status field through a cast to BlacklistImpl, so a Blacklist of any other class
     * would throw ClassCastException.
     */
    private static Blacklist.BlacklistStatus status(Blacklist blacklist) {
        return ((BlacklistImpl) blacklist).status;
    }

    @Test
    public void addsListsAndRemovesWithTheListenerTold() throws Exception {
        // Copy-on-write, since the listener may be called off the test thread while the asserts
        // read the list.
        final List<Blacklist> changed = new CopyOnWriteArrayList<Blacklist>();
        BlacklistListener listener = new BlacklistListener() {
            @Override
            public void onChanged(List<Blacklist> blacklists) {
                changed.addAll(blacklists);
            }
        };
        service.addBlacklistListener(listener);
        try {
            WKSession.Result<Blacklist> add = new WKSession.Result<Blacklist>();
            service.addToBlacklist(b, add);
            assertEquals(Blacklist.BlacklistStatus.BLACKLISTING, status(await(add)));
            // changed is read straight after await, so the test relies on the listener being
            // called before the result is delivered.
            assertEquals(b, changed.get(0).getOpenId());
            WKSession.Result<List<Blacklist>> list = new WKSession.Result<List<Blacklist>>();
            service.listBlacklists(0, 10, list);
            assertEquals(Collections.singletonList(b), ids(await(list)));

            WKSession.Result<Blacklist> remove = new WKSession.Result<Blacklist>();
            service.removeFromBlacklist(b, remove);
            assertEquals(Blacklist.BlacklistStatus.NORMAL, status(await(remove)));
            // One change for the add and one for the remove makes exactly two entries.
            assertEquals(2, changed.size());
            WKSession.Result<List<Blacklist>> none = new WKSession.Result<List<Blacklist>>();
            service.listBlacklists(0, 10, none);
            assertTrue(await(none).isEmpty());
        } finally {
            // Removed in finally so that a failed assert does not leave the listener attached to
            // the service.
            service.removeBlacklistListener(listener);
        }
    }

    @Test
    public void beingBlockedIsFetchedButListedOnlyOnceBlockedBack() throws Exception {
        // b blocks a first, and logging back in as a makes the following calls show a's view of
        // that relation.
        WKSession.login(b);
        WKSession.Result<Blacklist> byB = new WKSession.Result<Blacklist>();
        service.addToBlacklist(a, byB);
        await(byB);
        WKSession.login(a);

        WKSession.Result<List<Blacklist>> all = new WKSession.Result<List<Blacklist>>();
        service.fetchAllBlacklists(all);
        // Being blocked by b comes back as BLACKLISTED from the full fetch and from getStatus, yet
        // listBlacklists holds only the accounts a blocked, so it stays empty.
        assertEquals(Blacklist.BlacklistStatus.BLACKLISTED, status(await(all).get(0)));
        WKSession.Result<Blacklist> state = new WKSession.Result<Blacklist>();
        service.getStatus(b, state);
        assertEquals(Blacklist.BlacklistStatus.BLACKLISTED, status(await(state)));
        WKSession.Result<List<Blacklist>> list = new WKSession.Result<List<Blacklist>>();
        service.listBlacklists(0, 10, list);
        assertTrue(await(list).isEmpty());

        WKSession.Result<Blacklist> back = new WKSession.Result<Blacklist>();
        service.addToBlacklist(b, back);
        // Blocking back on top of BLACKLISTED gives BOTH, and only then is b listed.
        assertEquals(Blacklist.BlacklistStatus.BOTH, status(await(back)));
        WKSession.Result<List<Blacklist>> both = new WKSession.Result<List<Blacklist>>();
        service.listBlacklists(0, 10, both);
        assertEquals(Collections.singletonList(b), ids(await(both)));
    }

    @Test
    public void badArgumentsAndSelfFail() throws Exception {
        // A zero open id and a zero count are both rejected with 101002, while blocking oneself
        // comes back with RelationServices.ERR_PARAM instead.
        WKSession.Result<Blacklist> zero = new WKSession.Result<Blacklist>();
        service.addToBlacklist(0, zero);
        zero.await();
        assertEquals("101002", zero.code);
        WKSession.Result<List<Blacklist>> count = new WKSession.Result<List<Blacklist>>();
        service.listBlacklists(0, 0, count);
        count.await();
        assertEquals("101002", count.code);
        WKSession.Result<Blacklist> self = new WKSession.Result<Blacklist>();
        service.addToBlacklist(a, self);
        self.await();
        assertEquals(RelationServices.ERR_PARAM, self.code);
    }
}
