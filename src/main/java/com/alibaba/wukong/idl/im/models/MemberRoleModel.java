/*
 * Pairs a member's OpenIdExModel with an integer role; decode sets the field whose @FieldId equals
 * id and ignores any other id.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class MemberRoleModel implements Marshal {

    @FieldId(1)
    public OpenIdExModel openIdEx;

    // 成员角色
    @FieldId(2)
    public Integer role;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            openIdEx = (OpenIdExModel) val;
            break;
        case 2:
            role = (Integer) val;
            break;
        }

    }

}
