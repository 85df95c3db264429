/*
 * Plays audio from a path with one MediaPlayer: start sets the data source and prepares in the
 * background, and onPrepared starts playback once preparation ends.
 */
package com.bridevio.cover.util;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 语音播放: plays one url at a time; callers reset mPlayer before start().
 */
public class UPlayer implements MediaPlayer.OnPreparedListener {
	private static final String TAG = "UPlayer";

	public MediaPlayer mPlayer;
	private String mPath;

	public UPlayer(String path) {
		mPath = path;
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
	}

	public void start(String path) {
		mPath = path;
		try {
			mPlayer.setDataSource(mPath);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// Errors from setting the source or preparing are only logged.
			Log.e(TAG, "start:" + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
