/*
 * Wraps one page of FollowModel records; decode sets models for id 1, and the List cast does not
 * check element types.
 */
package com.alibaba.wukong.idl.relation.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class FollowPageModel implements Marshal {

    @FieldId(1)
    public List<FollowModel> models;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            models = (List<FollowModel>) val;
            break;
        }

    }

}
