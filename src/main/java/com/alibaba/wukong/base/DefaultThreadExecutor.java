/*
 * Runs tasks on Doraemon's thread pool inside one named group whose concurrency is set from the
 * constructor size.
 */
package com.alibaba.wukong.base;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;

import java.util.concurrent.Executor;

public class DefaultThreadExecutor implements Executor {
    /**
     * 该线程池可自定义调整线程池容量
     */
    private static final String WUKONG_THREAD_GROUP = "wk_thread_group";

    public DefaultThreadExecutor(int size) {
        com.alibaba.doraemon.threadpool.Thread queue = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        queue.addThread2Group(WUKONG_THREAD_GROUP);
        queue.setGroupConcurrents(size);
    }

    @Override
    public void execute(Runnable runnable) {
        // Null tasks are dropped silently; each accepted task fetches the artifact again, joins
        // the group and is started at IMMEDIATE priority.
        if (runnable != null) {
            com.alibaba.doraemon.threadpool.Thread queue = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
            queue.addThread2Group(WUKONG_THREAD_GROUP);
            queue.setPriority(Priority.IMMEDIATE);
            queue.start(runnable);
        }
    }
}
