/*
 * Writes a business error code as an info line, e.g. "[Biz] err 42".
 */
package com.selrovel.protocol.log;

public class BizLogger {

    public static void logErrCode(int code) {
        LogHelper.getLogger().info("[Biz] err " + code);
    }
}
