/*
 * One cache hit from Cache.read: holds the file and opens it on request past the 8-byte expiry
 * header.
 */
package com.alibaba.doraemon.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 一条缓存：数据在缓存目录的文件中
 */
public class CacheEntity {

    private final File mFile;

    CacheEntity(File file) {
        mFile = file;
    }

    /**
     * 调用方负责关闭；文件已被删除时返回 null
     */
    public InputStream getCacheData() {
        try {
            InputStream is = new FileInputStream(mFile);
            // 跳过文件头的过期时间
            is.skip(8);
            return is;
        } catch (IOException e) {
            return null;
        }
    }
}
