/*
 * Exercises the pooled Thread artifact through named groups: a concurrency limit of one with
 * priority order while paused and resumed, a cancelled pending task, result delivery through a
 * main-looper Handler callback, and a forced group cancel. Each call to thread() is treated as a
 * separate Thread added to the named group, and group settings made through one of them apply to
 * every member.
 */
package com.alibaba.doraemon.impl.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.Thread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThreadImplTest {

    private static Thread thread(String group) {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(group);
        return thread;
    }

    @Test
    public void groupRunsByPriorityUnderItsLimitAndSkipsCancelled() throws Exception {
        // the limit is set on a Thread that never starts, as DefaultThreadExecutor does
        thread("prio").setGroupConcurrents(1);
        // Pausing lets all four tasks queue before any runs, so the order they run in depends only
        // on priority.
        thread("prio").pauseGroupThread();
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(3);
        Thread cancelled = null;
        // The fourth task, a second NORMAL, is cancelled afterwards, leaving three to run, hence a
        // latch of 3 and "pending=3" in the dump.
        for (final Priority priority : new Priority[]{Priority.LOW, Priority.NORMAL, Priority.IMMEDIATE, Priority.NORMAL}) {
            Thread t = thread("prio");
            t.setPriority(priority);
            t.start(new Runnable() {
                public void run() {
                    // Records the highest number of tasks running at once, which the limit of 1
                    // must hold at 1.
                    maxRunning.set(Math.max(maxRunning.get(), running.incrementAndGet()));
                    order.add(priority.name());
                    running.decrementAndGet();
                    done.countDown();
                }
            });
            cancelled = t;
        }
        cancelled.cancel(false);
        assertTrue(cancelled.dumpThreadStatus().contains("prio: concurrents=1 running=0 pending=3 paused"));

        thread("prio").resumeGroupThread();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Highest priority runs first once the group resumes, and the cancelled NORMAL never runs.
        assertEquals(Arrays.asList("IMMEDIATE", "NORMAL", "LOW"), order);
        assertEquals(1, maxRunning.get());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void resultReachesCallbackOnMainLooperAndSecondStartIsIgnored() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final Object[] result = new Object[1];
        Thread t = thread(null);
        Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                result[0] = msg.obj;
                return true;
            }
        };
        Callable<String> task = new Callable<String>() {
            public String call() {
                return "run " + calls.incrementAndGet();
            }
        };
        t.start(task, callback);
        // Starting the same Thread a second time must be ignored, so the task runs once.
        t.start(task, callback);
        // Polls for up to 500 × 10 ms, about 5 seconds, idling the main looper so the posted
        // callback message gets handled.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            java.lang.Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("run 1", result[0]);
        assertEquals(1, calls.get());
    }

    @Test
    public void forcedGroupCancelInterruptsRunningAndDropsPending() throws Exception {
        // A limit of 1 keeps the second task pending while the first one sleeps.
        thread("cancel").setGroupConcurrents(1);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        final AtomicInteger pendingRuns = new AtomicInteger();
        thread("cancel").start(new Runnable() {
            public void run() {
                started.countDown();
                try {
                    java.lang.Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        Thread pending = thread("cancel");
        pending.start(new Runnable() {
            public void run() {
                pendingRuns.incrementAndGet();
            }
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // A forced cancel through the pending member acts on the whole group: it interrupts the
        // running task and drops the pending one.
        pending.cancelGroupThread(true);
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        // Gives a pending task that was wrongly started time to run before its count is checked.
        java.lang.Thread.sleep(100);
        assertEquals(0, pendingRuns.get());
        assertTrue(pending.isCancelled());
    }
}
