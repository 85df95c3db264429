/*
 * Describes a file in a message by media id, size, name and type. decode sets the field whose
 * @FieldId equals id; id 2 needs a Long, so an Integer there throws ClassCastException.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class FileContentModel implements Marshal {

    @FieldId(1)
    public String mediaId;

    @FieldId(2)
    public Long fileSize;

    @FieldId(3)
    public String fileName;

    @FieldId(4)
    public String fileType;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            mediaId = (String) val;
            break;
        case 2:
            fileSize = (Long) val;
            break;
        case 3:
            fileName = (String) val;
            break;
        case 4:
            fileType = (String) val;
            break;
        }

    }

}
