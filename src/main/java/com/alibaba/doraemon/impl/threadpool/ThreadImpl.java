/*
 * Each instance submits one Runnable, Callable or ProgressCallable to the shared TaskRunner
 * singleton, together with the group name and priority held at that moment. mStarted makes the
 * first start call the only one that submits; later start calls do nothing. Group membership can
 * only change before start. The callable kept at start is the handle for cancel and isCancelled,
 * and the group calls act on whatever mGroupName holds.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.os.Handler;

import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.threadpool.ProgressCallable;
import com.alibaba.doraemon.threadpool.Thread;

import java.util.concurrent.Callable;

/**
 * 单个线程操作类，TaskRunner only support Runnable/Callable/ProgressCallable, 这个类为了让用户可以直接使用Thread来进行任务管理，
 * 所以包了一层
 */
public class ThreadImpl implements Thread {

    /**
     * Set by the first start call; after that, every start call is skipped and addThread2Group or
     * removeThreadFromGroup no longer change the group.
     */
    private boolean        mStarted   = false;
    private Priority       mPriority  = Priority.NORMAL;
    private String         mGroupName = null;
    /**
     * The exact object passed to TaskRunner, so cancel and isCancelled refer to the same task; it
     * stays null until start runs.
     */
    private Callable<?>    mCallable;
    private static final String TRACE = "Trace";

    protected ThreadImpl() {
    }

    @Override
    public void start(Runnable task) {
        if (!mStarted) {
            // The Runnable is wrapped in a RunnableAdapter with a null result so TaskRunner
            // receives a Callable, and the name comes from getName.
            mCallable = new TaskRunner.RunnableAdapter<Object>(task, null);
            TaskRunner.getInstance().runTask(getName(task), mCallable, null, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(String name, Runnable task) {
        if (!mStarted) {
            mCallable = new TaskRunner.RunnableAdapter<Object>(task, null);
            TaskRunner.getInstance().runTask(name, mCallable, null, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(Callable<?> task, Handler.Callback callback) {
        if (!mStarted) {
            mCallable = task;
            TaskRunner.getInstance().runTask(getName(task), task, callback, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(String name, Callable<?> task, Handler.Callback callback) {
        if (!mStarted) {
            mCallable = task;
            TaskRunner.getInstance().runTask(name, task, callback, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void start(ProgressCallable<?> task) {
        if (!mStarted) {
            mCallable = task;
            // The task is passed both as the work and as the callback argument. Its name is always
            // the class name, never the Trace-prefixed form used by getName.
            TaskRunner.getInstance().runTask(task.getClass().getName(), task, task, mGroupName, mPriority);
            mStarted = true;
        }
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        TaskRunner.getInstance().cancelTask(mCallable, mayInterruptIfRunning);
    }

    @Override
    public void setPriority(Priority priority) {
        // Only read inside start, so a change made after start does not reach the task already
        // submitted.
        mPriority = priority;
    }

    @Override
    public void addThread2Group(String groupName) {
        if (!mStarted) {
            mGroupName = groupName;
        }
    }

    @Override
    public void removeThreadFromGroup(String groupName) {
        if (!mStarted) {
            // The argument is ignored: whatever group is set gets cleared, unless the task has
            // already started.
            mGroupName = null;
        }
    }

    @Override
    public void cancelGroupThread(boolean force) {
        // Uses the current mGroupName, which is still null if addThread2Group was never called.
        TaskRunner.getInstance().cancelGroup(mGroupName, force);
    }

    @Override
    public void pauseGroupThread() {
        TaskRunner.getInstance().pauseGroup(mGroupName);
    }

    @Override
    public void resumeGroupThread() {
        TaskRunner.getInstance().resumeGroup(mGroupName);
    }

    @Override
    public void setGroupConcurrents(int concurrents) {
        TaskRunner.getInstance().setGroupConcurrents(mGroupName, concurrents);
    }

    @Override
    public String dumpThreadStatus() {
        return TaskRunner.getInstance().dumpThreadInfo();
    }

    @Override
    public boolean isCancelled() {
        return TaskRunner.getInstance().isTaskCancelled(mCallable);
    }

    @Override
    public String getGroupName() {
        return mGroupName;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    /**
     * If toString starts with "Trace" and splitting on ':' gives exactly two parts, the second
     * part is the name: "Trace:upload" gives "upload". "Trace:a:b" (three parts) or "Traceupload"
     * (one part) fall back to the class name.
     */
    private String getName(Runnable runnable) {
        String toStr = runnable.toString();
        if (toStr != null && toStr.startsWith(TRACE)) {
            String[] names = toStr.split(":");
            if (names != null && names.length == 2) {
                return names[1];
            }
        }
        return runnable.getClass().getName();
    }

    private String getName(Callable<?> callable) {
        String toStr = callable.toString();
        if (toStr != null && toStr.startsWith(TRACE)) {
            String[] names = toStr.split(":");
            if (names != null && names.length == 2) {
                return names[1];
            }
        }
        return callable.getClass().getName();
    }
}
