/*
 * Draws a received text row: the receive-row base step runs first, then the creation time and the
 * message text are shown.
 */
package com.alibaba.wukong.demo.imkit.chat.model;

import android.content.Context;

import com.alibaba.wukong.demo.imkit.base.ViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.TextReceiveViewHolder;
import com.alibaba.wukong.im.MessageContent;

/**
 * 收到的文本消息
 */
public class TextReceiveMessage extends ReceiveMessage {

    @Override
    public void showChatMessage(Context context, ViewHolder holder) {
        super.showChatMessage(context, holder);
        TextReceiveViewHolder h = (TextReceiveViewHolder) holder;
        showTime(context, h.chatting_time_tv);
        // The cast holds because ChatAdapter creates this row only for text content.
        h.chatting_content_tv.setText(((MessageContent.TextContent) mMessage.messageContent()).text());
    }
}
