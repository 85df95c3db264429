package com.alibaba.wukong.im;

/**
 * IM模块的开关
 */
public class IMConstants {

    /**
     * 是否使用IM的用户资料: 为true时getUser等向服务端读取资料, 为false时只用本地缓存.
     * 见{@link IMEngine#setUserAvailable(boolean)}
     */
    public static boolean USER_AVAILABLE = true;
}
