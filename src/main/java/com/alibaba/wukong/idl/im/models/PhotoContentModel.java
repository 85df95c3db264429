/*
 * Describes a photo in a message: a media id, a size, three integer attributes and optional raw
 * bytes. decode stores val in the field whose @FieldId equals id and ignores other ids.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class PhotoContentModel implements Marshal {

    @FieldId(1)
    public String mediaId;

    @FieldId(2)
    public Long picSize;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public Integer orientation;

    @FieldId(5)
    public Integer fileType;

    @FieldId(6)
    public byte[] picBytes;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            mediaId = (String) val;
            break;
        case 2:
            picSize = (Long) val;
            break;
        case 3:
            type = (Integer) val;
            break;
        case 4:
            orientation = (Integer) val;
            break;
        case 5:
            fileType = (Integer) val;
            break;
        case 6:
            // The array reference is kept as given; no copy is made here, so later writes through
            // another reference to it show in this field.
            picBytes = (byte[]) val;
            break;
        }

    }

}
