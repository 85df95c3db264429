/*
 * Holds one upload's request settings and resume state, which Uploader reads and advances on its
 * worker thread. The user agent and token become request headers, and the flags and extra
 * parameters go into the commit query. Uploader writes the id, the next fragment index and the
 * fragment size as the upload proceeds.
 */
package com.selrovel.protocol.upload;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters and progress of one upload. UpId names the upload on the server, UpIdx is the index
 * of the next fragment to send and UpFrag the fragment size, so a saved copy resumes where the
 * upload stopped.
 */
public class UploaderExtra {

    private String mUserAgent;
    private String mToken;
    private String mFilePath;
    /**
     * Null or empty means a fresh upload: Uploader then creates an id and resets the index, and a
     * non-200 answer sets it back to null.
     */
    private String mUpId;
    private int mUpIdx;
    /**
     * Zero or below is replaced by Uploader's default; it must not change across a resume, because
     * offsets are the index times this size.
     */
    private int mUpFrag;
    private long mUip;
    private String mMimeType;
    private boolean mPrivate;
    private boolean mHd;
    private boolean mMediaId;
    private boolean mWebpToJpg;
    private long mPointsSet;
    private final Map<String, String> mParameters = new HashMap<String, String>();

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getUpId() {
        return mUpId;
    }

    public void setUpId(String upId) {
        mUpId = upId;
    }

    public int getUpIdx() {
        return mUpIdx;
    }

    public void setUpIdx(int upIdx) {
        mUpIdx = upIdx;
    }

    public int getUpFrag() {
        return mUpFrag;
    }

    public void setUpFrag(int upFrag) {
        mUpFrag = upFrag;
    }

    public long getUip() {
        return mUip;
    }

    public void setUip(long uip) {
        mUip = uip;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        mPrivate = isPrivate;
    }

    public boolean isHd() {
        return mHd;
    }

    public void setHd(boolean hd) {
        mHd = hd;
    }

    public boolean isMediaId() {
        return mMediaId;
    }

    public void setMediaId(boolean mediaId) {
        mMediaId = mediaId;
    }

    public boolean isWebpToJpg() {
        return mWebpToJpg;
    }

    public void setWebpToJpg(boolean webpToJpg) {
        mWebpToJpg = webpToJpg;
    }

    public long getPointsSet() {
        return mPointsSet;
    }

    public void setPointsSet(long pointsSet) {
        mPointsSet = pointsSet;
    }

    /**
     * Returns the live map, so entries added through it are sent at commit too; entries with a
     * null value are left out there.
     */
    public Map<String, String> getParameters() {
        return mParameters;
    }

    public void putParameter(String key, String value) {
        mParameters.put(key, value);
    }
}
