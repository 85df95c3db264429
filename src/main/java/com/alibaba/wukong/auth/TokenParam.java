package com.alibaba.wukong.auth;

/**
 * token 登录参数: 上次登录得到的 refresh token
 */
public class TokenParam {
    public String token;
}
