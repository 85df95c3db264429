/*
 * Pairs a member, as an OpenIdExModel, with two integer statuses. decode assigns by matching id to
 * @FieldId, so id 2 sets status and id 3 sets reachStatus; fields not sent stay null.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class MemberMessageStatusModel implements Marshal {

    @FieldId(1)
    public OpenIdExModel openIdEx;

    // 阅读状态
    @FieldId(2)
    public Integer status;

    // 送达状态
    @FieldId(3)
    public Integer reachStatus;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            openIdEx = (OpenIdExModel) val;
            break;
        case 2:
            status = (Integer) val;
            break;
        case 3:
            reachStatus = (Integer) val;
            break;
        }

    }

}
