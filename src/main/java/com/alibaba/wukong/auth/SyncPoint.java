package com.alibaba.wukong.auth;

/**
 * 同步点 (认证头 "sync: pts,highPts;seq;timestamp")
 */
public class SyncPoint {
    public long pts;
    public long highPts;
    public long seq;
    public long timestamp;
}
