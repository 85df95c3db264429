/*
 * Tests conversion between media ids such as "@k7_640x480.jpg" and URLs under /media on the host
 * read from MediaIdManager.MEDIA_HOST_PROPERTY, which setUp sets and tearDown clears. Ids are also
 * parsed into a MediaId, and bad or unsupported ids must throw MediaIdEncodingException.
 */
package com.selrovel.protocol.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaIdManagerTest {

    private static final String HOST = "http://127.0.0.1:8090";

    @Before
    public void setUp() {
        System.setProperty(MediaIdManager.MEDIA_HOST_PROPERTY, HOST);
    }

    @After
    public void tearDown() {
        System.clearProperty(MediaIdManager.MEDIA_HOST_PROPERTY);
    }

    @Test
    public void mediaIdAndUrlConvertBothWays() throws Exception {
        // The leading @ is dropped and the rest is appended after HOST/media/.
        String url = MediaIdManager.transferToHttpUrl("@k7_640x480.jpg");
        assertEquals(HOST + "/media/k7_640x480.jpg", url);
        assertEquals("@k7_640x480.jpg", MediaIdManager.transferToMediaIdFromUrl(url));
        MediaId id = MediaIdManager.transferToMediaIdObj("@k7_640x480.jpg");
        // Width and height are parsed from the 640x480 part.
        assertEquals(640, id.getWidth());
        assertEquals(480, id.getHeight());
        // a media url of a type without media ids stays a url both ways
        assertEquals(HOST + "/media/k8_0x0.pdf", MediaIdManager.transferToHttpUrl(HOST + "/media/k8_0x0.pdf"));
        assertEquals(HOST + "/media/k8_0x0.pdf", MediaIdManager.transferToMediaIdFromUrl(HOST + "/media/k8_0x0.pdf"));
    }

    @Test
    public void garbledOrUnsupportedIdsAreRejected() {
        // Rejected in turn: an id with no extension, a letter inside a dimension, no leading @,
        // the unsupported .exe type, and null. Each must throw, or fail reports the id that got
        // through.
        for (String id : new String[] {"@k7_640x480", "@k7_64ox480.jpg", "k7_640x480.jpg", "@k7_1x1.exe", null}) {
            try {
                MediaIdManager.transferToHttpUrl(id);
                fail(id);
            } catch (MediaIdEncodingException expected) {
            }
        }
        // urls that are not media urls stay as they are
        assertEquals(HOST + "/media/k7.jpg", MediaIdManager.transferToMediaIdFromUrl(HOST + "/media/k7.jpg"));
        // A URL is converted only if it is under /media and has a size part; these two stay
        // unchanged.
        assertEquals(HOST + "/img/k7_1x1.jpg", MediaIdManager.transferToMediaIdFromUrl(HOST + "/img/k7_1x1.jpg"));
        // The type comes from the file name's extension, matched regardless of case, not from a
        // dot in a directory name; a file with no extension is unsupported.
        assertTrue(MediaIdManager.isTypeSupported("/sdcard/DCIM/a.b/photo.JPG"));
        assertFalse(MediaIdManager.isTypeSupported("/sdcard/a.jpg/notes.doc"));
        assertFalse(MediaIdManager.isTypeSupported("/sdcard/a.jpg/README"));
    }
}
