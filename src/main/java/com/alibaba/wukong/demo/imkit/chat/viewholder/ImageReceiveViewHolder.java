/*
 * Holder for a received image row: uses the image-receive layout and keeps its content view for
 * binding.
 */
package com.alibaba.wukong.demo.imkit.chat.viewholder;

import android.view.View;

import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.widget.MakeupImageView;

public class ImageReceiveViewHolder extends ReceiveViewHolder {
    public MakeupImageView chatting_content_iv;

    @Override
    protected void initChatView(View v) {
        // The id is chatting_content_tv, so this layout must give that id to a MakeupImageView.
        chatting_content_iv = (MakeupImageView) v.findViewById(R.id.chatting_content_tv);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_item_image_receive;
    }
}
