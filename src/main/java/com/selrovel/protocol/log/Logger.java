/*
 * Sends each line first to the printer, then to the file writer. Both fields are volatile, so a
 * setter called on one thread is seen by logging threads. Each field is read once into a local, so
 * it cannot change in the middle of a call.
 */
package com.selrovel.protocol.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK logger: every line goes to the printer and, once a log directory is set, to the file.
 */
public class Logger {

    private volatile LogPrinter printer;
    private volatile LogWriter writer;

    void setPrinter(LogPrinter printer) {
        this.printer = printer;
    }

    void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public void info(String msg) {
        log(Log.INFO, msg, null);
    }

    public void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    public void error(String msg, Throwable e) {
        log(Log.ERROR, msg, e);
    }

    private void log(int level, String msg, Throwable e) {
        LogPrinter p = printer;
        if (p != null) {
            p.print(level, msg, e);
        }
        LogWriter w = writer;
        // Only info, warn and error lines reach the file; debug lines go to the printer only.
        if (w != null && level >= Log.INFO) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            // The line is the time of day, then the message, then the exception's toString if
            // there is one, e.g. "12:00:01.250 msg".
            w.write(time + " " + msg + (e != null ? " " + e : ""));
        }
    }
}
