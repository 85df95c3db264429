/*
 * Carries the result of a login call as one field per wire id from 1 to 7. decode receives an id
 * and a value and casts the value into the matching field; unknown ids are skipped, and a value of
 * the wrong type throws ClassCastException.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * Login result: who logged in and the tokens the long connection authenticates with.
 */
public final class OAuthModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public String domain;

    @FieldId(3)
    public String nickname;

    @FieldId(4)
    public Integer status;

    @FieldId(5)
    public String mobile;

    @FieldId(6)
    public String accessToken;

    @FieldId(7)
    public String refreshToken;

    @Override
    public void decode(int id, Object val) {

        // The case numbers must match the @FieldId values above, because this switch is the only
        // mapping decode uses.
        switch (id) {
        case 1:
            openId = (Long) val;
            break;
        case 2:
            domain = (String) val;
            break;
        case 3:
            nickname = (String) val;
            break;
        case 4:
            status = (Integer) val;
            break;
        case 5:
            mobile = (String) val;
            break;
        case 6:
            accessToken = (String) val;
            break;
        case 7:
            refreshToken = (String) val;
            break;
        }

    }

}
