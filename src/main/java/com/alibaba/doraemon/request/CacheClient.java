package com.alibaba.doraemon.request;

import java.io.InputStream;

/**
 * 保存请求的响应数据（断点续传时在已有数据后追加）
 */
public interface CacheClient {

    /**
     * 没有已保存的数据时返回 null
     */
    Response onReadData(Request request);

    void onRemoveData(Request request);

    /**
     * @param length 内容长度，未知时为 -1
     * @param headers 响应头（JSON）
     */
    boolean onSaveData(Request request, InputStream data, long length, byte[] headers);
}
