/*
 * Flushes the attached LogWriter each time onHeartBeat runs and each time the command runs. Before
 * flushing for a command, it logs the command and the engine's connection state if a Logger is
 * attached. Both attach calls are optional; with no writer, flushing and deleting do nothing.
 */
package com.selrovel.protocol.log;

import com.selrovel.protocol.LwpEngine;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.IoExecutor;

import java.io.File;

/**
 * Owns the log file: flushes it on each heartbeat and on the server's "log" command, and deletes
 * it on request.
 */
public class LogManager implements CommandHandler.Command {

    private final IoExecutor executor;
    private final LwpEngine engine;
    private Logger logger;
    private LogWriter writer;

    public LogManager(IoExecutor executor, LwpEngine engine) {
        this.executor = executor;
        this.engine = engine;
    }

    public void attach(Logger logger) {
        this.logger = logger;
    }

    public void attach(LogWriter writer) {
        this.writer = writer;
    }

    public void onHeartBeat() {
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void execute(String args) {
        if (logger != null) {
            logger.info("[Log] command " + args + " connected=" + engine.isConnected());
        }
        onHeartBeat();
    }

    public void deleteAll() {
        if (writer == null) {
            return;
        }
        // Closing first drops the open file. A later LogWriter.write opens a new one, because its
        // writer is then null.
        writer.close();
        File[] files = writer.getDir().listFiles();
        if (files != null) {
            // Every file in the directory is deleted, not only ".log" files.
            for (File f : files) {
                f.delete();
            }
        }
    }
}
