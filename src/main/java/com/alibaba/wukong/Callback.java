package com.alibaba.wukong;

/**
 * 异步接口的回调
 *
 * @param <T> 结果类型
 */
public interface Callback<T> {

    /**
     * 调用成功
     *
     * @param result 结果
     */
    void onSuccess(T result);

    /**
     * 调用失败
     *
     * @param code   错误码，如"101002"
     * @param reason 错误原因
     */
    void onException(String code, String reason);

    /**
     * 进度通知，如上传文件时
     *
     * @param data     当前数据
     * @param progress 进度，0-100
     */
    void onProgress(T data, int progress);
}
