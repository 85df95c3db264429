/*
 * Plain account and password holder; AuthProvider sends it as a login that does not register.
 */
package com.alibaba.wukong.auth;

/**
 * 账号密码登录参数
 */
@Deprecated
public class LoginParam {
    public String account;
    public String password;
}
