/*
 * Executor that hands each runnable to the thread facility obtained from Doraemon, inside one
 * named group whose concurrency the constructor sets.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;

import java.util.concurrent.Executor;

public class DefaultThreadExecutor implements Executor {

    private static final String WUKONG_THREAD_GROUP = "wk_thread_group";

    public DefaultThreadExecutor(int concurrency) {
        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon
                .getArtifact("THREAD");
        thread.addThread2Group(WUKONG_THREAD_GROUP);
        thread.setGroupConcurrents(concurrency);
    }

    @Override
    public void execute(Runnable command) {
        // A null command is silently ignored; every accepted one is added to the group and started
        // at immediate priority.
        if (command != null) {
            com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon
                    .getArtifact("THREAD");
            thread.addThread2Group(WUKONG_THREAD_GROUP);
            thread.setPriority(Priority.IMMEDIATE);
            thread.start(command);
        }
    }

}
