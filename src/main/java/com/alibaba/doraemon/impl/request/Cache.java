package com.alibaba.doraemon.impl.request;

/**
 * 请求缓存；Entry 提供条件请求用的 ETag 和服务器时间
 */
public interface Cache {

    class Entry {
        public String etag;
        /** 毫秒 */
        public long serverDate;
    }
}
