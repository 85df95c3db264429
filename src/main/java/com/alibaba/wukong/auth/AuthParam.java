/*
 * Plain account and password holder; whether to register is passed to AuthProvider separately.
 */
package com.alibaba.wukong.auth;

/**
 * 账号注册/登录参数
 */
@Deprecated
public class AuthParam {
    public String account;
    public String password;
}
