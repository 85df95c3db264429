/*
 * Holder for a received text row: inflates the text-receive layout and keeps the TextView that
 * shows the message text.
 */
package com.alibaba.wukong.demo.imkit.chat.viewholder;

import android.view.View;
import android.widget.TextView;

import com.alibaba.wukong.demo.R;

public class TextReceiveViewHolder extends ReceiveViewHolder {
    public TextView chatting_content_tv;

    @Override
    protected void initChatView(View v) {
        chatting_content_tv = (TextView) v.findViewById(R.id.chatting_content_tv);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_item_text_receive;
    }
}
