/*
 * Holds a cold-boot token made of domain, app key, open id, signature, timestamp and nonce, in
 * fields tagged with FieldId numbers 1 to 6. decode fills one field per call from an id and a
 * value.
 */
package com.alibaba.wukong.idl.coldBoot.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ColdBootTokenModel implements Marshal {

    /*
     * domain
     */
    @FieldId(1)
    public String domain;

    /*
     * appKey
     */
    @FieldId(2)
    public String appKey;

    /*
     * openId
     */
    @FieldId(3)
    public String openId;

    /*
     * 签名
     */
    @FieldId(4)
    public String signature;

    /*
     * 有效期
     */
    @FieldId(5)
    public Long timestamp;

    /*
     * 随机字符串
     */
    @FieldId(6)
    public String nonce;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
            case 1:
                domain = (String) val;
                break;
            case 2:
                appKey = (String) val;
                break;
            case 3:
                openId = (String) val;
                break;
            case 4:
                signature = (String) val;
                break;
            case 5:
                timestamp = (Long) val;
                break;
            case 6:
                nonce = (String) val;
                break;
        }
    }

}
