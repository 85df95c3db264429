package com.alibaba.wukong.im;

/**
 * 黑名单服务。方法由其实现BlacklistServiceImpl定出
 */
public interface BlacklistService {
}
