/*
 * Holds the single process-wide Logger and the current LogWriter. setLogDir attaches a new writer
 * to that logger, so lines at info level or above also reach the file.
 */
package com.selrovel.protocol.log;

import java.io.File;

public class LogHelper {

    private static final Logger logger = new Logger();
    private static LogWriter writer;

    public static Logger getLogger() {
        return logger;
    }

    public static void setPrinter(LogPrinter printer) {
        logger.setPrinter(printer);
    }

    /**
     * A null dir (no external storage) keeps logging to the printer only.
     */
    public static synchronized void setLogDir(File dir) {
        // A null dir also leaves any earlier writer in place.
        if (dir != null) {
            writer = new LogWriter(dir);
            logger.setWriter(writer);
        }
    }

    public static synchronized LogWriter getLogWriter() {
        return writer;
    }
}
