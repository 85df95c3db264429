package com.alibaba.doraemon.impl.trace;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供文件存储功能
 *  + 3s定时刷入
 *  + 1024缓冲区
 *  + 崩溃时强制刷入
 */
public class FileLogger implements Handler.Callback {

    private static final String      TAG                 = FileLogger.class.getSimpleName();

    public static final String[]     sFileNames          = { "trace_info.log", "trace_error.log" };

    // 灰度监控 用户id
    public static final String[]     sAttentionUsers     = {"22003",
                                                            "21097",
                                                            "21105",
                                                            "21050",
                                                            "21074",
                                                            "23005",
                                                            };

    private static final int         MEMORY_TYPE         = 1;
    private static final int         SDCARD_TYPE         = 0;
    private static final String      MOTU_MODULE_NAME    = "Trace";
    private static final String      MOTU_MONITOR_POINT  = "FileSize";
    private static final Map<String, FileLogger> sCache  = new HashMap<String, FileLogger>();

    private static final List<String> sCategorys         = new ArrayList<String>();

    private static final int         LOG_STRBUFFER_SIZE  = 1024;

    private int                      mStorageType        = SDCARD_TYPE;
    private String                   mStorageDir         = null;
    private String                   mCategory           = null;

    private final SimpleDateFormat   mFileNameSdf        = new SimpleDateFormat("yyyy-MM-dd-HH");
    private OpenedFile[]             mOpenedFiles        = new OpenedFile[2];
    private StringBuilder[]          mStringBuilders     = new StringBuilder[2];

    private Handler                  mMainHandler;

    class OpenedFile {
        public FileChannel mFileChannel;
        public File        mFile;
    }

    private FileLogger(String category){
        mCategory = category;

        mMainHandler = new Handler(Looper.getMainLooper(), this);

        createStorageDir();

        com.alibaba.doraemon.threadpool.Thread thread =
                (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        if (null != thread) {
            thread.addThread2Group(TAG);
            thread.setGroupConcurrents(1);
            thread.start(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 删除过期文件
                        File file = new File(mStorageDir);
                        if (file.isDirectory()) {
                            File[] files = file.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    if (!f.isDirectory()) {
                                        String fileName = f.getName();
                                        String dtStr = fileName.substring(0, fileName.indexOf("."));
                                        if (isNeedDel(dtStr)) {
                                            f.delete();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ne) {
                        ne.printStackTrace();
                    }
                }
            });
        }

        mStringBuilders[0] = new StringBuilder(2 * LOG_STRBUFFER_SIZE);
        mStringBuilders[1] = new StringBuilder(2 * LOG_STRBUFFER_SIZE);

        CrashMonitor crashMonitor = (CrashMonitor) Doraemon.getArtifact("CRASHMONITOR");
        if (crashMonitor != null) {
            crashMonitor.registerCrashHandler(crashListener);
        }
    }

    public static FileLogger getFileLogger(String category) {
        if (TextUtils.isEmpty(category)) {
            category = "_default";
        }
        synchronized (sCache) {
            FileLogger logger = sCache.get(category);
            if (logger == null) {
                logger = new FileLogger(category);
                sCache.put(category, logger);
                sCategorys.add(category);
            }
            return logger;
        }
    }

    /**
     * 记录日志
     *
     * @param msg
     */
    public synchronized void traceLog(String msg, int level) {
        String buffer;
        synchronized (mStringBuilders[level]) {
            if (!mMainHandler.hasMessages(level)) {
                mMainHandler.sendEmptyMessageDelayed(level, 3000);
            }
            mStringBuilders[level].append(msg);
            if (mStringBuilders[level].length() < LOG_STRBUFFER_SIZE) {
                return;
            }
            buffer = mStringBuilders[level].toString();
            mStringBuilders[level].setLength(0);
        }

        asynWriteStr2File(level, buffer, false);
    }

    public void syncWriteTrace2File(String str, int level) {
        FileChannel writer;
        if (str != null && (writer = getLogFileWriter(level)) != null) {
            try {
                ByteBuffer bb = ByteBuffer.wrap(str.getBytes());
                writer.write(bb);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class FileWriteRunnable implements Runnable {
        private String mTrace;
        private boolean mNeedNotify;
        private int mTraceType;

        public FileWriteRunnable(String trace, int type, boolean notify) {
            mTrace = trace;
            mTraceType = type;
            mNeedNotify = notify;
        }

        @Override
        public void run() {
            syncWriteTrace2File(mTrace, mTraceType);
            if (mNeedNotify) {
                synchronized (FileLogger.this) {
                    FileLogger.this.notify();
                }
            }
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        String buffer;
        synchronized (mStringBuilders[msg.what]) {
            if (mStringBuilders[msg.what].length() > 0) {
                buffer = mStringBuilders[msg.what].toString();
                mStringBuilders[msg.what].setLength(0);
            } else {
                return true;
            }
        }
        asynWriteStr2File(msg.what, buffer, false);
        return true;
    }

    /**
     * 强制flush日志到文件中
     */
    public void forceFlush() {
        File dir = createStorageDir();
        if (null == dir) {
            return;
        }
        synchronized (this) {
            boolean waiting = false;
            synchronized (mStringBuilders[SDCARD_TYPE]) {
                if (mStringBuilders[SDCARD_TYPE].length() > 0) {
                    String buffer = mStringBuilders[SDCARD_TYPE].toString();
                    boolean notify = mStringBuilders[MEMORY_TYPE].length() > 0 ? false : true;
                    asynWriteStr2File(SDCARD_TYPE, buffer, notify);
                    waiting = true;
                    mStringBuilders[SDCARD_TYPE].setLength(0);
                }
            }
            synchronized (mStringBuilders[MEMORY_TYPE]) {
                if (mStringBuilders[MEMORY_TYPE].length() > 0) {
                    String buffer = mStringBuilders[MEMORY_TYPE].toString();
                    asynWriteStr2File(MEMORY_TYPE, buffer, true);
                    waiting = true;
                    mStringBuilders[MEMORY_TYPE].setLength(0);
                }
            }
            if (waiting) {
                try {
                    this.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 将指定时间内的内容 按指定级别(0-info.log /1-error.log) 拷贝到指定OutputStream 中
     *
     * @param startDate
     * @param endDate
     * @param level
     * @param os
     */
    public void cloneLog(Date startDate, Date endDate, int level, OutputStream os) {
        if (TextUtils.isEmpty(mCategory) || startDate == null || endDate == null || startDate.after(endDate)) {
            return;
        }
        // 立刻先flush 保证最近的log 都被记录进去
        forceFlush();

        File logFileDir = createStorageDir();
        if (null == logFileDir) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String dtStart = sdf.format(startDate);
        String dtEnd = sdf.format(endDate);
        readLogFormDir(logFileDir, dtStart, dtEnd, level, os);
    }

    /**
     * 将指定时间内的内容 按指定级别(0-info.log /1-error.log) 导出所有分类
     *
     * @param startDate
     * @param endDate
     * @param level
     * @param os
     */
    public static void cloneAllLog(Date startDate, Date endDate, int level, OutputStream os) {
        if (startDate == null || endDate == null || startDate.after(endDate)) {
            return;
        }

        List<FileLogger> loggers = null;
        synchronized (sCache) {
            if (sCache.size() > 0) {
                loggers = new ArrayList<FileLogger>();
                for (Map.Entry<String, FileLogger> entry : sCache.entrySet()) {
                    loggers.add(entry.getValue());
                }
            }
        }

        // 立刻先flush 保证最近的log 都被记录进去
        if (loggers != null) {
            for (FileLogger logger : loggers) {
                logger.forceFlush();
            }
        }

        File logFileRootDir = getUserStorageDir();
        if (null == logFileRootDir) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String dtStart = sdf.format(startDate);
        String dtEnd = sdf.format(endDate);
        readLogFormDir(logFileRootDir, dtStart, dtEnd, level, os);
    }

    /**
     * 将指定时间内的内容 按指定级别(0-info.log /1-error.log) 拷贝指定用户到OutputStream 中
     *
     * @param userId 用户Id
     * @param startDate
     * @param endDate
     * @param level
     * @param os
     */
    public static void cloneAllLog(String userId, Date startDate, Date endDate, int level, OutputStream os) {
        if (TextUtils.isEmpty(userId) || startDate == null || endDate == null || startDate.after(endDate)) {
            return;
        }

        List<FileLogger> loggers = null;
        synchronized (sCache) {
            if (sCache.size() > 0) {
                loggers = new ArrayList<FileLogger>();
                for (Map.Entry<String, FileLogger> entry : sCache.entrySet()) {
                    loggers.add(entry.getValue());
                }
            }
        }

        // 立刻先flush 保证最近的log 都被记录进去
        if (loggers != null) {
            for (FileLogger logger : loggers) {
                logger.forceFlush();
            }
        }

        File logFileRootDir = getUserStorageDir();
        if (null == logFileRootDir) {
            return;
        }

        File logFileDir = new File(logFileRootDir, userId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        String dtStart = sdf.format(startDate);
        String dtEnd = sdf.format(endDate);
        readLogFormDir(logFileDir, dtStart, dtEnd, level, os);
    }

    // 获取以用户id为目录的 根目录
    private static File getUserStorageDir() {
        File file = null;
        String path = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append("/Android/data/")
                        .append(Doraemon.getContext().getPackageName())
                        .append(File.separator).append("files")
                        .append(File.separator).append("trace")
                        .toString();
                file = new File(path);
                if (file.isDirectory() || file.mkdirs()) {
                    return file;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // 外部存储不可用时存入应用内部 files 目录
        path = new StringBuilder().append(Doraemon.getContext().getFilesDir().getPath()).append(File.separator)
                .append("data").append(File.separator).append("trace")
                .toString();
        file = new File(path);
        if (file.isDirectory() || file.mkdirs()) {
            return file;
        }

        return null;
    }

    /**
     * 从fromStr ~ toStr取出所有动录的log文件数据放入 os流中
     *
     * @param dir
     * @param fromStr
     * @param toStr
     * @param level
     * @param os
     */
    private static void readLogFormDir(File dir, String fromStr, String toStr, int level,
                                       OutputStream os) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                readLogFormDir(f, fromStr, toStr, level, os);
                continue;
            }
            byte[] bytes = ByteArrayPool.getBuf(2 * LOG_STRBUFFER_SIZE);
            try {
                String fn = f.getName();
                String suffix = "." + sFileNames[level];
                if (!fn.endsWith(suffix)) {
                    continue;
                }
                String partS = fn.substring(0, fn.indexOf("."));
                if (partS.compareTo(fromStr) >= 0 && partS.compareTo(toStr) <= 0) {
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        while (true) {
                            int len = fis.read(bytes);
                            if (-1 == len) {
                                break;
                            }
                            os.write(bytes, 0, len);
                        }
                    } finally {
                        fis.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ByteArrayPool.returnBuf(bytes);
            }
        }
    }

    private FileChannel getLogFileWriter(int type) {
        Date now = new Date();
        boolean isRecord = false;
        String fileName = new StringBuilder().append(mFileNameSdf.format(now)).append(".")
                .append(sFileNames[type]).toString();

        // 如果文件存在 并且通道也正常就直接返回
        if (mOpenedFiles[type] != null && mOpenedFiles[type].mFile != null
                && mOpenedFiles[type].mFile.getAbsolutePath().endsWith(fileName)
                && mOpenedFiles[type].mFileChannel != null && mOpenedFiles[type].mFileChannel.isOpen()
                && mOpenedFiles[type].mFile.exists()) {
            return mOpenedFiles[type].mFileChannel;
        }

        // 文件不存在 或者通道关闭了
        if (mOpenedFiles[type] == null) {
            mOpenedFiles[type] = new OpenedFile();
        }

        if (mOpenedFiles[type] != null && mOpenedFiles[type].mFileChannel != null) {
            try {
                mOpenedFiles[type].mFileChannel.close();

                if (!mOpenedFiles[type].mFile.getAbsolutePath().endsWith(fileName)) {
                    recordLogSize(mOpenedFiles[type].mFile.getAbsolutePath(), mOpenedFiles[type].mFile.length());
                    isRecord = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mOpenedFiles[type].mFile = new File(mStorageDir + File.separator + fileName);
        try {
            //如果当前文件夹下有上一小时的文件没有记录到大小，则进行记录
            if (!isRecord && !mOpenedFiles[type].mFile.exists()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                String tmpFileName = new StringBuilder().append(mFileNameSdf.format(calendar.getTime())).append(".")
                        .append(sFileNames[type]).toString();
                File tmpFile = new File(mStorageDir + File.separator + tmpFileName);
                if (tmpFile.exists()) {
                    recordLogSize(tmpFile.getAbsolutePath(), tmpFile.length());
                }
            }

            // 创建目录
            mOpenedFiles[type].mFile.getParentFile().mkdirs();
            mOpenedFiles[type].mFileChannel = new FileOutputStream(mOpenedFiles[type].mFile.getAbsolutePath(), true)
                    .getChannel();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return mOpenedFiles[type].mFileChannel;
    }

    // 返回存储字符文件的目录名
    private File createStorageDir() {
        File file = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mStorageDir = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append("/Android/data/")
                        .append(Doraemon.getContext().getPackageName())
                        .append("/files/trace/").append(mCategory)
                        .toString();
                file = new File(mStorageDir);
                if (file.isDirectory() || file.mkdirs()) {
                    mStorageType = SDCARD_TYPE;
                    return file;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // 外部存储不可用时存入应用内部 files 目录
        mStorageDir = new StringBuilder().append(Doraemon.getContext().getFilesDir().getPath())
                .append(File.separator).append("data").append(File.separator)
                .append("trace").append(File.separator).append(mCategory).toString();
        file = new File(mStorageDir);
        if (!(file.isDirectory() || file.mkdirs())) {
            return null;
        }
        mStorageType = MEMORY_TYPE;
        return file;
    }

    private boolean isNeedDel(String dateStr) {
        Calendar nowCl = Calendar.getInstance();
        int delOverdue = mStorageType == MEMORY_TYPE ? 5 : 10;// 5 or 10
        nowCl.add(Calendar.DAY_OF_MONTH, delOverdue * -1);// 计算过期时间
        Date delDate = nowCl.getTime();

        try {
            Date crdate = mFileNameSdf.parse(dateStr);
            return crdate.before(delDate);
        } catch (ParseException e) {
        }
        return true;// 未知的文件直接删除
    }

    protected void asynWriteStr2File(int type, String str, boolean markNotify) {
        if (str == null) {
            return;
        }

        com.alibaba.doraemon.threadpool.Thread thread =
                (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        if (null != thread) {
            thread.addThread2Group(TAG);
            thread.setPriority(Priority.LOW);
            thread.start(new FileWriteRunnable(str, type, markNotify));
        }
    }

    private void recordLogSize(String path, long fileSize) {
        Statistics statistics = (Statistics)Doraemon.getArtifact("STATISTICS");

        if (statistics != null) {
            final String uid = statistics.getUid();
            if (Doraemon.MODE_GRAY == Doraemon.getRunningMode() && isAttentionUser(uid)) {
                statistics.commitCountEvent(MOTU_MODULE_NAME, MOTU_MONITOR_POINT, path, fileSize);
            }
        }
    }

    private boolean isAttentionUser(String uid) {
        if (sAttentionUsers.length > 0) {
            for (String s : sAttentionUsers) {
                if (s.equals(uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private CrashHandler crashListener = new CrashHandler() {

        @Override
        public void onCaughtCrash(Thread paramThread, Throwable ex) {

            forceFlush();

            StringBuilder sb = new StringBuilder();
            sb.append(CommonUtils.getDateWithMillis(System.currentTimeMillis()));

            sb.append('\u0001').append("-1");
            sb.append('\u0001').append("E");
            sb.append('\u0001').append("");
            sb.append('\u0001').append(ex.getMessage()).append(" ");
            for (StackTraceElement element : ex.getStackTrace()) {
                sb.append('\u0001').append(element.toString()).append(" ");
            }
            sb.append("\n");
            String trace = sb.toString();
            syncWriteTrace2File(trace, MEMORY_TYPE);
            syncWriteTrace2File(trace, SDCARD_TYPE);
        }

    };
}
