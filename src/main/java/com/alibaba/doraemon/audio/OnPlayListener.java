/*
 * Callbacks, each keyed by URL, for play state, the start and finish of the request for that URL,
 * playback position against duration, and errors with a code and a reason.
 */
package com.alibaba.doraemon.audio;

/**
 * 语音播放的状态回调
 */
public interface OnPlayListener {

    void onPlayStateListener(String url, int state);

    void onRequestStart(String url);

    void onRequestFinsh(String url, int code);

    void onProgressListener(String url, int pos, int duration);

    void onPlayErrorListener(String url, int code, String reason);
}
