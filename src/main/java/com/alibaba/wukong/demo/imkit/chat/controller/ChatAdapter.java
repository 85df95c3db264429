/*
 * Backs the chat ListView with ChatMessage rows built from IM messages. addMessages skips ids
 * already listed and wraps the rest by sender and content type, dropping types it cannot show. It
 * then re-sorts the whole list by creation time and refreshes the view. getView builds one of
 * three view holders per row type and lets the row's ChatMessage fill it.
 */
package com.alibaba.wukong.demo.imkit.chat.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.wukong.demo.imkit.base.ViewHolder;
import com.alibaba.wukong.demo.imkit.chat.model.ChatMessage;
import com.alibaba.wukong.demo.imkit.chat.model.ImageReceiveMessage;
import com.alibaba.wukong.demo.imkit.chat.model.TextReceiveMessage;
import com.alibaba.wukong.demo.imkit.chat.model.TextSendMessage;
import com.alibaba.wukong.demo.imkit.chat.viewholder.ImageReceiveViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.TextReceiveViewHolder;
import com.alibaba.wukong.demo.imkit.chat.viewholder.TextSendViewHolder;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 聊天消息列表：自己发的文本、收到的文本和图片各用一种行，其他类型的消息不显示。按发送时间排序。
 */
public class ChatAdapter extends BaseAdapter {
    private static final int TYPE_TEXT_SEND = 0;
    private static final int TYPE_TEXT_RECEIVE = 1;
    private static final int TYPE_IMAGE_RECEIVE = 2;

    private final Context mContext;
    private final long mMyOpenId;
    /**
     * Kept in creation-time order. Each entry's mMessage is set before it is added.
     */
    private final List<ChatMessage> mList = new ArrayList<ChatMessage>();

    public ChatAdapter(Context context, long myOpenId) {
        mContext = context;
        mMyOpenId = myOpenId;
    }

    public void addMessages(List<Message> messages) {
        for (Message message : messages) {
            // Checked against rows already present, including those added earlier in the same
            // call, so a message reported by both history and live updates appears once. Messages
            // dropped for their type are never stored, so they are converted again on each call.
            if (contains(message)) {
                continue;
            }
            ChatMessage chatMessage = toChatMessage(message);
            if (chatMessage != null) {
                chatMessage.mMessage = message;
                mList.add(chatMessage);
            }
        }
        // Sorting after every batch lets history and live messages arrive in any order.
        // Collections.sort is stable, so rows with equal times keep their insertion order.
        Collections.sort(mList, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                long l = lhs.mMessage.createdAt();
                long r = rhs.mMessage.createdAt();
                // Compares explicitly instead of subtracting longs, which could overflow for
                // far-apart values.
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        notifyDataSetChanged();
    }

    private boolean contains(Message message) {
        for (ChatMessage chatMessage : mList) {
            if (chatMessage.mMessage.messageId() == message.messageId()) {
                return true;
            }
        }
        return false;
    }

    private ChatMessage toChatMessage(Message message) {
        MessageContent content = message.messageContent();
        // Own messages get a row only for text. Other senders' messages get a row for text or
        // image content; anything else returns null.
        if (message.senderId() == mMyOpenId) {
            return content instanceof MessageContent.TextContent ? new TextSendMessage() : null;
        }
        if (content instanceof MessageContent.TextContent) {
            return new TextReceiveMessage();
        }
        if (content instanceof MessageContent.ImageContent) {
            return new ImageReceiveMessage();
        }
        return null;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list is re-sorted.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values of getItemViewType, 0 to 2, so the ListView recycles a
        // row only into a holder of the same type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = mList.get(position);
        if (chatMessage instanceof TextSendMessage) {
            return TYPE_TEXT_SEND;
        }
        // Anything that is not a text row is treated as an image row, since toChatMessage creates
        // only these three classes.
        return chatMessage instanceof TextReceiveMessage ? TYPE_TEXT_RECEIVE : TYPE_IMAGE_RECEIVE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            int type = getItemViewType(position);
            if (type == TYPE_TEXT_SEND) {
                holder = new TextSendViewHolder();
            } else if (type == TYPE_TEXT_RECEIVE) {
                holder = new TextReceiveViewHolder();
            } else {
                holder = new ImageReceiveViewHolder();
            }
            // 不挂到 ListView 上：ViewHolder.inflate 带父容器时会把行加进父容器并返回父容器
            convertView = holder.inflate(mContext, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Refreshed on every bind, because a recycled holder may have served another row.
        holder.position = position;
        holder.parentView = parent;
        mList.get(position).showChatMessage(mContext, holder);
        return convertView;
    }
}
