package com.alibaba.wukong.demo.imkit.chat.viewholder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatViewHoldersTest {

    @Test
    public void eachRowBindsItsContentAndAvatar() {
        Context context = RuntimeEnvironment.getApplication();
        TextSendViewHolder send = new TextSendViewHolder();
        View row = send.inflate(context, null);
        assertSame(row.findViewById(com.alibaba.wukong.demo.R.id.chatting_content_tv), send.chatting_content_tv);
        assertNotNull(send.chatting_avatar);

        TextReceiveViewHolder text = new TextReceiveViewHolder();
        text.inflate(context, null);
        assertNotNull(text.chatting_content_tv);
        assertNotNull(text.chatting_avatar);

        // the image row keeps the text rows' content id, on a MakeupImageView
        ImageReceiveViewHolder image = new ImageReceiveViewHolder();
        image.inflate(context, null);
        assertNotNull(image.chatting_content_iv);
        assertNotNull(image.chatting_avatar);
    }
}
