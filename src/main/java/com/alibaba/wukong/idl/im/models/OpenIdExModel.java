/*
 * Pairs a user id with a tag, both Long; decode sets openId for id 1 and tag for id 2 and ignores
 * the rest.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class OpenIdExModel implements Marshal {

    // 用户id
    @FieldId(1)
    public Long openId;

    // 用户资料版本
    @FieldId(2)
    public Long tag;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            openId = (Long) val;
            break;
        case 2:
            tag = (Long) val;
            break;
        }

    }

}
