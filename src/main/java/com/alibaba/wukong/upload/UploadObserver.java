/*
 * Receives progress, success with a media id, or failure with a code for each upload, identified
 * by its requestId.
 */
package com.alibaba.wukong.upload;

/**
 * 上传的观察者
 */
public interface UploadObserver {

    void updateUploadProgress(String requestId, int total, int offset, int percent);

    void onUploadFinished(String requestId, String mediaId);

    void onUploadFail(String requestId, int code, String reason);
}
