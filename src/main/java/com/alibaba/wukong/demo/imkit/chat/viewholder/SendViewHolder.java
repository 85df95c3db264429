/*
 * Binds the parts every sent-message row shares, the time label and the avatar, then hands the
 * same row view to the subclass's initChatView so it can find its own content views.
 */
package com.alibaba.wukong.demo.imkit.chat.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.base.ViewHolder;

/**
 * 发出的消息行：时间和自己的头像，内容由子类在 initChatView 里取。
 */
public abstract class SendViewHolder extends ViewHolder {
    public TextView chatting_time_tv;
    public ImageView chatting_avatar;

    @Override
    protected void initView(View v) {
        chatting_time_tv = (TextView) v.findViewById(R.id.chatting_time_tv);
        chatting_avatar = (ImageView) v.findViewById(R.id.chatting_avatar);
        // Runs only after both shared fields are set, so a subclass may already use them inside
        // initChatView.
        initChatView(v);
    }

    protected abstract void initChatView(View v);
}
