package com.alibaba.wukong.idl.user.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A user as the server answers it: the profile, its version and the current user's remark.
 */
public final class UserProfileModel implements Marshal {

    @FieldId(1)
    public ProfileModel profile;

    // 资料版本
    @FieldId(2)
    public Long tag;

    // 备注
    @FieldId(3)
    public AliasModel alias;

    // 备注拼音
    @FieldId(4)
    public String aliasPinyin;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            profile = (ProfileModel) val;
            break;
        case 2:
            tag = (Long) val;
            break;
        case 3:
            alias = (AliasModel) val;
            break;
        case 4:
            aliasPinyin = (String) val;
            break;
        }

    }

}
