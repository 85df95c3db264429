/*
 * Draws an own text row. It shows the creation time, asks AvatarMagicianImpl for the sender's
 * avatar, and sets the text. Unlike received rows, it has no receive-row base step.
 */
package com.alibaba.wukong.demo.imkit.chat.model;

import android.content.Context;
import android.widget.ListView;

import com.alibaba.wukong.demo.base.avatar.impl.AvatarMagicianImpl;
import com.alibaba.wukong.demo.imkit.base.ViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.TextSendViewHolder;
import com.alibaba.wukong.im.MessageContent;

/**
 * 自己发出的文本消息
 */
public class TextSendMessage extends ChatMessage {

    @Override
    public void showChatMessage(Context context, ViewHolder holder) {
        TextSendViewHolder h = (TextSendViewHolder) holder;
        showTime(context, h.chatting_time_tv);
        // parentView is the ListView that ChatAdapter.getView stores in the holder just before
        // this call.
        AvatarMagicianImpl.getInstance().setUserAvatar(h.chatting_avatar, mMessage.senderId(), (ListView) h.parentView);
        h.chatting_content_tv.setText(((MessageContent.TextContent) mMessage.messageContent()).text());
    }
}
