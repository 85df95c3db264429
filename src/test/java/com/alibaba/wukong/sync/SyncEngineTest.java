/*
 * Checks that a sync request made while the connection is down is kept in SyncDao and sent once
 * the connection returns. After the kick, updateToRead leaves one stored row. The registered
 * listener later gets a successful result with the original arguments and extras, the server shows
 * messages 7 and 8 as read, and the stored row is gone.
 */
package com.alibaba.wukong.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.selrovel.pack.common.TypeHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;
import standin.im.ImServices;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    /**
     * volatile because the listener may write it on another thread while the polling condition
     * reads it.
     */
    private volatile SyncResult<Void> mResult;

    @Before
    public void setUp() {
        WKSession.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The engine is stopped before the session it runs on.
        SyncEngine.stop();
        WKSession.stop();
    }

    @Test
    public void requestStoredWhileOfflineIsSentWhenTheConnectionIsBack() throws Exception {
        WKSession.login(6001);
        SyncEngine.start("6001@cover");
        SyncEngine.addSyncListener(IDLMessageStatusService.class, "updateToRead",
                new SyncListener<Void>(new Type[]{new TypeHolder<List<Long>>() {}.getType()}) {
                    @Override
                    public void onResult(SyncResult<Void> result) {
                        mResult = result;
                    }
                });

        // Dropping the connection for 6001 is what puts the next request into the store, as the
        // row count right after shows.
        StandIns.im().kick("6001");
        SyncEngine.get(IDLMessageStatusService.class).updateToRead(Arrays.asList(7L, 8L),
                new SyncRequestHandler<Void>(Collections.singletonMap("cid", "1:2")) {
                    @Override
                    public void onSuccess(Void result) {
                    }
                });
        assertEquals(1, SyncDao.getList(10).size());

        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult != null;
            }
        }));
        assertTrue(mResult.mSuccess);
        assertEquals(Arrays.asList(7L, 8L), mResult.args[0]);
        assertEquals("1:2", mResult.mExtras.get("cid"));
        assertEquals(Arrays.asList(7L, 8L), ImServices.readMessages("6001"));
        // The row is removed once the request has succeeded.
        assertEquals(0, SyncDao.getList(10).size());
    }
}
