/*
 * Shared base for upload tasks. It holds the request id, the UploaderExtra description, the
 * endpoint, the timeout and the response keys. It also converts a description to and from the
 * breakpoint string that LocalMatcher stores. extra2String writes 14 fields, each followed by
 * SEPARATE_CHAR, and string2Extra reads them back in the same order.
 */
package com.alibaba.wukong.upload;

import android.text.TextUtils;

import com.alibaba.wukong.im.utils.Utils;
import com.selrovel.protocol.upload.UploaderExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class UploaderTask {

    /**
     * Response keys read on success; up-hd is preferred when present.
     */
    protected static final String KeyUpUri = "up-uri";
    protected static final String keyUpHd = "up-hd";
    /**
     * 30 * 1000 = 30000, passed to every Uploader.uploadFile call made by the subclasses.
     */
    public static final int UPLOAD_TIMEOUT = 30 * 1000;

    protected final UploaderExtra mInfo;
    protected final String mRequestID;

    protected static final String UPLOAD_URL = "lws://lws.selrovel.com";
    
    public UploaderTask(final String id, final UploaderExtra info) {
        mRequestID = id;
        mInfo = info;
    }

    public abstract void start();
    
    public abstract void addObserver(final UploadObserver listener);

    public abstract void removeObserver(final UploadObserver listener);

    /**
     * An extra counts as valid only with a non-empty file path; subclasses save breakpoints only
     * for valid extras.
     */
    public boolean isUploaderExtraValid(UploaderExtra info) {
        return info != null && !TextUtils.isEmpty(info.getFilePath());
    }

    private static final char SEPARATE_CHAR = 1;

    /**
     * Field order here must match the indexes read in string2Extra. Null fields are written by
     * StringBuilder as the text null, and a null or empty parameter map is written as an empty
     * field.
     */
    public static String extra2String(UploaderExtra data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append(data.getUserAgent()).append(SEPARATE_CHAR);
        sb.append(data.getToken()).append(SEPARATE_CHAR);
        sb.append(data.getFilePath()).append(SEPARATE_CHAR);
        sb.append(data.getUpId()).append(SEPARATE_CHAR);
        sb.append(data.getUpIdx()).append(SEPARATE_CHAR);
        sb.append(data.getUpFrag()).append(SEPARATE_CHAR);
        sb.append(data.getUip()).append(SEPARATE_CHAR);
        sb.append(data.getMimeType()).append(SEPARATE_CHAR);
        sb.append(data.isPrivate()).append(SEPARATE_CHAR);
        sb.append(data.isHd()).append(SEPARATE_CHAR);
        sb.append(data.isMediaId()).append(SEPARATE_CHAR);
        sb.append(data.isWebpToJpg()).append(SEPARATE_CHAR);
        sb.append(data.getPointsSet()).append(SEPARATE_CHAR);
        if (data.getParameters() == null || data.getParameters().isEmpty()) {
            sb.append("").append(SEPARATE_CHAR);
        } else {
            sb.append(Utils.toJson(data.getParameters())).append(SEPARATE_CHAR);
        }
        return sb.toString();
    }

    /**
     * Splits on SEPARATE_CHAR, keeping only text that ends in a separator, so the trailing
     * separator written by extra2String yields exactly 14 pieces. An empty string, or fewer than
     * 14 pieces, returns null. Booleans are true only for the exact text true, and numbers go
     * through Utils.toInt and Utils.toLong.
     */
    public static UploaderExtra string2Extra(String d) {
        if (TextUtils.isEmpty(d)) {
            return null;
        }
        int s = 0;
        int i = -1;
        List<String> tem = new ArrayList<String>(12);
        do {
            i = d.indexOf(SEPARATE_CHAR, s);
            if (i != -1) {
                tem.add(d.substring(s, i));
                s = i + 1;
            }
        } while (i != -1);
        if (tem.size() < 14) {
            return null;
        }
        UploaderExtra data = new UploaderExtra();
        data.setUserAgent(tem.get(0));
        data.setToken(tem.get(1));
        data.setFilePath(tem.get(2));
        data.setUpId(tem.get(3));
        data.setUpIdx(Utils.toInt(tem.get(4)));
        data.setUpFrag(Utils.toInt(tem.get(5)));
        data.setUip(Utils.toLong(tem.get(6)));
        data.setMimeType(tem.get(7));
        data.setPrivate("true".equals(tem.get(8)));
        data.setHd(("true".equals(tem.get(9))));
        data.setMediaId(("true".equals(tem.get(10))));
        data.setWebpToJpg(("true".equals(tem.get(11))));
        data.setPointsSet(Utils.toLong(tem.get(12)));
        String param = tem.get(13);
        // Parameters are restored only when the JSON field parses to a non-empty map.
        Map<String, String> map = Utils.fromJson(param);
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                data.putParameter(entry.getKey(), entry.getValue());
            }
            return data;
        }
        return data;
    }

}
