/*
 * Wraps one page of blacklist entries together with Long cursors for the next and previous pages.
 * decode fills these fields by FieldId number.
 */
package com.alibaba.wukong.idl.relation.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class BlacklistPageModel implements Marshal {

    /**
     * Both cursors stay null until decoded, so a missing cursor cannot be told apart from one that
     * was never sent.
     */
    @FieldId(1)
    public List<BlacklistModel> models;

    @FieldId(2)
    public Long nextCursor;

    @FieldId(3)
    public Long previousCursor;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            // The list cast is unchecked, so non-BlacklistModel elements surface only when they
            // are read.
            models = (List<BlacklistModel>) val;
            break;
        case 2:
            nextCursor = (Long) val;
            break;
        case 3:
            previousCursor = (Long) val;
            break;
        }

    }

}
