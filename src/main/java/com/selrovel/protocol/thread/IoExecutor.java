package com.selrovel.protocol.thread;

import java.util.concurrent.ScheduledFuture;

/**
 * Worker threads of the SDK: network callbacks, timeouts and periodic jobs.
 */
public interface IoExecutor {

    void execute(Runnable task);

    ScheduledFuture<?> schedule(Runnable task, long delayMillis);

    void shutdown();
}
