/*
 * Holder for a sent text row: inflates the text-send layout and keeps the TextView that shows the
 * message text.
 */
package com.alibaba.wukong.demo.imkit.chat.viewholder;

import android.view.View;
import android.widget.TextView;

import com.alibaba.wukong.demo.R;

public class TextSendViewHolder extends SendViewHolder {
    public TextView chatting_content_tv;

    @Override
    protected void initChatView(View v) {
        chatting_content_tv = (TextView) v.findViewById(R.id.chatting_content_tv);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_item_text_send;
    }
}
