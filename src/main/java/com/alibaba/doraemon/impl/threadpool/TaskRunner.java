/*
 * Runs Callables on a cached thread pool and caps how many run at once in each named group. Each
 * submission becomes a Task in its group's priority queue. schedule hands tasks to the executor
 * until the group is paused, full or empty. finish runs on the worker when a task ends, frees the
 * slot and schedules again. Every map and group counter is changed only while the instance lock is
 * held, and callbacks are posted to a Handler on the main looper.
 */
package com.alibaba.doraemon.impl.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务调度：按分组限制并发数（设置后一直有效），组内按优先级、再按提交顺序执行；
 * 支持取消、分组暂停/恢复。结果通过 Handler.Callback 回到主线程。
 */
public class TaskRunner {

    private static final String TAG = "TaskRunner";

    /** 未分组任务所在的默认分组及其并发数 */
    private static final String DEFAULT_GROUP = "_default";
    /**
     * Default limit for every group until setGroupConcurrents changes it; with 4 processors it is
     * 2*4+1 = 9.
     */
    private static final int    DEFAULT_CONCURRENTS = 2 * Runtime.getRuntime().availableProcessors() + 1;

    private static TaskRunner sInstance;

    /**
     * The pool grows as needed; the per-group counters, not the pool, limit how many tasks run.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Group> mGroups = new HashMap<String, Group>();
    /** 排队或运行中的任务 */
    private final Map<Callable<?>, Task> mTasks = new IdentityHashMap<Callable<?>, Task>();
    /**
     * Weak keys let a cancelled callable be garbage collected once nothing else holds it; runTask
     * removes the mark when that callable is submitted again.
     */
    private final Set<Callable<?>> mCancelled = Collections.newSetFromMap(new WeakHashMap<Callable<?>, Boolean>());
    /**
     * Read by each Task's initializer inside synchronized runTask, so every task gets a distinct,
     * increasing number that breaks ties within a priority.
     */
    private long mSeq = 0;

    public static synchronized TaskRunner getInstance() {
        if (sInstance == null) {
            sInstance = new TaskRunner();
        }
        return sInstance;
    }

    /**
     * Lets a Runnable be submitted as a Callable; call runs it and returns the fixed result given
     * to the constructor.
     */
    public static class RunnableAdapter<T> implements Callable<T> {
        private final Runnable mTask;
        private final T mResult;

        public RunnableAdapter(Runnable task, T result) {
            mTask = task;
            mResult = result;
        }

        @Override
        public T call() {
            mTask.run();
            return mResult;
        }
    }

    /**
     * Scheduling state for one group; its fields are read and changed only under the TaskRunner
     * lock.
     */
    private static class Group {
        final String name;
        int concurrents = DEFAULT_CONCURRENTS;
        int running;
        boolean paused;
        final PriorityQueue<Task> pending = new PriorityQueue<Task>();

        Group(String name) {
            this.name = name;
        }
    }

    private class Task implements Runnable, Comparable<Task> {
        final String name;
        final Callable<?> callable;
        final Handler.Callback callback;
        final Group group;
        final Priority priority;
        final long seq = mSeq++;
        volatile boolean cancelled;
        volatile java.lang.Thread runner;

        Task(String name, Callable<?> callable, Handler.Callback callback, Group group, Priority priority) {
            this.name = name;
            this.callable = callable;
            this.callback = callback;
            this.group = group;
            // A null priority is treated as NORMAL.
            this.priority = priority == null ? Priority.NORMAL : priority;
        }

        @Override
        public int compareTo(Task another) {
            // Orders by Priority's natural order first. Equal priorities fall back to seq, so the
            // earlier submission comes out first; for example, seq 3 against seq 5 gives -1.
            // Because seq values are unique, this never returns 0.
            int c = priority.compareTo(another.priority);
            return c != 0 ? c : (seq < another.seq ? -1 : 1);
        }

        @Override
        public void run() {
            Object result = null;
            try {
                // 清掉上一个任务可能留下的中断标记
                java.lang.Thread.interrupted();
                // Recorded so that cancel with interruption can reach this worker; finish sets it
                // back to null.
                runner = java.lang.Thread.currentThread();
                if (name != null) {
                    // Renames the pooled worker and does not restore the old name, so a later
                    // unnamed task on this thread keeps it.
                    runner.setName(name);
                }
                // A task cancelled after leaving the queue but before this check skips call, yet
                // still goes through finish to free its slot.
                if (!cancelled) {
                    result = callable.call();
                }
            } catch (Exception e) {
                // Exceptions are only logged. The result stays null, and the callback still gets a
                // null obj unless the task was cancelled.
                DoraemonLog.e(TAG, name + " failed: " + e);
            } finally {
                // Runs in finally, so the group's running count drops and queued tasks start even
                // when call throws.
                finish(this);
            }
            // A cancel made at any point before this check stops the callback. Otherwise the
            // Message is built here and handled on the main looper.
            if (callback != null && !cancelled) {
                final Message msg = Message.obtain();
                msg.obj = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.handleMessage(msg);
                    }
                });
            }
        }
    }

    public synchronized void runTask(String name, Callable<?> callable, Handler.Callback callback,
                                     String groupName, Priority priority) {
        // A null group name puts the task in the shared default group.
        Group group = getGroup(groupName == null ? DEFAULT_GROUP : groupName);
        Task task = new Task(name, callable, callback, group, priority);
        // Submitting a callable again clears its earlier cancelled mark, so isTaskCancelled
        // returns false for it.
        mCancelled.remove(callable);
        mTasks.put(callable, task);
        group.pending.add(task);
        schedule(group);
    }

    public synchronized void cancelTask(Callable<?> callable, boolean mayInterruptIfRunning) {
        // Finds only callables still queued or running; finished or unknown ones are ignored.
        Task task = mTasks.get(callable);
        if (task != null) {
            cancel(task, mayInterruptIfRunning);
        }
    }

    public synchronized boolean isTaskCancelled(Callable<?> callable) {
        return mCancelled.contains(callable);
    }

    public synchronized void cancelGroup(String groupName, boolean force) {
        Group group = mGroups.get(groupName);
        if (group == null) {
            return;
        }
        // Loops over a copy because cancel removes queued tasks from mTasks during the loop.
        for (Task task : new ArrayList<Task>(mTasks.values())) {
            if (task.group == group) {
                cancel(task, force);
            }
        }
    }

    public synchronized void pauseGroup(String groupName) {
        // A null name is ignored. An unknown name creates the group, so a group can be paused
        // before any task is submitted to it. Tasks already running keep going.
        if (groupName != null) {
            getGroup(groupName).paused = true;
        }
    }

    public synchronized void resumeGroup(String groupName) {
        if (groupName != null) {
            Group group = getGroup(groupName);
            group.paused = false;
            // Starts queued tasks right away, up to the group's limit.
            schedule(group);
        }
    }

    public synchronized void setGroupConcurrents(String groupName, int concurrents) {
        // A value of zero or less is ignored. Raising the limit starts queued tasks at once;
        // lowering it stops nothing already running, so new starts wait until running drops below
        // the limit.
        if (groupName != null && concurrents > 0) {
            Group group = getGroup(groupName);
            group.concurrents = concurrents;
            schedule(group);
        }
    }

    public synchronized String dumpThreadInfo() {
        StringBuilder sb = new StringBuilder();
        for (Group group : mGroups.values()) {
            sb.append(group.name).append(": concurrents=").append(group.concurrents)
                    .append(" running=").append(group.running)
                    .append(" pending=").append(group.pending.size())
                    .append(group.paused ? " paused" : "").append('\n');
        }
        return sb.toString();
    }

    private Group getGroup(String groupName) {
        Group group = mGroups.get(groupName);
        if (group == null) {
            group = new Group(groupName);
            mGroups.put(groupName, group);
        }
        return group;
    }

    private void cancel(Task task, boolean mayInterruptIfRunning) {
        task.cancelled = true;
        mCancelled.add(task.callable);
        // A queued task is removed from both its queue and mTasks at once. A running task stays in
        // mTasks until finish and is interrupted only when asked; either way its callback is
        // suppressed.
        if (task.group.pending.remove(task)) {
            mTasks.remove(task.callable);
        } else if (mayInterruptIfRunning && task.runner != null) {
            task.runner.interrupt();
        }
    }

    private void schedule(Group group) {
        // For example, with concurrents 2, running 1 and three tasks pending, one task starts and
        // the loop stops once running reaches 2.
        while (!group.paused && group.running < group.concurrents && !group.pending.isEmpty()) {
            Task task = group.pending.poll();
            // Counted before execute so the loop condition sees the new slot as taken.
            group.running++;
            mExecutor.execute(task);
        }
    }

    /**
     * Synchronized because it runs on the worker thread, outside the lock held by runTask.
     */
    private synchronized void finish(Task task) {
        task.group.running--;
        task.runner = null;
        mTasks.remove(task.callable);
        schedule(task.group);
    }
}
