/*
 * Starts uploads of local files and reports results through UploadObserver callbacks. There are
 * two kinds of upload: resumable, de-duplicated file uploads, and one-off streaming uploads. A
 * file upload first asks LocalMatcher for a fingerprint. If that fingerprint is already matched to
 * a media id, the upload finishes at once. Otherwise, all requests with the same fingerprint share
 * one UploaderFileTask held in mRunningTasks. That task resumes from a saved breakpoint when one
 * exists, and on success or failure calls back onUploadFinished, which removes it from the map and
 * runs the observer notification on the IM executor. Streaming uploads skip fingerprinting and
 * sharing, and return a controller instead.
 */
package com.alibaba.wukong.upload;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.analytics.WKTrace;
import com.alibaba.wukong.im.context.IMContext;
import com.selrovel.protocol.media.MediaIdManager;
import com.selrovel.protocol.upload.UploaderExtra;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadService implements UploaderFileTask.UploadTaskChannel {
    
    /**
     * running upload tasks keyed by file fingerprint; if the file is same to an in-progress file
     *   then the uploadListener of the new request is added to the running task's listener list
     */
    private final Map<String, UploaderFileTask> mRunningTasks = new HashMap<String, UploaderFileTask>();

    /**
     * Token copied into every new UploaderExtra built by createUploaderExtra.
     */
    private static final String UploadAccessToken = null;

    /**
     * Code, message and request id reported for failures found before any upload starts;
     * DefaultRequestID is also the id of every streaming task and of the overloads that take no
     * request id.
     */
    public static final int DefaultErrorCode = -1;
    public static final String ErrorDefaultGeneral = "default error, such as parameter, out of size limitation, invalid file and so on";
    public static final String DefaultRequestID = "000000";

    /**
     * Holder idiom: sInstance is built when getInstance first touches InstanceHolder, and class
     * initialisation makes that happen once.
     */
    static class InstanceHolder {
        public static UploadService sInstance = new UploadService();

        private InstanceHolder() {
        }
    }

    private UploadService() {
    }

    public static UploadService getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Overloads without a request id tag the upload with DefaultRequestID.
     */
    public void doUploadFile(String filePath, UploadObserver uploadObserver) {
        doUploadFile(UploadService.DefaultRequestID, filePath, uploadObserver);
    }

    public void doUploadFile(File file, UploadObserver uploadObserver) {
        doUploadFile(UploadService.DefaultRequestID, file, uploadObserver);
    }

    /**
     * A null path fails at once with the default id, code and message; a non-null path is wrapped
     * in a File and handed to the File overload.
     */
    public void doUploadFile(String requestID, String inputPath, UploadObserver uploadObserver) {
        if(inputPath == null) {
            if(uploadObserver != null) {
                uploadObserver.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
            }
            return;
        }
        final File file = new File(inputPath);
        doUploadFile(requestID, file, uploadObserver);
    }

    /**
     * The result arrives only through the observer. It comes synchronously for an unreadable file,
     * an empty fingerprint or a local match, and otherwise from the shared task. The trace opened
     * first is ended in finally on every exit, including the early return for a null observer.
     */
    public void doUploadFile(final String requestID, final File inFile, final UploadObserver observer) {
        WKTrace trace = null;
        try {
            // trace
            trace = TraceUtils.startTrace("[TAG] UploadService", "base");
            if (observer == null) {
                return;
            }
            // check file
            if(inFile == null || !inFile.exists() || !inFile.canRead()) {
                trace.error("[Upload] the file is valid");
                observer.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
                return;
            }
            // check fingerprint
            final String fingerprint = LocalMatcher.instance().getFileFingerprint(inFile, requestID);
            if(!TextUtils.isEmpty(fingerprint)) {
                // local match
                String mediaId = LocalMatcher.instance().localMatchByFingerprint(fingerprint);
                if (!TextUtils.isEmpty(mediaId)) {
                    // A local match reports full progress and then finishes with the stored media
                    // id, with no network upload; for example, a 2048-byte file reports (2048,
                    // 2048, 100).
                    int fileLen = (int)inFile.length();
                    observer.updateUploadProgress(requestID, fileLen, fileLen, 100);
                    observer.onUploadFinished(requestID, mediaId);
                    trace.info("[Upload] local match the file");
                    return;
                }
                
                UploaderFileTask uploaderTask = null;
                // Lookup, creation, insertion and start all happen under the map lock, so two
                // requests for one fingerprint cannot start two tasks; the second request finds
                // the first task and only adds its observer.
                synchronized (mRunningTasks) {
                    uploaderTask = mRunningTasks.get(fingerprint);
                    if (uploaderTask == null) {
                        uploaderTask = createTask(fingerprint, requestID, inFile.getAbsolutePath());
                        mRunningTasks.put(fingerprint, uploaderTask);
                        trace.info("[Upload] createTask:" + fingerprint + " " + requestID + " File:" + inFile.getName() + " len=" + inFile.length());
                        uploaderTask.start();
                    }
                }
                // The observer is added outside the lock, to whichever task the map held or just
                // received.
                uploaderTask.addObserver(observer);
                return;
            }
            
            // Reached only when LocalMatcher returned an empty fingerprint.
            trace.error("[Upload] the file is not able to read");
            observer.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
        }
        finally {
            TraceUtils.endTrace(trace);
        }
    }

    /**
     * Returns null with no task started when the path is null; a null observer gets no callback.
     */
    public UploadController doUploadStreamingFile(String inputPath, UploadObserver observer) {
        if(inputPath == null) {
            if(observer != null) {
                observer.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
            }
            return null;
        }
        final File file = new File(inputPath);
        return doUploadStreamingFile(file, observer);
    }

    public UploadController doUploadStreamingFile(File inFile, UploadObserver observer) {
        if(observer == null) {
            return null;
        }
        if(inFile == null) {
            observer.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
            return null;
        }
        // Unlike doUploadFile, there is no existence or readability check, and no fingerprint,
        // local match or breakpoint; every call starts its own new task.
        UploaderExtra info = createUploaderExtra(inFile.getAbsolutePath());
        UploaderStreamingTask uploadTask = new UploaderStreamingTask(DefaultRequestID, info);
        uploadTask.addObserver(observer);
        uploadTask.start();
        return uploadTask.getController();
    }

    /**
     * Builds a fresh upload description: the MIME type comes from the path's extension via
     * MimeTypeMap, media-id mode is set only for types MediaIdManager supports, and HD is always
     * on.
     */
    private UploaderExtra createUploaderExtra(final String path) {
        UploaderExtra info = new UploaderExtra();
        info.setFilePath(path);
        info.setToken(UploadAccessToken);
        info.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        if (MediaIdManager.isTypeSupported(path)) {
            info.setMediaId(true);
        }
        info.setHd(true);
        return info;
    }

    /**
     * If an earlier progress or failure callback stored a breakpoint under this fingerprint, it is
     * decoded so the upload resumes from that state; otherwise a fresh description is built.
     */
    private UploaderFileTask createTask(final String fingerprint, final String requestID, final String filePath) {
        UploaderExtra info = null;
        final String breakFile = LocalMatcher.instance().getBreakpoint(fingerprint);
        if(TextUtils.isEmpty(breakFile)) {
            info = createUploaderExtra(filePath);
        } else {
            info = UploaderFileTask.string2Extra(breakFile);
        }
        return new UploaderFileTask(requestID, fingerprint, info, this);
    }
    
    /**
     * Called by a task when it succeeds or fails. Removing the fingerprint first means a later
     * request for the same file creates a new task, or after a success finds the local match.
     * Observers are then notified on the IM executor rather than on the uploader's callback
     * thread.
     */
    @Override
    public void onUploadFinished(String fingerprint, Runnable callback) {
        synchronized (mRunningTasks) {
            // remove task from running task list
            mRunningTasks.remove(fingerprint);
        }
        // notify listener
        IMContext.getInstance().getExecutor().execute(callback);
    }


}
