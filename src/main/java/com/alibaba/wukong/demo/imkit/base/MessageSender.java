package com.alibaba.wukong.demo.imkit.base;

import android.app.Activity;

import com.alibaba.wukong.im.Conversation;

/**
 * 聊天窗口发送图片和语音消息
 */
public interface MessageSender {

    /**
     * 绑定聊天窗口，录音文件放在它的缓存目录
     */
    void init(Activity activity);

    /**
     * 开始录音，{@link #endAudioSend()} 时把录音发到会话
     */
    void benginAudioRecordAndSend(Conversation conversation);

    /**
     * 结束录音并发送
     */
    void endAudioSend();

    /**
     * 发送相册中的一张图片
     *
     * @param path         图片文件路径
     * @param conversation 目标会话
     * @param isOrigin     true 发原图，false 先压缩再发
     */
    void sendAlbumImage(String path, Conversation conversation, boolean isOrigin);
}
