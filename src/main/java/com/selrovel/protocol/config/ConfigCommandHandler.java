/*
 * Parses the command text line by line and writes each recognized value straight into the static
 * Config fields, so it affects every later read of those fields.
 */
package com.selrovel.protocol.config;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.log.LogHelper;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.IoExecutor;

/**
 * "conf" command: lines of key=value (times in ms) that change Config. Unknown keys are logged.
 */
public class ConfigCommandHandler implements CommandHandler.Command {

    private final IoExecutor executor;

    public ConfigCommandHandler(IoExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(String args) throws Exception {
        if (args == null) {
            return;
        }
        for (String line : args.split("\n")) {
            int eq = line.indexOf('=');
            // A line with no '=', or with '=' as its first character, is skipped.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            // A value that is not a number throws NumberFormatException out of execute, and the
            // earlier lines stay applied; for "heartbeat=300000\ntimeout=abc" the heartbeat
            // becomes 300000 before the throw.
            long value = Long.parseLong(line.substring(eq + 1).trim());
            if ("heartbeat".equals(key)) {
                Config.HEARTBEAT_INTERVAL = value;
            } else if ("heartbeatMode".equals(key)) {
                // The cast to int keeps only the low 32 bits of the parsed long.
                Config.HEARTBEAT_MODE = (int) value;
            } else if ("timeout".equals(key)) {
                Config.REQUEST_TIMEOUT = value;
            } else {
                LogHelper.getLogger().warn("[Conf] unknown key " + key);
            }
        }
    }
}
