package com.alibaba.wukong.auth;

/**
 * 短信登录参数: 先只填手机号发短信, 再带上验证码登录
 */
@Deprecated
public class SmsParam {
    public String mobile;
    public String code;
}
