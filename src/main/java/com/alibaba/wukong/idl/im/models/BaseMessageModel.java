/*
 * Holds one message as twelve wire fields with ids 1 to 12, each set by decode from an id and a
 * value. The sender and content arrive as already-built OpenIdExModel and ContentModel objects and
 * are cast, not decoded here. The Map fields are unchecked casts that fail only when an entry is
 * read, and ids outside 1 to 12 are skipped.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class BaseMessageModel implements Marshal {

    @FieldId(1)
    public Long messageId;

    @FieldId(2)
    public String conversationId;

    @FieldId(3)
    public Integer type;

    @FieldId(4)
    public Integer creatorType;

    // 撤回状态
    @FieldId(5)
    public Integer recallStatus;

    @FieldId(6)
    public Long createdAt;

    // 发送者
    @FieldId(7)
    public OpenIdExModel openIdEx;

    @FieldId(8)
    public ContentModel content;

    @FieldId(9)
    public Long tag;

    @FieldId(10)
    public Map<String, String> extension;

    // 个人标记
    @FieldId(11)
    public Long memberTag;

    // 个人扩展
    @FieldId(12)
    public Map<String, String> memberExtension;

    @Override
    public void decode(int id, Object val) {

        // A value whose runtime type does not match its field throws ClassCastException out of
        // decode.
        switch (id) {
        case 1:
            messageId = (Long) val;
            break;
        case 2:
            conversationId = (String) val;
            break;
        case 3:
            type = (Integer) val;
            break;
        case 4:
            creatorType = (Integer) val;
            break;
        case 5:
            recallStatus = (Integer) val;
            break;
        case 6:
            createdAt = (Long) val;
            break;
        case 7:
            openIdEx = (OpenIdExModel) val;
            break;
        case 8:
            content = (ContentModel) val;
            break;
        case 9:
            tag = (Long) val;
            break;
        case 10:
            extension = (Map<String, String>) val;
            break;
        case 11:
            memberTag = (Long) val;
            break;
        case 12:
            memberExtension = (Map<String, String>) val;
            break;
        }

    }

}
