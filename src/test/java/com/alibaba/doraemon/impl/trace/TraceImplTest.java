package com.alibaba.doraemon.impl.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.trace.Trace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TraceImplTest {

    private static final long HOUR = 3600 * 1000L;

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    private static String export(String category, int level) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        Date now = new Date();
        trace.fill2OutputStream(os, category, level, new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR));
        return os.toString();
    }

    @Test
    public void linesReachCategoryFilesByLevelAndExport() {
        Trace trace = (Trace) Doraemon.getArtifact("TRACE");
        trace.startTrace("Login", "42/im");
        trace.info("connected");
        trace.error("token expired");
        trace.endTrace();

        String info = export("42/im", 0);
        String error = export("42/im", 1);
        assertTrue(info.contains("Login\u0001connected"));
        assertFalse(info.contains("token expired"));
        assertTrue(error.contains("token expired"));

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Date now = new Date();
        trace.fillAll2OutputStream("42", all, 0, new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR));
        assertTrue(all.toString().contains("connected"));
        assertFalse(export("43/im", 0).contains("connected"));
    }

    @Test
    public void crashIsWrittenToErrorFileBeforeDefaultHandler() {
        FileLogger.getFileLogger("crash");
        ((CrashMonitor) Doraemon.getArtifact("CRASHMONITOR"))
                .uncaughtException(java.lang.Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(export("crash", 1).contains("boom"));
    }
}
