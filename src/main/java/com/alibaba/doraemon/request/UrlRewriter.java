package com.alibaba.doraemon.request;

/**
 * 发请求前改写 url，返回 null 表示不发送
 */
public interface UrlRewriter {
    String rewriteUrl(String originalUrl);
}
