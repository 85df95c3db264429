package com.alibaba.wukong.base;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.base.IMTask;

import java.util.concurrent.Executor;

/**
 * The task of the base modules: the same task as {@link IMTask}.
 */
public abstract class ThreadTask<V, T> extends IMTask<V, T> {

    public ThreadTask(Callback<? super T> callback, boolean needAfterRpc, Executor executor) {
        super(callback, needAfterRpc, executor);
    }
}
