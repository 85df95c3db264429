/*
 * Holds a user profile: id, avatar, nick, mobile, remark, a String extension, gender, a Long date
 * field and city.
 */
package com.alibaba.wukong.idl.user.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class ProfileModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public String avatar;

    @FieldId(3)
    public String nick;

    @FieldId(4)
    public String mobile;

    @FieldId(5)
    public String remark;

    // JSON
    @FieldId(6)
    public String extension;

    @FieldId(7)
    public Integer gender;

    // 生日
    @FieldId(8)
    public Long dob;

    @FieldId(9)
    public String city;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            openId = (Long) val;
            break;
        case 2:
            avatar = (String) val;
            break;
        case 3:
            nick = (String) val;
            break;
        case 4:
            mobile = (String) val;
            break;
        case 5:
            remark = (String) val;
            break;
        case 6:
            // Stored as the raw String; no parsing happens here.
            extension = (String) val;
            break;
        case 7:
            gender = (Integer) val;
            break;
        case 8:
            dob = (Long) val;
            break;
        case 9:
            city = (String) val;
            break;
        }

    }

}
