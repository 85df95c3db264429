/*
 * Runs one streaming upload for a single observer and exposes an UploadController built from the
 * Uploader handle and the same listener. Unlike UploaderFileTask, it keeps no breakpoint or local
 * match and is not shared between requests. It also calls the observer directly on the uploader's
 * callback thread.
 */
package com.alibaba.wukong.upload;

import com.alibaba.wukong.analytics.TraceUtils;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.Map;

class UploaderStreamingTask extends UploaderTask {

    /**
     * Holds one observer only: addObserver replaces it, and removeObserver clears it whatever
     * argument is given.
     */
    private UploadObserver mObserver = null;
    private UploadController mController = null;

    public UploaderStreamingTask(final String id, final UploaderExtra info) {
        super(id, info);
    }

    /**
     * One listener per task, so its progress counter spans the whole upload and is also the
     * listener handed to the controller.
     */
    private final Uploader.OnFileUploadListener mUploadListener = new Uploader.OnFileUploadListener() {
        int progress = 0;

        @Override
        public void onSuccess(Map<String, String> resMapping) {
            final String value = (resMapping.containsKey(keyUpHd)) 
                    ? resMapping.get(keyUpHd) : resMapping.get(KeyUpUri);
            TraceUtils.infoOnce("[TAG] UploadService", "[Upload] uploadStream success " + value, "base");
            if (mObserver != null) {
                mObserver.onUploadFinished(mRequestID, value);
            }
        }

        @Override
        public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus) {
            final int code = errorStatus == null ? UploadService.DefaultErrorCode : errorStatus.code();
            final String message = errorStatus == null ? UploadService.ErrorDefaultGeneral : errorStatus.reason();

            TraceUtils.errorOnce("[TAG] UploadService", "[Upload] uploadStream failed " + code + " " + message, "base");
            if (mObserver != null) {
                mObserver.onUploadFail(mRequestID, code, message);
            }
        }

        @Override
        public void onUploadProcess(UploaderExtra extra, int total, int offset) {
            // Updates are forwarded only when the whole-number percentage rises; for example, two
            // callbacks both at 30 send one update.
            int tmp = (int) (offset * 100L / total);
            if (tmp > progress) {
                progress = tmp;
                if (mObserver != null) {
                    mObserver.updateUploadProgress(mRequestID, total, offset, progress);
                }
            }
        }
    };

    @Override
    public void addObserver(final UploadObserver listener) {
        mObserver = listener;
    }

    @Override
    public void removeObserver(final UploadObserver listener) {
        mObserver = null;
    }

    /**
     * Passes true as the third argument to Uploader.uploadFile, where the file task passes false.
     * getController returns null until this has run.
     */
    public void start() {
        Uploader mUploader = Uploader.uploadFile(UPLOAD_URL, UPLOAD_TIMEOUT, true, mInfo, mUploadListener);
        mController = new UploadController(mUploader, mUploadListener);
    }

    public UploadController getController() {
        return mController;
    }
}
