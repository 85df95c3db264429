/*
 * Exercises the user service with account b named "Bob" in setUp and account a logged in. A user
 * or a list is read from the server once and then comes from the in-memory cache, or after a new
 * login from a's database; server calls are counted through RelationServices.calls. The tests also
 * update a's own nickname and avatar, and set a remark on b that is reported to the listener and
 * fetched back. Bad arguments, an unknown user and a logged-out call fail with their codes. Each
 * test stops the session in tearDown.
 */
package com.alibaba.wukong.im.user;

import static com.alibaba.wukong.im.IMSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.im.IMSession;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserListener;
import com.alibaba.wukong.im.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandIns;
import standin.im.RelationServices;

@RunWith(RobolectricTestRunner.class)
public class UserServiceImplTest {

    /**
     * One instance per test, so each test takes two new ids, e.g. 71001 and 71002 for the first.
     */
    private static final AtomicLong sIds = new AtomicLong(71000);

    private final long a = sIds.incrementAndGet();
    private final long b = sIds.incrementAndGet();
    private UserService service;

    @Before
    public void setUp() throws Exception {
        // b names itself, then a is the one logged in
        IMSession.start(RuntimeEnvironment.getApplication(), b);
        service = IMSession.service(UserService.class);
        WKSession.Result<Void> named = new WKSession.Result<Void>();
        service.updateNickname(named, "Bob");
        // Waited on so that b's nickname is stored before a logs in and the tests read b.
        named.await();
        WKSession.login(a);
    }

    @After
    public void tearDown() {
        WKSession.stop();
    }

    @Test
    public void readsAUserAndAListFromTheServerFirstThenFromTheCache() throws Exception {
        // The server calls are counted before and after, so the check holds whatever earlier tests
        // added to the counter.
        int gets = RelationServices.calls("UserI/getUser");
        WKSession.Result<User> first = new WKSession.Result<User>();
        service.getUser(first, b);
        assertEquals("Bob", await(first).nickname());
        WKSession.Result<User> again = new WKSession.Result<User>();
        service.getUser(again, b);
        assertEquals("Bob", await(again).nickname());
        // Exactly one more getUser call means the second read was served without the server.
        assertEquals(gets + 1, RelationServices.calls("UserI/getUser"));

        // b is cached, only a is asked for
        int lists = RelationServices.calls("UserI/listUsers");
        WKSession.Result<List<User>> list = new WKSession.Result<List<User>>();
        service.listUsers(list, Arrays.asList(a, b));
        // Two users come back, although only a had to be fetched; b is merged in from the cache.
        assertEquals(2, await(list).size());
        WKSession.Result<List<User>> cached = new WKSession.Result<List<User>>();
        service.listUsers(cached, Arrays.asList(b, a));
        List<Long> ids = new ArrayList<Long>();
        for (User user : await(cached)) {
            ids.add(user.openId());
        }
        // Users come back in the order of the requested ids, b then a.
        assertEquals(Arrays.asList(b, a), ids);
        // The count rose by one across both list calls, so the second list made no server call at
        // all.
        assertEquals(lists + 1, RelationServices.calls("UserI/listUsers"));
    }

    @Test
    public void aUserReadBeforeComesFromTheAccountsDatabaseAfterTheCacheIsDropped() throws Exception {
        WKSession.Result<User> first = new WKSession.Result<User>();
        service.getUser(first, b);
        await(first);
        // a new login empties the in-memory caches; the user table of a's database stays
        WKSession.login(a);
        int gets = RelationServices.calls("UserI/getUser");
        WKSession.Result<User> stored = new WKSession.Result<User>();
        service.getUser(stored, b);
        assertEquals("Bob", await(stored).nickname());
        // An unchanged count shows that the read after the new login came from the database, not
        // from the server.
        assertEquals(gets, RelationServices.calls("UserI/getUser"));
    }

    @Test
    public void updatesOwnNicknameAndAvatarFromALocalFile() throws Exception {
        WKSession.Result<Void> nick = new WKSession.Result<Void>();
        service.updateNickname(nick, "Alice");
        await(nick);
        // The new nickname is visible in the latest auth info once the result has been delivered.
        assertEquals("Alice", AuthService.getInstance().latestAuthInfo().getNickname());

        // A few bytes in a temporary .png file are enough for the upload; the test checks only the
        // resulting address.
        File photo = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 });
        out.close();
        WKSession.Result<Void> avatar = new WKSession.Result<Void>();
        service.updateAvatar(avatar, photo.getAbsolutePath());
        await(avatar);

        WKSession.Result<User> me = new WKSession.Result<User>();
        service.getUser(me, a);
        assertEquals("Alice", await(me).nickname());
        // The avatar is now an address on the media server's local port, and the failure message
        // shows the actual value.
        assertTrue(me.data.avatar(), me.data.avatar().startsWith("http://127.0.0.1:" + StandIns.media().port() + "/"));
    }

    @Test
    public void setsARemarkAndFetchesAllRemarks() throws Exception {
        final List<User> remarked = new CopyOnWriteArrayList<User>();
        UserListener listener = new UserListener() {
            @Override
            public void onAdded(List<User> users) {
            }

            @Override
            public void onChanged(List<User> users) {
            }

            @Override
            public void onRemarkChanged(List<User> users) {
                remarked.addAll(users);
            }
        };
        service.addUserListener(listener);
        try {
            WKSession.Result<User> alias = new WKSession.Result<User>();
            // Setting the alias returns it with a lower-case pinyin form, "bobby", and the remark
            // listener is told about b.
            service.updateAlias(alias, b, "Bobby");
            assertEquals("Bobby", await(alias).alias());
            assertEquals("bobby", alias.data.aliasPinyin());
            assertEquals(b, remarked.get(0).openId());

            // the remark alone is no profile: the user is still read from the server, alias kept
            int gets = RelationServices.calls("UserI/getUser");
            WKSession.Result<User> user = new WKSession.Result<User>();
            service.getUser(user, b);
            assertEquals("Bob", await(user).nickname());
            assertEquals("Bobby", user.data.alias());
            assertEquals(gets + 1, RelationServices.calls("UserI/getUser"));

            WKSession.Result<List<User>> all = new WKSession.Result<List<User>>();
            service.fetchUsersRemark(all);
            // fetchUsersRemark returns only b, the one user with a remark, together with its
            // alias.
            assertEquals(1, await(all).size());
            assertEquals(b, all.data.get(0).openId());
            assertEquals("Bobby", all.data.get(0).alias());
        } finally {
            service.removeUserListener(listener);
        }
    }

    @Test
    public void badArgumentsNotLoggedInAndServerErrorsReachTheCallback() throws Exception {
        WKSession.Result<User> zero = new WKSession.Result<User>();
        service.getUser(zero, 0L);
        zero.await();
        assertEquals("101002", zero.code);
        WKSession.Result<List<User>> empty = new WKSession.Result<List<User>>();
        service.listUsers(empty, Collections.<Long>emptyList());
        empty.await();
        assertEquals("101002", empty.code);
        // A 257-character alias is rejected in the same way as a zero id and an empty id list, all
        // with 101002.
        char[] tooLong = new char[257];
        Arrays.fill(tooLong, 'x');
        WKSession.Result<User> alias = new WKSession.Result<User>();
        service.updateAlias(alias, b, new String(tooLong));
        alias.await();
        assertEquals("101002", alias.code);

        // An id the server does not know brings RelationServices.ERR_NO_USER back through the
        // callback.
        WKSession.Result<User> unknown = new WKSession.Result<User>();
        service.getUser(unknown, 987654321L);
        unknown.await();
        assertEquals(RelationServices.ERR_NO_USER, unknown.code);

        // After logout, even updating one's own nickname fails with 101004.
        AuthService.getInstance().logout();
        WKSession.Result<Void> loggedOut = new WKSession.Result<Void>();
        service.updateNickname(loggedOut, "Nobody");
        loggedOut.await();
        assertEquals("101004", loggedOut.code);
    }
}
