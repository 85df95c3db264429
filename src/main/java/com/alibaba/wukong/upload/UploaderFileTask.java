/*
 * Runs one non-streaming upload shared by every observer that asked for the same file fingerprint,
 * held in mKey. Progress is pushed to all observers and, while the upload is incomplete, saved
 * through LocalMatcher as a breakpoint so a later task can resume. On success or failure the task
 * reports to its UploadTaskChannel, which removes the task from the running map. The channel then
 * runs the supplied Runnable, which notifies all observers and then clears them.
 */
package com.alibaba.wukong.upload;

import com.alibaba.wukong.analytics.TraceUtils;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class UploaderFileTask extends UploaderTask {

    /**
     * A set, so adding an observer equal to one already present gives it one set of callbacks, not
     * two.
     */
    private final Set<UploadObserver> mListeners = new HashSet<UploadObserver>();
    /**
     * File fingerprint: the key for the running-task map, the local match and the breakpoint.
     */
    private final String mKey;
    private final UploadTaskChannel mChannel;

    public UploaderFileTask(final String id, final String key, final UploaderExtra info, final UploadTaskChannel channel) {
        super(id, info);
        mKey = key;
        mChannel = channel;
    }

    @Override
    public void addObserver(final UploadObserver listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeObserver(final UploadObserver listener) {
        mListeners.remove(listener);
    }

    /**
     * progress lives in the listener, so it starts at 0 for each start call and only ever rises.
     */
    public void start() {
        Uploader.uploadFile(UPLOAD_URL, UPLOAD_TIMEOUT, false, mInfo, new Uploader.OnFileUploadListener() {
            int progress = 0;

            @Override
            public void onSuccess(Map<String, String> resMapping) {
                // The HD address wins over the plain one when the response holds both.
                final String value = (resMapping.containsKey(keyUpHd)) ? resMapping.get(keyUpHd) : resMapping.get(KeyUpUri);
                // The media id is saved as the local match and the breakpoint is deleted before
                // the channel drops the task, so a request arriving afterwards finishes by local
                // match.
                TraceUtils.infoOnce("[TAG] UploadService", "[Upload] uploadFile success " + value + " key=" + mKey, "base");
                // add local match
                LocalMatcher.instance().saveLocalMatchInfo(mKey, value);
                // remove breakpoint
                LocalMatcher.instance().removeBreakpoint(mKey);
                // clear the uploaderRequestMap
                mChannel.onUploadFinished(mKey, new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor chosen by the channel; the set is cleared after
                        // notifying so the finished task holds no observers.
                        for(UploadObserver listener : mListeners) {
                            if (listener != null) {
                                TraceUtils.infoOnce("[TAG] UploadService", "[Upload] listener.onFinished: " + mRequestID + " " + value, "base");
                                listener.onUploadFinished(mRequestID, value);
                            }
                        }
                        mListeners.clear();
                    }
                });
            }

            @Override
            public void onUploadProcess(final UploaderExtra extra, int total, int offset) {
                // The percentage uses long arithmetic so offset * 100 cannot overflow int on large
                // files. For example, offset 512 of total 2048 gives 25; a following callback at
                // 520 also gives 25 and is dropped.
                int tmp = (int) (offset * 100L / total);
                if (tmp > progress) {
                    progress = tmp;
                    // No breakpoint is saved on the final callback, where offset equals total, nor
                    // for an extra without a file path.
                    if (total > offset && isUploaderExtraValid(extra)) {
                        String status = extra2String(extra);
                        LocalMatcher.instance().saveBreakpoint(mKey, status);
                    }
                    // trigger callback
                    for(UploadObserver listener : mListeners) {
                        if(listener != null) {
                            listener.updateUploadProgress(mRequestID, total, offset, progress);
                        }
                    }
                }
            }

            @Override
            public void onFailed(final UploaderExtra extra, final ErrorMsg.EStatus errorStatus) {
                // A null status falls back to UploadService's default code and message.
                final int code = errorStatus == null ? UploadService.DefaultErrorCode : errorStatus.code();
                final String message = errorStatus == null ? UploadService.ErrorDefaultGeneral : errorStatus.reason();
                TraceUtils.errorOnce("[TAG] UploadService", "[Upload] uploadFile failed " + code + " " + message, "base");

                // clear the uploaderRequestMap
                mChannel.onUploadFinished(mKey, new Runnable() {
                    @Override
                    public void run() {
                        for (UploadObserver listener : mListeners) {
                            if (listener != null) {
                                TraceUtils.errorOnce("[TAG] UploadService", "[Upload] listener.onFail: " + code + " " + message, "base");
                                listener.onUploadFail(mRequestID, code, message);
                            }
                        }
                        mListeners.clear();
                    }
                });

                // The failure state is kept as a breakpoint for a later retry. The media-id flag
                // is copied from the task's own description into the saved record so a resumed
                // task keeps it.
                if (isUploaderExtraValid(extra)) {
                    if (mInfo != null) {
                        extra.setMediaId(mInfo.isMediaId());
                    }
                    String status = extra2String(extra);
                    LocalMatcher.instance().saveBreakpoint(mKey, status);
                    TraceUtils.errorOnce("[TAG] UploadService", "onFailed status:" + status + " key=" + mKey, "base");
                }
            }
        });
    }
    
    /**
     * Link from a task back to its owner, which UploadService implements.
     */
    public interface UploadTaskChannel {
        public void onUploadFinished(String key, Runnable postCommand);
    }
}
