package com.alibaba.wukong.im;

import com.alibaba.wukong.im.message.MessageReadTask;

/**
 * Start-up work of the IM module: the read-status task is created now, so that the read receipts
 * confirmed through sync (also those sent before this launch) reach the message cache.
 */
public class ImStartupTask {

    public ImStartupTask() {
        MessageReadTask.getInstance();
    }
}
