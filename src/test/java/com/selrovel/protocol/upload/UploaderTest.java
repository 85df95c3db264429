/*
 * Drives Uploader.uploadFile against a local MediaServer that is started before each test and
 * stopped after it. While the server runs, the upload and media host system properties point at
 * its port. The Listener records every progress offset and either the result map or the failure
 * status, and its await blocks the test thread until one of those arrives. The cases cover
 * fragment progress on a whole file, a streaming upload finished through UploadController.commit,
 * resuming a broken upload from the breakpoint kept in UploaderExtra, and failures that report a
 * status or drop a breakpoint the server does not know.
 */
package com.selrovel.protocol.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.upload.UploadController;
import com.selrovel.protocol.media.MediaIdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.media.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    private static final String UPLOAD_URL = "lws://lws.selrovel.com";

    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing both properties keeps the port of a stopped server from leaking into the next
        // test.
        System.clearProperty(Uploader.UPLOAD_HOST_PROPERTY);
        System.clearProperty(MediaIdManager.MEDIA_HOST_PROPERTY);
    }

    private void startServer() throws Exception {
        // start must run before port() is read on the next lines.
        server.start();
        System.setProperty(Uploader.UPLOAD_HOST_PROPERTY, "lws://127.0.0.1:" + server.port());
        System.setProperty(MediaIdManager.MEDIA_HOST_PROPERTY, "http://127.0.0.1:" + server.port());
    }

    @Test
    public void fileUploadReportsProgressAndServesTheSameBytes() throws Exception {
        // Random pixels barely compress, so the PNG holds roughly 40*30*3 = 3600 bytes of pixel
        // data and spans several 1024-byte fragments. The seed keeps its size the same on every
        // run.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 40 * 30; i++) {
            image.setRGB(i % 40, i / 40, random.nextInt());
        }
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(image, "png", file);
        UploaderExtra extra = extra(file, 1024);

        Listener listener = new Listener();
        Uploader.uploadFile(UPLOAD_URL, 5000, false, extra, listener);
        Map<String, String> result = listener.await();

        int total = (int) file.length();
        // There is one progress report per fragment, so the count is the ceiling of total/1024.
        // For example, a 3700-byte file gives (3700+1023)/1024 = 4, with offsets 1024, 2048, 3072
        // and 3700.
        assertEquals((total + 1023) / 1024, listener.offsets.size());
        assertEquals(Integer.valueOf(1024), listener.offsets.get(0));
        assertEquals(Integer.valueOf(total), listener.offsets.get(listener.offsets.size() - 1));
        String mediaId = result.get("up-hd");
        // With setHd(true), the hd entry must carry the same media id as up-uri.
        assertEquals(result.get("up-uri"), mediaId);
        // The media id carries the image size, which is checked against the 40x30 image drawn
        // above.
        assertEquals(40, MediaIdManager.transferToMediaIdObj(mediaId).getWidth());
        assertEquals(30, MediaIdManager.transferToMediaIdObj(mediaId).getHeight());
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetch(MediaIdManager.transferToHttpUrl(mediaId)));
    }

    @Test
    public void streamingUploadSendsFragmentsWhileTheFileGrowsThenCommits() throws Exception {
        File file = File.createTempFile("voice", ".amr");
        byte[] data = new byte[5000];
        new Random(2).nextBytes(data);
        FileOutputStream out = new FileOutputStream(file);
        // Only 3000 of the 5000 bytes exist when the upload starts, and the stream stays open.
        // 3000 = 2*1024 + 952, so two whole fragments are ready.
        out.write(data, 0, 3000);
        out.flush();

        Listener listener = new Listener();
        Uploader uploader = Uploader.uploadFile(UPLOAD_URL, 5000, true, extra(file, 1024), listener);
        // two whole fragments go out before the commit; the last 952 bytes wait for more data
        assertTrue(listener.twoFragments.await(10, TimeUnit.SECONDS));
        // The pause gives the uploader time to send a third fragment. The next assertion checks
        // that it waits instead.
        Thread.sleep(300);
        assertEquals(2, listener.offsets.size());
        out.write(data, 3000, 2000);
        out.close();
        // The file is complete before the commit, so the remaining 952 + 2000 = 2952 bytes go out
        // and the last offset reaches 5000.
        new UploadController(uploader, listener).commit();
        Map<String, String> result = listener.await();

        assertEquals(Integer.valueOf(5000), listener.offsets.get(listener.offsets.size() - 1));
        // An AMR file has no picture, so its media id reports width 0.
        assertEquals(0, MediaIdManager.transferToMediaIdObj(result.get("up-uri")).getWidth());
        assertArrayEquals(data, fetch(MediaIdManager.transferToHttpUrl(result.get("up-uri"))));
    }

    @Test
    public void brokenUploadResumesFromItsBreakpoint() throws Exception {
        File file = File.createTempFile("notes", ".pdf");
        byte[] data = new byte[4000];
        new Random(3).nextBytes(data);
        Files.write(file.toPath(), data);
        UploaderExtra extra = extra(file, 1024);

        Listener broken = new Listener() {
            @Override
            public void onUploadProcess(UploaderExtra e, int total, int offset) {
                super.onUploadProcess(e, total, offset);
                // The first fragment's report is recorded before the server stops, so the next
                // fragment request fails. That one acknowledged fragment leaves upIdx at 1.
                server.stop();
            }
        };
        Uploader.uploadFile(UPLOAD_URL, 5000, false, extra, broken);
        broken.await();
        assertEquals(ErrorMsg.EStatus.NETWORK_ERROR, broken.status);
        assertEquals(1, extra.getUpIdx());

        // The same MediaServer object is started again, and the resume relies on it still holding
        // fragment 0.
        startServer();
        Listener resumed = new Listener();
        Uploader.uploadFile(UPLOAD_URL, 5000, false, extra, resumed);
        Map<String, String> result = resumed.await();
        // The resume starts at index 1, so the first report comes after bytes 1024 to 2047, at
        // offset 2048. The 4000 bytes make 4 fragments.
        assertEquals(Integer.valueOf(2048), resumed.offsets.get(0));
        // a type without media ids comes back as its url
        assertTrue(result.get("up-uri").startsWith("http://127.0.0.1:" + server.port() + "/media/"));
        assertArrayEquals(data, fetch(MediaIdManager.transferToHttpUrl(result.get("up-uri"))));
    }

    @Test
    public void failuresReportTheirStatusAndALostUploadStartsOver() throws Exception {
        Listener missing = new Listener();
        // A path that does not exist must fail with FILE_ERROR, not a network or server status.
        Uploader.uploadFile(UPLOAD_URL, 5000, false, extra(new File("/no/such/file.png"), 0), missing);
        missing.await();
        assertEquals(ErrorMsg.EStatus.FILE_ERROR, missing.status);

        // a breakpoint the server does not know: fragment 0 is missing at commit
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With 3 bytes and a fragment size of 2, there are two fragments: [1,2] and [3]. Setting
        // upIdx to 1 skips fragment 0, so the server never receives it.
        UploaderExtra extra = extra(file, 2);
        extra.setUpId("forgotten");
        extra.setUpIdx(1);
        Listener lost = new Listener();
        Uploader.uploadFile(UPLOAD_URL, 5000, false, extra, lost);
        lost.await();
        assertEquals(ErrorMsg.EStatus.SERVER_ERROR, lost.status);
        // The failure clears upId. That lets the retry below, which uses the same extra, start a
        // new upload and deliver all 3 bytes.
        assertNull(extra.getUpId());

        Listener retry = new Listener();
        Uploader.uploadFile(UPLOAD_URL, 5000, false, extra, retry);
        Map<String, String> result = retry.await();
        assertArrayEquals(new byte[] {1, 2, 3}, fetch(MediaIdManager.transferToHttpUrl(result.get("up-uri"))));
    }

    private static UploaderExtra extra(File file, int frag) {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getAbsolutePath());
        // The media id flag comes from the file type. PDF files get a plain url back as up-uri, as
        // the assertion at 138 shows.
        extra.setMediaId(MediaIdManager.isTypeSupported(file.getPath()));
        extra.setHd(true);
        extra.setUpFrag(frag);
        return extra;
    }

    /**
     * Reads the served body to its end so it can be compared byte for byte with the uploaded data.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The uploader may call back from its own threads. The CopyOnWriteArrayList and the volatile
     * fields make what the callbacks store visible to the test thread.
     */
    private static class Listener implements Uploader.OnFileUploadListener {
        final List<Integer> offsets = new CopyOnWriteArrayList<Integer>();
        /**
         * It counts down once for either onSuccess or onFailed, so await returns after whichever
         * comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * This latch reaches zero at the second progress report. Later countDown calls have no
         * effect.
         */
        final CountDownLatch twoFragments = new CountDownLatch(2);
        volatile Map<String, String> result;
        volatile ErrorMsg.EStatus status;

        public void onSuccess(Map<String, String> resMapping) {
            result = resMapping;
            done.countDown();
        }

        public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus) {
            status = errorStatus;
            done.countDown();
        }

        public void onUploadProcess(UploaderExtra extra, int total, int offset) {
            offsets.add(offset);
            twoFragments.countDown();
        }

        Map<String, String> await() throws InterruptedException {
            // The 10-second bound fails the test instead of letting it hang. After a failure,
            // result is still null and status holds the reason.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return result;
        }
    }
}
