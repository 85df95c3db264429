package com.alibaba.wukong.sync;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 同步请求结果的监听者, 每个操作一个
 *
 * @param <T> the result type; Void when the answer has no body
 */
public abstract class SyncListener<T> {
    private final Type[] mParamsType;

    /**
     * @param paramsType the types of the call's arguments, to read them back from the stored
     *                   payload
     */
    public SyncListener(Type[] paramsType) {
        mParamsType = paramsType;
    }

    public Type[] getParamsType() {
        return mParamsType;
    }

    /**
     * T of the subclass, e.g. Void for new SyncListener&lt;Void&gt;(...) {}.
     */
    public Type getResultType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return Object.class;
    }

    public abstract void onResult(SyncResult<T> result);
}
