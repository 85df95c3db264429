package com.alibaba.wukong.im;

/**
 * 会话二维码信息
 */
public interface CodeInfo {

    /**
     * @deprecated 使用{@link #getQRCode()}
     */
    @Deprecated
    String getCode();

    /**
     * 二维码内容
     */
    String getQRCode();

    /**
     * 过期时间
     */
    long getExpires();
}
