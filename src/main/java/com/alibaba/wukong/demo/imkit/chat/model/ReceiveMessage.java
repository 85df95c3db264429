/*
 * Received chat message: binds the sender's avatar into a ReceiveViewHolder, opens the sender's
 * profile when the avatar is tapped, and marks the message read the first time it is shown unread.
 */
package com.alibaba.wukong.demo.imkit.chat.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.wukong.demo.base.avatar.impl.AvatarMagicianImpl;
import com.alibaba.wukong.demo.imkit.base.ViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.ReceiveViewHolder;
import com.alibaba.wukong.demo.user.UserProfileActivity;

public class ReceiveMessage extends ChatMessage {

    @Override
    public void showChatMessage(Context context, ViewHolder holder) {
        // The holder passed in must be a ReceiveViewHolder, or the cast throws ClassCastException.
        showAvatar(context, (ReceiveViewHolder) holder);

        //若消息未读则调用readMessage()标示这条消息已读。
        if (!mMessage.iHaveRead()) {
            readMessage();
        }
    }

    public void showAvatar(final Context context, ReceiveViewHolder holder) {
        // holder.parentView is cast to ListView, so it must be a ListView or null.
        AvatarMagicianImpl.getInstance().setUserAvatar(holder.chatting_avatar, mMessage.senderId(),(ListView) holder.parentView);

        // The listener is set again on every bind, replacing the one from the row's previous
        // message, so a recycled row opens the right sender.
        holder.chatting_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserProfileActivity.class);
                // NEW_TASK lets the activity start from a context that is not an Activity;
                // CLEAR_TOP removes anything above an existing profile screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("user_open_id", mMessage.senderId());
                context.startActivity(intent);
            }
        });
    }

}
