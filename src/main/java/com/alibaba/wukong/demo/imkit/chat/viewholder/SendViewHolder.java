package com.alibaba.wukong.demo.imkit.chat.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.base.ViewHolder;

/**
 * 发出的消息行：时间、自己的头像、发送中/失败状态和未读数，内容由子类在 initChatView 里取。
 */
public abstract class SendViewHolder extends ViewHolder {
    public TextView chatting_time_tv;
    public ImageView chatting_avatar;
    public ProgressBar chatting_status_progress;
    public ImageView chatting_notsuccess_iv;
    public TextView chatting_unreadcount_tv;

    @Override
    protected void initView(View v) {
        chatting_time_tv = (TextView) v.findViewById(R.id.chatting_time_tv);
        chatting_avatar = (ImageView) v.findViewById(R.id.chatting_avatar);
        chatting_status_progress = (ProgressBar) v.findViewById(R.id.chatting_status_progress);
        chatting_notsuccess_iv = (ImageView) v.findViewById(R.id.chatting_notsuccess_iv);
        chatting_unreadcount_tv = (TextView) v.findViewById(R.id.chatting_unreadcount_tv);
        initChatView(v);
    }

    protected abstract void initChatView(View v);
}
