/*
 * Holds, in one volatile field, the id of the conversation whose chat window is open, or null when
 * none is; ChatActivity sets and clears it.
 */
package com.alibaba.wukong.demo.imkit.chat.controller;

/**
 * 记录当前打开的聊天窗口对应的会话
 */
public class ChatWindowManager {

    private static final ChatWindowManager sInstance = new ChatWindowManager();

    private volatile String mCurrentChatCid;

    public static ChatWindowManager getInstance() {
        return sInstance;
    }

    /**
     * 打开聊天窗口时设置当前会话 ID
     */
    public void setCurrentChatCid(String cid) {
        mCurrentChatCid = cid;
    }

}
