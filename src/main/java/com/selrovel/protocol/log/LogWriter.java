/*
 * Keeps one open file writer and reopens it whenever the day's file name changes, so writes after
 * midnight go to the next day's file. Every method locks the instance.
 */
package com.selrovel.protocol.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to "lwp-yyyyMMdd.log" in the log directory; buffered until flush.
 */
public class LogWriter {

    private final File dir;
    private Writer writer;
    private String fileName;

    public LogWriter(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    public synchronized void write(String line) {
        // Built from today's date on each call; a new day gives a new name and therefore a new
        // file.
        String name = "lwp-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
        try {
            if (writer == null || !name.equals(fileName)) {
                close();
                dir.mkdirs();
                // Opens in append mode, so reopening the same day's file keeps its earlier lines.
                writer = new FileWriter(new File(dir, name), true);
                fileName = name;
            }
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            // A failed open or write closes the writer, and the next write tries to open the file
            // again.
            close();
        }
    }

    public synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
            }
        }
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            }
            writer = null;
        }
    }
}
