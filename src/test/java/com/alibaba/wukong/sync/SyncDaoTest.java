/*
 * Tests the store that holds pending sync requests. An inserted row is read back with every field,
 * update2 and delete2 match a row by operation and tag, and a second insert with the same
 * operation and tag is refused. getList returns rows oldest time first, up to its limit, and with
 * no database name nothing is written or read. setUp gives each test a fresh database file, so no
 * test sees another test's rows.
 */
package com.alibaba.wukong.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.bee.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncDaoTest {

    @Before
    public void setUp() {
        DBManager.getInstance().init(RuntimeEnvironment.getApplication());
        // DBManager keeps its databases open across tests, so each test gets its own.
        SyncRuntime.getInstance().setDbName("sync" + System.nanoTime() + ".db");
    }

    /**
     * Builds a request with a fixed payload, headers and extras, so the tests differ only in
     * operation, tag and time.
     */
    private static SyncInfo info(String operation, String tag, long time) {
        SyncInfo info = new SyncInfo();
        info.operation = operation;
        info.tag = tag;
        info.time = time;
        info.payload = new byte[] { 1, 2, 3 };
        info.headers = Collections.singletonMap("dt", "p");
        info.mExtras = Collections.singletonMap("cid", "1:2");
        return info;
    }

    @Test
    public void storesRequestAndReadsItBack() {
        assertTrue(SyncDao.insert(info("/r/IDLMessageStatus/updateToRead", "t1", 5L)) > 0);

        List<SyncInfo> list = SyncDao.getList(10);
        assertEquals(1, list.size());
        SyncInfo read = list.get(0);
        assertEquals("/r/IDLMessageStatus/updateToRead", read.getOperation());
        assertEquals("t1", read.getTag());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getPayload());
        assertEquals("p", read.getHeaders().get("dt"));
        assertEquals("1:2", read.mExtras.get("cid"));
        assertEquals(5L, read.time);
    }

    @Test
    public void updatesRetryAndDeletesByOperationAndTag() {
        SyncDao.insert(info("/op", "t1", 1L));
        SyncDao.insert(info("/op", "t2", 2L));
        // A new object with the same operation and tag as the first row; update2 and delete2 find
        // the row through these two fields, not through the object.
        SyncInfo first = info("/op", "t1", 1L);
        first.incrementRetry();

        assertEquals(1, SyncDao.update2(first));
        // Rows come back by time, so index 0 is t1 at time 1, now with retry 1, and index 1 is t2,
        // left at 0.
        assertEquals(1, SyncDao.getList(10).get(0).getRetry());
        assertEquals(0, SyncDao.getList(10).get(1).getRetry());
        assertEquals(1, SyncDao.delete2(first));
        List<SyncInfo> left = SyncDao.getList(10);
        assertEquals(1, left.size());
        assertEquals("t2", left.get(0).getTag());
    }

    @Test
    public void sameOperationAndTagIsStoredOnce() {
        assertTrue(SyncDao.insert(info("/op", "t1", 1L)) > 0);
        // The duplicate is refused, and the stored row keeps its time of 1 rather than 2.
        assertTrue(SyncDao.insert(info("/op", "t1", 2L)) <= 0);

        List<SyncInfo> list = SyncDao.getList(10);
        assertEquals(1, list.size());
        assertEquals(1L, list.get(0).time);
    }

    @Test
    public void listsOldestFirstUpToLimit() {
        SyncDao.insert(info("/op", "late", 30L));
        SyncDao.insert(info("/op", "early", 10L));
        SyncDao.insert(info("/op", "middle", 20L));

        // Times 30, 10 and 20, inserted in that order, come back as 10 then 20, and the limit of 2
        // leaves out 30.
        List<SyncInfo> list = SyncDao.getList(2);
        assertEquals(2, list.size());
        assertEquals("early", list.get(0).getTag());
        assertEquals("middle", list.get(1).getTag());
    }

    @Test
    public void withoutDatabaseNameNothingIsStored() {
        // A null name makes insert and delete2 return 0 and getList return null.
        SyncRuntime.getInstance().setDbName(null);

        assertEquals(0, SyncDao.insert(info("/op", "t1", 1L)));
        assertEquals(0, SyncDao.delete2(info("/op", "t1", 1L)));
        assertNull(SyncDao.getList(10));
    }
}
