/*
 * Maps a local file to a previously recorded upload id and stores resumable-upload breakpoints,
 * both in the cache artifact obtained from Doraemon. A file is identified by a fingerprint:
 * Utils.md5 applied to a fixed prefix, optional extra text and up to 30 × 1024 characters sampled
 * from the file's start, middle and end. The fingerprint is the cache key for upload ids as it
 * stands, while breakpoints use it behind the breakpoint: prefix, so the two records for one file
 * use different keys. Methods return null or false, or write nothing, for empty keys or values,
 * and print I/O errors instead of throwing.
 */
package com.alibaba.wukong.upload;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class LocalMatcher {
    private static final String KEY_PREFIX = "localmatch:";
    private static final String KEY_BREAKPOINT_PREFIX = "breakpoint:";

    /**
     * Total number of characters sampled; large files are read in three windows of
     * FileSignatureLength / 3 = 10240 characters.
     */
    private static final int FileSignatureLength = 30 * 1024;// 文件签名长度(字符数)

    private LocalMatcher() {
    }

    static class LocalMatcherHolder {
        private static LocalMatcher mInstance = new LocalMatcher();

        private LocalMatcherHolder() {
        }
    }

    public static LocalMatcher instance() {
        return LocalMatcherHolder.mInstance;
    }

    public String localMatch(final File file) {
        return localMatch(file, null);
    }

    /**
     * Fingerprints the file and then looks it up; an unreadable or empty file gives a null
     * fingerprint and so a null result.
     */
    public String localMatch(final File file, final String fingerprintExtra) {
        String fileFingerprint = getFileFingerprint(file, fingerprintExtra);
        return localMatchByFingerprint(fileFingerprint);
    }

    /**
     * Returns the stored upload id decoded with the platform default charset, matching the
     * getBytes() in saveLocalMatchInfo; null when nothing is cached, the data is empty, or reading
     * fails.
     */
    public String localMatchByFingerprint(final String fileFingerprint) {
        if (TextUtils.isEmpty(fileFingerprint)) return null;
        String matchResult = null;

        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        CacheEntity cacheEntity = cache.read(fileFingerprint);
        if (null != cacheEntity) {
            final InputStream iStream = cacheEntity.getCacheData();
            if (null != iStream) {
                try {
                    byte[] keys = IOUtils.toByteArray(iStream);
                    if (null != keys && keys.length > 0) {
                        matchResult = new String(keys);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return matchResult;
    }

    /**
     * Both the fingerprint and the upload id must be non-empty, or nothing is written.
     */
    public void saveLocalMatchInfo(final String fileFingerprint, final String uploadId) {
        if (TextUtils.isEmpty(fileFingerprint)
                || TextUtils.isEmpty(uploadId)) return;

        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        cache.write(fileFingerprint, uploadId.getBytes(), null);
    }

    public void saveLocalMatchInfoWithFile(final File file, final String uploadId) {
        saveLocalMatchInfoWithFile(file, null, uploadId);
    }


    /**
     * Checks readability here, and also relies on getFileFingerprint returning null, so a failed
     * fingerprint never writes an entry.
     */
    public void saveLocalMatchInfoWithFile(final File file, final String fingerprintExtra,
                                           final String uploadId) {
        if (null == file || !file.canRead() || TextUtils.isEmpty(uploadId)) return;
        String fileFingerprint = getFileFingerprint(file, fingerprintExtra);
        if (TextUtils.isEmpty(fileFingerprint)) return;

        saveLocalMatchInfo(fileFingerprint, uploadId);
    }

    public String getFileFingerprint(final File file) {
        return getFileFingerprint(file, null);
    }


    /**
     * fingerprintExtra goes into the hash, so the same file has separate match records under
     * different extras.
     */
    public String getFileFingerprint(final File file, final String fingerprintExtra) {
        String result = null;
        if (null == file || !file.canRead() || file.length() <= 0) {
            return result;
        }
        final long fileSize = file.length();

        BufferedReader bufferedReader = null;
        char[] signature = null;
        try {
            // A small file is read in one read call sized from its length; a short read leaves the
            // rest of the array as zero chars, which are still hashed.
            if (fileSize <= FileSignatureLength) {
                //读取
                signature = new char[(int) fileSize];
                bufferedReader = new BufferedReader(new FileReader(file));
                bufferedReader.read(signature, 0, (int) fileSize);
            } else {
                signature = new char[FileSignatureLength];

                //读取前30对应的10K内容
                int readNumber = 0;
                long readLen = 0;
                bufferedReader = new BufferedReader(new FileReader(file));
                readNumber = bufferedReader.read(signature, 0, FileSignatureLength / 3);
                if (readNumber > -1) {
                    readLen += readNumber;
                }

                //移到中间
                long skipOffset = fileSize / 2 - FileSignatureLength / 6 - readLen;
                if (skipOffset > 0) {
                    readLen += bufferedReader.skip(skipOffset);
                }

                //读取中间10K
                readNumber = bufferedReader.read(signature,
                        FileSignatureLength / 3, FileSignatureLength / 3);
                if (readNumber > -1) {
                    readLen += readNumber;
                }

                //移到末尾
                skipOffset = fileSize - FileSignatureLength / 3 - readLen;
                if (skipOffset > 0) {
                    bufferedReader.skip(skipOffset);
                }

                //读取后10K
                bufferedReader.read(signature,
                        2 * FileSignatureLength / 3, FileSignatureLength / 3);
            }

            if (null == signature) {
                return result;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(KEY_PREFIX);
            if (!TextUtils.isEmpty(fingerprintExtra)) {
                builder.append(fingerprintExtra);
            }
            builder.append(signature);

            result = Utils.md5(builder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * -------------------断点上传信息保存接口------------
     */
    public String getBreakpoint(String fileFingerprint) {
        // Reads the breakpoint stored under the breakpoint: prefix as UTF-8 text; null for an
        // empty fingerprint, no entry, empty data or a read error.
        String breakpoint = null;

        if (TextUtils.isEmpty(fileFingerprint)) {
            return breakpoint;
        }

        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        CacheEntity cacheEntity = cache.read(KEY_BREAKPOINT_PREFIX + fileFingerprint);
        if (null != cacheEntity) {
            InputStream iStream = cacheEntity.getCacheData();
            if (null != iStream) {
                try {
                    byte[] data = IOUtils.toByteArray(iStream);
                    if (null != data && data.length > 0) {
                        breakpoint = new String(data, "utf-8");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return breakpoint;
    }

    public void saveBreakpoint(String fileFingerprint, String breakpointInfo){
        if(TextUtils.isEmpty(fileFingerprint)
                || TextUtils.isEmpty(breakpointInfo) ) return;

        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        try {
            // Encoded as UTF-8, matching the decoding in getBreakpoint.
            cache.write(KEY_BREAKPOINT_PREFIX + fileFingerprint, breakpointInfo.getBytes("utf-8"), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public boolean removeBreakpoint(String fileFingerprint) {
        boolean result = false;

        if (TextUtils.isEmpty(fileFingerprint)) {
            return result;
        }

        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        // Returns the cache's own result for the removal; an empty fingerprint returns false
        // without touching the cache.
        result = cache.remove(KEY_BREAKPOINT_PREFIX + fileFingerprint);

        return result;
    }
}
