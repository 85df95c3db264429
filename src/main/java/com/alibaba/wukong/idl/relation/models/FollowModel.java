/*
 * Holds one follow relation record: openId, an integer status, a tag and a lastModify value, the
 * last two Long. decode assigns each by matching id to @FieldId and ignores unknown ids.
 */
package com.alibaba.wukong.idl.relation.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class FollowModel implements Marshal {

    @FieldId(1)
    public Long openId;

    @FieldId(2)
    public Integer status;

    @FieldId(3)
    public Long tag;

    @FieldId(4)
    public Long lastModify;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            openId = (Long) val;
            break;
        case 2:
            status = (Integer) val;
            break;
        case 3:
            tag = (Long) val;
            break;
        case 4:
            lastModify = (Long) val;
            break;
        }

    }

}
