/*
 * Checks a cache round trip: a written entry reads back unchanged, lookups need the exact key, and
 * remove returns true only while the entry exists.
 */
package com.alibaba.doraemon.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void writesReadsAndRemovesEntry() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        cache.write("breakpoint_a1b2", "upload-7".getBytes(), null);

        InputStream in = cache.read("breakpoint_a1b2").getCacheData();
        // The \A delimiter makes Scanner return the whole stream as a single token.
        assertEquals("upload-7", new Scanner(in).useDelimiter("\\A").next());
        in.close();
        // A key that only matches the tail of a stored key finds nothing.
        assertNull(cache.read("a1b2"));

        assertTrue(cache.remove("breakpoint_a1b2"));
        assertNull(cache.read("breakpoint_a1b2"));
        assertFalse(cache.remove("breakpoint_a1b2"));
    }
}
