package com.alibaba.doraemon.threadpool;

import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * 自带回调的任务：执行结果通过自身的 handleMessage 回到主线程
 */
public interface ProgressCallable<T> extends Callable<T>, Handler.Callback {
}
