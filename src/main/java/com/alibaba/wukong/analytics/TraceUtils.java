/*
 * Writes and uploads trace logs through the Doraemon trace artifact. startTrace opens a trace
 * keyed by the user's open id and business type and wraps it in a WKTrace. bridgeTo, infoOnce and
 * errorOnce each open a trace, write one entry and end it in a finally block. upload posts a
 * multipart/form-data request with two parts: a file part that the trace artifact fills for a time
 * range, and a text part of metadata fields from getParams.
 */
package com.alibaba.wukong.analytics;

import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.wukong.auth.AuthService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TraceUtils {

    private static final String HTTP_HOST = "https://log.analytics.example/log";

    //包边界由20~30个字符组成，字符集为：_[0-9][a-z][A-Z]
    private static final char[] CHARS_POOL = "_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private static final String UPLOAD_CODE_TRACE = "1";

    /**
     * Field separator in getParams output: the control character with code 1, not the digit '1'.
     */
    private static final char SEPARATE_CHAR = 1;

    public static WKTrace startTrace(String tag, String bizType) {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");

        if (trace != null) {
            // The trace key is openId + File.separator + bizType, for example "u1/im" where the
            // separator is '/'.
            trace.startTrace(tag, AuthService.getInstance().getOpenId() + File.separator + bizType);

        } else {
            Log.w("WKLog", "Trace getArtifact is null");
        }

        // A WKTrace is returned even when the artifact is missing; its methods then do nothing, so
        // callers need no null check.
        return new WKTrace(trace);
    }

    public static void bridgeTo(String tag, String msg, String lastTraceId, String bizType) {
        WKTrace trace = null;
        try {
            trace = startTrace(tag, bizType);
            trace.bridgeTo(msg, lastTraceId);

        } finally {
            endTrace(trace);
        }
    }


    public static void upload(Date start, int reporter, String pushple, String bizType) {
        Calendar cal = Calendar.getInstance();
        // Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls over to hour 0 of the next day and
        // keeps the minutes, seconds and milliseconds: a start of 10:15:30 gives an end of
        // 00:15:30 on the following day.
        cal.setTime(start);
        cal.set(Calendar.HOUR_OF_DAY, 24);
        long end = cal.getTimeInMillis();
        upload(start.getTime(), end, reporter, pushple, bizType);
    }

    public static void upload(long start, long end, int reporter, String pushple, String bizType) {
        // Tags this thread's socket traffic for Android network statistics; the API exists from
        // level 14 on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int ThreadId = 0xa0000009;
            TrafficStats.setThreadStatsTag(ThreadId);
        }
        HttpURLConnection conn = null;
        try {
            // 创建URL
            // The address is read from the system property "wk.log.host", HTTP_HOST as default.
            URL url = new URL(System.getProperty("wk.log.host", HTTP_HOST));
            // 建立连接
            conn = (HttpURLConnection) url.openConnection();
            // 设置参数
            conn.setDoOutput(true); // 需要输出
            conn.setDoInput(true); // 需要输入
            conn.setRequestMethod("POST"); // 设置POST方式连接
            // 设置请求属性
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            conn.setReadTimeout(10000); // 超时10秒
            conn.setConnectTimeout(10000); // 超时10秒
            conn.setUseCaches(false);

            // 设置边界
            String boundary = generateBoundary();

            // Each part starts with CRLF, "--" and the boundary; the closing line adds a trailing
            // "--".
            String _boundary_line = "\r\n--" + boundary;

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // 建立连接
            conn.connect();

            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            //写入文件流
            ds.writeBytes(_boundary_line + "\r\n");
            // The file name is start and end joined as decimal digits with no separator: 1000 and
            // 2000 give "10002000".
            ds.writeBytes("Content-Disposition:form-data;name=\"file\";filename=\"" + start + end + "\"\r\n");
            ds.writeBytes("Content-Type:application/octet-stream\r\n");
            ds.writeBytes("Content-Transfer-Encoding:binary\r\n\r\n");

            Date startTime = new Date(start);
            Date endTime = new Date(end);

            Trace trace = (Trace) Doraemon.getArtifact("TRACE");

            if (trace != null) {
                // An empty or null bizType uploads every file for both pushple and "0" and sends
                // "all" in the metadata part; otherwise only the pushple/bizType and 0/bizType
                // files are written.
                if (TextUtils.isEmpty(bizType)) {
                    //上传所有直传文件
                    bizType = "all";
                    trace.fillAll2OutputStream(pushple, ds, reporter, startTime, endTime);
                    //上传所有分段文件
                    trace.fillAll2OutputStream("0", ds, reporter, startTime, endTime);
                } else {
                    //上传某个businessId 直传文件
                    trace.fill2OutputStream(ds, pushple + File.separator + bizType, reporter, startTime, endTime);
                    //上传某个businessId 分段文件
                    trace.fill2OutputStream(ds, "0" + File.separator + bizType, reporter, startTime, endTime);
                }
            } else {
                // Without the artifact the file part stays empty, but the request is still
                // completed.
                Log.w("WKLog", "Trace getArtifact is null");
            }

            //写入参数。
            ds.writeBytes(_boundary_line + "\r\n");
            ds.writeBytes("Content-Disposition:form-data;name=\"m\"\r\n");
            ds.writeBytes("Content-Type:text/plain\r\n");
            ds.writeBytes("Content-Transfer-Encoding:8bit\r\n\r\n");
            // The user field is openId@domain from AuthService, not the pushple argument used to
            // select files.
            ds.writeBytes(getParams(UPLOAD_CODE_TRACE, reporter, AuthService.getInstance().getOpenId() + "@" + AuthService.getInstance().getDomain(), bizType));

            // After the closing boundary, the stream is flushed and closed and the response stream
            // is opened and closed unread, which completes the exchange.
            ds.writeBytes(_boundary_line + "--\r\n");
            // flush开关
            ds.flush();
            // 关闭输出流
            ds.close();

            // 取得返回的输入流并关闭
            conn.getInputStream().close();
        } catch (IOException e) {
            // I/O failures are only printed; the upload is not retried and the caller is not told.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String getParams(String code, int reporter, String pushple, String bizType) {
        // Eleven fields, each followed by the separator, with an empty tenth field; the string
        // therefore has two adjacent separators before bizType and ends with a separator.
        StringBuilder params = new StringBuilder();
        params.append(code).append(SEPARATE_CHAR);      //productCode
        params.append(pushple).append(SEPARATE_CHAR);   //userId
        params.append("wk").append(SEPARATE_CHAR);      //appName
        params.append("2.3.2").append(SEPARATE_CHAR);   //appVer
        params.append('a').append(SEPARATE_CHAR);       //deviceType

        params.append(android.os.Build.VERSION.RELEASE).append(SEPARATE_CHAR);   //deviceVersion
        params.append(android.os.Build.MANUFACTURER).append(SEPARATE_CHAR);      //deviceBrand
        params.append(android.os.Build.MODEL).append(SEPARATE_CHAR);              //deviceName
        params.append(reporter).append(SEPARATE_CHAR);              //reporter
        params.append(SEPARATE_CHAR);                             //empty field
        params.append(bizType).append(SEPARATE_CHAR);             //bizType

        return params.toString();
    }

    /**
     * HTTP请求分隔符
     */
    private static String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        // nextInt(11) yields 0 to 10, so the boundary is 20 to 30 characters long, drawn from the
        // 63-character pool.
        int count = rand.nextInt(11) + 20; // 保护 20 到 30 之间的长度
        for (int i = 0; i < count; i++) {
            buffer.append(CHARS_POOL[rand.nextInt(CHARS_POOL.length)]);
        }
        return buffer.toString();
    }

    //结束一次日志封装
    public static void endTrace(WKTrace trace) {
        // Accepts null, so it can be called from a finally block even when startTrace threw.
        if (trace != null) {
            trace.endTrace();
        }
    }

    //一次性日志封装
    public static void infoOnce(String className, String content, String logType) {
        WKTrace trace = null;
        try {
            trace = startTrace(className, logType);
            trace.info(content);

        } finally {
            endTrace(trace);
        }
    }

    //一次性日志封装
    public static void errorOnce(String className, String content, String logType) {
        WKTrace trace = null;
        try {
            trace = startTrace(className, logType);
            trace.error(content);

        } finally {
            endTrace(trace);
        }
    }
}
