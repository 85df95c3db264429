/*
 * Stores one file per key in the app cache directory under doraemon_cache, named by the key's MD5
 * in hex. Each file holds an 8-byte big-endian expiry time in milliseconds, then the data. write
 * stores to a .tmp file and renames it into place. read checks the expiry and deletes expired
 * files, and CacheEntity reads the data after the header. Every method resolves the directory
 * through Doraemon.getContext, so Doraemon.init must run first.
 */
package com.alibaba.doraemon.cache;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * 键值缓存，存放在应用缓存目录 doraemon_cache 下，文件名为 key 的 MD5
 */
public class Cache {

    private static final String TAG = "Cache";

    public CacheEntity read(String key) {
        File file = getFile(key);
        try {
            // 文件头 8 字节为过期时间，0 表示不过期
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            long expires;
            try {
                // A missing file or one shorter than 8 bytes throws IOException here
                // (FileNotFoundException or EOFException), and read returns null.
                expires = dis.readLong();
            } finally {
                dis.close();
            }
            // With expires = 1000 and a current time of 2000, the file is deleted and null is
            // returned. 0 never expires.
            if (expires != 0 && expires < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            // The entity keeps only the file; its data is opened later, so a remove in between
            // leaves getCacheData returning null.
            return new CacheEntity(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * expires 为 null 时不过期
     */
    public boolean write(String key, byte[] data, Date expires) {
        File file = getFile(key);
        // Writing to a .tmp file first keeps a reader from seeing a partly written file under the
        // final name. On failure the .tmp file is deleted.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(tmp));
            try {
                // A null Date is stored as 0, which read treats as never expiring.
                dos.writeLong(expires == null ? 0 : expires.getTime());
                dos.write(data);
            } finally {
                dos.close();
            }
            // The result of renameTo becomes the return value, so a failed rename reports false
            // with no exception.
            return tmp.renameTo(file);
        } catch (IOException e) {
            DoraemonLog.e(TAG, "write " + key + " failed: " + e.getMessage());
            tmp.delete();
            return false;
        }
    }

    public boolean remove(String key) {
        return getFile(key).delete();
    }

    private File getFile(String key) {
        // mkdirs does nothing when the directory already exists.
        File dir = new File(Doraemon.getContext().getCacheDir(), "doraemon_cache");
        dir.mkdirs();
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // %032x pads to 32 hex digits, so a digest whose first byte is 0x0f still gives a
            // 32-character name.
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
