/*
 * Runs SDK tasks, both immediate and delayed, on a single scheduled pool of four threads.
 */
package com.selrovel.protocol.thread;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Four daemon threads named "lwp-io-n".
 */
public class DefaultIoExecutor implements IoExecutor {

    private final ScheduledThreadPoolExecutor executor;

    public DefaultIoExecutor() {
        final AtomicInteger count = new AtomicInteger();
        // Four core threads with an unbounded queue, so extra tasks wait instead of creating more
        // threads.
        executor = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The counter starts at 0, so the first thread is named "lwp-io-1".
                Thread t = new Thread(r, "lwp-io-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive.
                t.setDaemon(true);
                return t;
            }
        });
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        // Interrupts running tasks and drops queued ones, including pending scheduled tasks. The
        // returned list of dropped tasks is discarded.
        executor.shutdownNow();
    }
}
