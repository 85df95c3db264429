/*
 * Checks that the upload service reuses media ids, under Robolectric. Each test starts an
 * IMSession, writes a temp file with unique content, uploads it through the UploadService
 * singleton and waits until an Observer records a result. The first test shows that a repeat
 * upload of the same file reports the first id and 100 percent before doUploadFile returns. The
 * second shows that a missing file fails at once and that two overlapping uploads of one file end
 * with one id. tearDown calls WKSession.stop after every test.
 */
package com.alibaba.wukong.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.wukong.auth.WKSession;
import com.alibaba.wukong.im.IMSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @After
    public void tearDown() {
        WKSession.stop();
    }

    @Test
    public void theSameFileUploadedAgainMatchesLocallyWithTheSameMediaId() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 8101);
        File file = file();
        Observer first = new Observer();
        UploadService.getInstance().doUploadFile(file, first);
        await(first);
        // Successful ids are expected to begin with "@"; the id itself is the assertion message,
        // so a failure string shows up in the report.
        assertTrue(first.mediaId, first.mediaId.startsWith("@"));

        // the stand-in names every upload it receives anew, and this answer comes before the call returns
        Observer second = new Observer();
        UploadService.getInstance().doUploadFile(file, second);
        // There is no await before these asserts, so they pass only if the observer was called
        // synchronously inside doUploadFile.
        assertEquals(first.mediaId, second.mediaId);
        assertEquals(100, second.percent);
    }

    @Test
    public void aMissingFileFailsAtOnceAndTheSameFileTwiceAtOnceSharesOneUpload() throws Exception {
        IMSession.start(RuntimeEnvironment.getApplication(), 8102);
        Observer missing = new Observer();
        UploadService.getInstance().doUploadFile("r1", new File(file().getPath() + ".gone"), missing);
        // The failure must have arrived before the call returned. Observer folds the code and
        // request id into mediaId, so the expected text uses UploadService.DefaultRequestID, not
        // the "r1" that was passed in.
        assertEquals("failed -1 " + UploadService.DefaultRequestID, missing.mediaId);

        File file = file();
        Observer first = new Observer();
        Observer second = new Observer();
        UploadService.getInstance().doUploadFile(file, first);
        // Both uploads start before either is awaited, so the second begins while the first is
        // still in flight.
        UploadService.getInstance().doUploadFile(file, second);
        await(first);
        await(second);
        assertTrue(first.mediaId, first.mediaId.startsWith("@"));
        assertEquals(first.mediaId, second.mediaId);
    }

    private static File file() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // Writing nanoTime gives every file made by this helper its own bytes, so separate calls
        // never produce identical files.
        out.write(("photo " + System.nanoTime()).getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static void await(final Observer observer) throws Exception {
        // The test fails if WKSession.await returns false instead of seeing the callable turn
        // true.
        assertTrue(WKSession.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return observer.mediaId != null;
            }
        }));
    }

    private static class Observer implements UploadObserver {
        /**
         * These fields are volatile because the callbacks are written on whatever thread delivers
         * them, while the test thread polls them.
         */
        volatile String mediaId;
        volatile int percent;

        @Override
        public void updateUploadProgress(String requestId, int total, int offset, int percent) {
            this.percent = percent;
        }

        @Override
        public void onUploadFinished(String requestId, String mediaId) {
            this.mediaId = mediaId;
        }

        @Override
        public void onUploadFail(String requestId, int code, String reason) {
            // A failure is stored in mediaId as well, so await stops on failure too and the
            // assertions print the code and request id.
            mediaId = "failed " + code + " " + requestId;
        }
    }
}
