/*
 * Carries a message's content: a type number, a map of at-mentions, one typed sub-model per
 * content kind and an attachment list.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;
import java.util.Map;

public final class ContentModel implements Marshal {

    // 消息内容类型
    @FieldId(1)
    public Integer contentType;

    // 被@的用户
    @FieldId(2)
    public Map<String, String> atOpenIds;

    @FieldId(3)
    public TextContentModel textContent;

    @FieldId(4)
    public PhotoContentModel photoContent;

    @FieldId(5)
    public AudioContentModel audioContent;

    @FieldId(6)
    public FileContentModel fileContent;

    @FieldId(7)
    public List<AttachmentModel> attachments;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            contentType = (Integer) val;
            break;
        case 2:
            // The cast checks only that val is a Map; key and value types are not checked until
            // entries are read.
            atOpenIds = (Map<String, String>) val;
            break;
        case 3:
            textContent = (TextContentModel) val;
            break;
        case 4:
            photoContent = (PhotoContentModel) val;
            break;
        case 5:
            audioContent = (AudioContentModel) val;
            break;
        case 6:
            fileContent = (FileContentModel) val;
            break;
        case 7:
            attachments = (List<AttachmentModel>) val;
            break;
        }

    }

}
