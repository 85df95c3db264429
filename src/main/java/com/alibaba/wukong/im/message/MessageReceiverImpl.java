package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageReceiver;
import com.alibaba.wukong.im.User;

/**
 * Plain holder of a receiver and its read status. Both fields are public, may be null, and are
 * returned as set.
 */
public class MessageReceiverImpl implements MessageReceiver {

    public User mUser;
    public Message.ReadStatus mStatus;

    @Override
    public User user() {
        return mUser;
    }

    @Override
    public Message.ReadStatus readStatus() {
        return mStatus;
    }
}
