/*
 * Declares a handle for one task in the thread pool. Its start overloads accept a Runnable, a
 * Callable with a main-thread callback, or a ProgressCallable. The other methods control
 * cancellation, priority, group membership, group pause and resume, and the group's concurrency
 * limit.
 */
package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;

import java.util.concurrent.Callable;

/**
 * 线程池中的一个任务，可加入分组（组内并发数可设置），可设置优先级、取消、暂停/恢复
 */
public interface Thread {

    void start(Runnable task);

    void start(String name, Runnable task);

    /**
     * callback 在主线程收到 Message，obj 为任务的返回值
     */
    void start(Callable<?> task, Handler.Callback callback);

    void start(String name, Callable<?> task, Handler.Callback callback);

    /**
     * A ProgressCallable is both the Callable and its own Handler.Callback, so no separate
     * callback is passed.
     */
    void start(ProgressCallable<?> task);

    void cancel(boolean mayInterruptIfRunning);

    void setPriority(Priority priority);

    void addThread2Group(String groupName);

    void removeThreadFromGroup(String groupName);

    void cancelGroupThread(boolean force);

    void pauseGroupThread();

    void resumeGroupThread();

    void setGroupConcurrents(int concurrents);

    String dumpThreadStatus();

    boolean isCancelled();

    String getGroupName();

    Priority getPriority();
}
