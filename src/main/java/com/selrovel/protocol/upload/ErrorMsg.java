/*
 * Failure reasons an upload reports to its listener, each with a fixed negative numeric code and a
 * short English reason. Uploader chooses one by what went wrong: missing parameters, an unreadable
 * file, a network failure or a non-200 answer.
 */
package com.selrovel.protocol.upload;

/**
 * Why an upload failed, as reported to Uploader.OnFileUploadListener.onFailed.
 */
public class ErrorMsg {

    public enum EStatus {
        PARAM_ERROR(-1001, "invalid upload parameters"),
        FILE_ERROR(-1002, "file can not be read"),
        NETWORK_ERROR(-1003, "network error"),
        SERVER_ERROR(-1004, "upload refused by the server");

        private final int mCode;
        private final String mReason;

        EStatus(int code, String reason) {
            mCode = code;
            mReason = reason;
        }

        public int code() {
            return mCode;
        }

        public String reason() {
            return mReason;
        }
    }
}
