/*
 * Sends image and voice messages through the IM SDK from one shared instance. init keeps the
 * application Context, whose cache directory holds recordings and compressed images, so it must be
 * called first. Starting a recording opens a new AMR file and remembers the conversation and start
 * time. Ending it stops the recorder and sends that file with the measured duration. Album images
 * are sent as the original file or as a downscaled JPEG copy. Recording state lives in fields used
 * by the two synchronized methods.
 */
package com.alibaba.wukong.demo.imkit.base.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.imkit.base.MessageSender;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 发送图片和语音消息：语音用 MediaRecorder 录成 AMR 文件，结束时按文件发送，上传由 IM SDK 完成
 */
public class MessageSenderImpl implements MessageSender {

    private static final String TAG = "MessageSenderImpl";
    /** 非原图时长边压到这个像素以内 */
    private static final int MAX_SIDE = 1280;

    /**
     * With one instance there is one recording at a time; a new begin drops any recording still
     * running.
     */
    private static final MessageSenderImpl sInstance = new MessageSenderImpl();

    private Context mContext;
    private MediaRecorder mRecorder;
    private File mAudioFile;
    private FileOutputStream mAudioOut;
    /**
     * Taken from elapsedRealtime, which is unaffected by wall-clock changes, so the duration is a
     * plain millisecond difference.
     */
    private long mAudioBegin;
    private Conversation mAudioConversation;

    public static MessageSenderImpl getInstance() {
        return sInstance;
    }

    @Override
    public void init(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    @Override
    public synchronized void benginAudioRecordAndSend(Conversation conversation) {
        // Frees any earlier recorder and stream first; that recording is discarded, not sent.
        releaseRecorder();
        File dir = new File(mContext.getCacheDir(), "audio");
        dir.mkdirs();
        mAudioFile = new File(dir, System.currentTimeMillis() + ".amr");
        mRecorder = new MediaRecorder();
        try {
            mAudioOut = new FileOutputStream(mAudioFile);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The recorder writes to the descriptor of the stream opened above, so the stream
            // stays open until releaseRecorder closes it.
            mRecorder.setOutputFile(mAudioOut.getFD());
            mRecorder.prepare();
            mRecorder.start();
            mAudioBegin = SystemClock.elapsedRealtime();
            // The conversation is stored only after start succeeds. A failed start leaves
            // mRecorder null, so endAudioSend then does nothing.
            mAudioConversation = conversation;
        } catch (Exception e) {
            Log.e(TAG, "record start failed", e);
            releaseRecorder();
        }
    }

    @Override
    public synchronized void endAudioSend() {
        if (mRecorder == null) {
            return;
        }
        // Measured before stop: a start at 10000 and an end at 13500 give 3500 ms.
        long duration = SystemClock.elapsedRealtime() - mAudioBegin;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // 录音太短时 stop 会失败，此时不发送
            Log.e(TAG, "record stop failed", e);
            releaseRecorder();
            return;
        }
        // Recorder and stream are released before the message is built, so the file is closed when
        // passed to the builder.
        releaseRecorder();
        Message message = IMEngine.getIMService(MessageBuilder.class)
                .buildAudioMessage(mAudioFile.getAbsolutePath(), duration, new ArrayList<Integer>());
        send(message, mAudioConversation);
    }

    @Override
    public void sendAlbumImage(String path, Conversation conversation, boolean isOrigin) {
        // A null path from compress aborts the send without a message.
        String picPath = isOrigin ? path : compress(path);
        if (picPath == null) {
            return;
        }
        Message message = IMEngine.getIMService(MessageBuilder.class)
                .buildImageMessage(picPath, new File(picPath).length(), 0);
        send(message, conversation);
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mAudioOut != null) {
            try {
                mAudioOut.close();
            } catch (IOException e) {
                Log.e(TAG, "close record file failed", e);
            }
            mAudioOut = null;
        }
    }

    /**
     * 把图片缩到长边不超过 MAX_SIDE，存成缓存目录下的 JPEG；失败时返回 null
     */
    private String compress(String path) {
        // The first pass reads only the dimensions into options, without decoding pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the long side divided by it is at most MAX_SIDE. A
        // 4000x3000 image gives 4000, then 2000, then 1000, so it decodes at 1000x750. Because the
        // factor is a power of two, the result can fall well under 1280.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        File out = new File(mContext.getCacheDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "compress failed", e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Results are only logged; callers are not told whether the send succeeded.
     */
    private void send(Message message, Conversation conversation) {
        message.sendTo(conversation, new Callback<Message>() {
            @Override
            public void onSuccess(Message message) {
                Log.i(TAG, "sent " + message.messageId());
            }

            @Override
            public void onException(String code, String reason) {
                Log.e(TAG, "send failed code=" + code + " reason=" + reason);
            }

            @Override
            public void onProgress(Message message, int progress) {
            }
        });
    }
}
