/*
 * Holds audio content as four wire fields with ids 1 to 4, filled by decode one id and value at a
 * time; unknown ids are skipped.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

public final class AudioContentModel implements Marshal {

    @FieldId(1)
    public String mediaId;

    @FieldId(2)
    public Long duration;

    @FieldId(3)
    public List<Integer> audioVolumns;

    @FieldId(4)
    public byte[] audioBytes;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            mediaId = (String) val;
            break;
        case 2:
            duration = (Long) val;
            break;
        case 3:
            // The List cast is unchecked, so a non-Integer element fails only when it is read.
            audioVolumns = (List<Integer>) val;
            break;
        case 4:
            audioBytes = (byte[]) val;
            break;
        }

    }

}
