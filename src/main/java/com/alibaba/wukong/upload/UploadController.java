/*
 * Pairs an uploader with its listener so a streaming upload can be committed later; commit passes
 * 30 * 1000 and the listener to commitStreaming, and does nothing without an uploader.
 */
package com.alibaba.wukong.upload;

import com.selrovel.protocol.upload.Uploader;

public class UploadController {

    private Uploader mUploader = null;
    private Uploader.OnFileUploadListener mListener = null;

    public UploadController(Uploader uploader, Uploader.OnFileUploadListener listener) {
        super();
        mUploader = uploader;
        mListener = listener;
    }

    public void commit() {
        if(null != mUploader) mUploader.commitStreaming(30 * 1000, mListener);
    }

}
