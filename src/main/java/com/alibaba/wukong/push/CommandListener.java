/*
 * Callback for a command push, receiving the command name and its raw bytes.
 */
package com.alibaba.wukong.push;

import com.alibaba.wukong.WKListener;

/**
 * 命令推送 (/push/command) 的监听者
 */
public interface CommandListener extends WKListener {

    void onCommand(String command, byte[] data);
}
