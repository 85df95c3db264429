/*
 * Holds four Long sync markers, pts, seq, timestamp and highPts, set one at a time by decode using
 * FieldId numbers 1 to 4.
 */
package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class SyncInfoModel implements Marshal {

    @FieldId(1)
    public Long pts;

    @FieldId(2)
    public Long seq;

    @FieldId(3)
    public Long timestamp;

    @FieldId(4)
    public Long highPts;

    /**
     * Unlisted ids are ignored. Because the fields are boxed, any value not decoded stays null,
     * and unboxing it throws NullPointerException.
     */
    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            pts = (Long) val;
            break;
        case 2:
            seq = (Long) val;
            break;
        case 3:
            timestamp = (Long) val;
            break;
        case 4:
            highPts = (Long) val;
            break;
        }

    }

}
