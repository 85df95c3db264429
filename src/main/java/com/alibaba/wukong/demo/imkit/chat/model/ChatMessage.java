/*
 * Base for chat list rows. ChatAdapter sets mMessage before any other call. Subclasses draw that
 * message into their matching ViewHolder in showChatMessage, and showTime writes the message's
 * creation time into a row's time view.
 */
package com.alibaba.wukong.demo.imkit.chat.model;

import android.content.Context;
import android.widget.TextView;

import com.alibaba.wukong.demo.imkit.base.ViewHolder;
import com.alibaba.wukong.demo.imkit.widget.DateUtil;
import com.alibaba.wukong.im.Message;

/**
 * 聊天列表的一行消息，包着 IM 的 Message，由子类画到对应的 ViewHolder 上。
 */
public abstract class ChatMessage {
    public Message mMessage;

    /**
     * 标记这条消息已读
     */
    public void readMessage() {
        mMessage.read();
    }

    /**
     * 行首显示消息时间
     */
    protected void showTime(Context context, TextView timeView) {
        timeView.setText(DateUtil.formatRimetShowTime(context, mMessage.createdAt(), false));
    }

    public abstract void showChatMessage(Context context, ViewHolder holder);
}
