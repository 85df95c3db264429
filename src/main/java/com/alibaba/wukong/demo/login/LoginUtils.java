/*
 * Produces ALoginParam values on the device itself. The account hashes to a numeric openId, a
 * random nonce and the current time are added, and those four values are signed with HmacSHA256.
 * Registering goes through exactly the same path as logging in.
 */
package com.alibaba.wukong.demo.login;

import com.alibaba.wukong.auth.ALoginParam;
import com.alibaba.wukong.utils.Utils;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 演示登录参数。演示程序没有自己的应用服务端，由这里代替它为账号签名：
 * openId 由账号算出，签名为 HmacSHA256(domain\nopenId\nnonce\ntimestamp)，密钥取系统属性
 * wk.demo.secret。演示环境没有账号服务器，密码不上送。
 */
public class LoginUtils {
    public static final String DOMAIN = "wukong_demo";
    /**
     * A single SecureRandom is reused for every nonce.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    public static ALoginParam loginRequest(String account, String password) {
        ALoginParam param = new ALoginParam();
        param.domain = DOMAIN;
        param.openId = openId(account);
        param.nonce = Utils.bytes2Hex(randomBytes(8));
        param.timestamp = System.currentTimeMillis();
        // The signed text joins domain, openId, nonce and timestamp with newlines in that order,
        // so changing the order or any one value changes the signature.
        param.signature = sign(param.domain + "\n" + param.openId + "\n" + param.nonce + "\n" + param.timestamp);
        return param;
    }

    /**
     * 注册即第一次登录：悟空为第一次出现的 openId 建号。
     */
    public static ALoginParam registerRequest(String account, String password) {
        return loginRequest(account, password);
    }

    /** 账号 MD5 的前 7 个字节，正数 */
    static long openId(String account) {
        byte[] md5 = Utils.digest(account.getBytes(Charset.forName("UTF-8")), Utils.ALGORITHM_MD5);
        long id = 0;
        // Shifts in seven digest bytes big-endian, 56 bits in all, so the top byte stays zero and
        // the id is never negative: bytes 01 02 03 04 05 06 07 give 0x01020304050607.
        for (int i = 0; i < 7; i++) {
            id = (id << 8) | (md5[i] & 0xff);
        }
        return id;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        sRandom.nextBytes(b);
        return b;
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the system property wk.demo.secret, or of a built-in
            // default when that property is unset.
            mac.init(new SecretKeySpec(System.getProperty("wk.demo.secret", "cover-standin-secret").getBytes("UTF-8"),
                    "HmacSHA256"));
            return Utils.bytes2Hex(mac.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // Checked failures from the Mac or from the UTF-8 encoding surface as an unchecked
            // IllegalStateException, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
