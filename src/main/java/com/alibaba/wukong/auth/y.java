package com.alibaba.wukong.auth;

/**
 * 同步点: bd = pts, bg = highPts, be = seq, bf = timestamp (认证头 "sync: bd,bg;be;bf")
 */
public class y {
    public long bd;
    public long bg;
    public long be;
    public long bf;
}
