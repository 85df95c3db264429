/*
 * Runs one background task on the given executor that deletes old files ending in ".log" from the
 * log writer's directory; files with other names are kept.
 */
package com.selrovel.protocol.log;

import com.selrovel.protocol.thread.IoExecutor;

import java.io.File;

/**
 * Deletes log files older than 7 days, once at start.
 */
public class LogCleaner {

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
     */
    static final long KEEP = 7L * 24 * 3600 * 1000;

    public static void start(IoExecutor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogWriter writer = LogHelper.getLogWriter();
                // With no writer, or a directory that cannot be listed, nothing is deleted.
                File[] files = writer == null ? null : writer.getDir().listFiles();
                if (files == null) {
                    return;
                }
                long limit = System.currentTimeMillis() - KEEP;
                for (File f : files) {
                    if (f.getName().endsWith(".log") && f.lastModified() < limit) {
                        f.delete();
                    }
                }
            }
        });
    }
}
