/*
 * Holds two counts, unReadCount and totalCount, as Integer; decode sets them for ids 1 and 2, and
 * null means the count was not sent.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class SenderMessageStatusModel implements Marshal {

    @FieldId(1)
    public Integer unReadCount;

    @FieldId(2)
    public Integer totalCount;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            unReadCount = (Integer) val;
            break;
        case 2:
            totalCount = (Integer) val;
            break;
        }

    }

}
