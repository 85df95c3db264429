/*
 * Draws a received image row. The receive-row base step runs first. Then the creation time is
 * shown, and Picasso loads the image content's url into the content view with a default image as
 * placeholder.
 */
package com.alibaba.wukong.demo.imkit.chat.model;

import android.content.Context;

import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.base.ViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.ImageReceiveViewHolder;
import com.alibaba.wukong.im.MessageContent;
import com.squareup.picasso.Picasso;

/**
 * 收到的图片消息，图片按 url 下载到气泡里
 */
public class ImageReceiveMessage extends ReceiveMessage {

    @Override
    public void showChatMessage(Context context, ViewHolder holder) {
        super.showChatMessage(context, holder);
        ImageReceiveViewHolder h = (ImageReceiveViewHolder) holder;
        showTime(context, h.chatting_time_tv);
        // The cast holds because ChatAdapter creates this row only for image content.
        String url = ((MessageContent.ImageContent) mMessage.messageContent()).url();
        Picasso.with(context).load(url).placeholder(R.drawable.chatting_default_image).into(h.chatting_content_iv);
    }
}
