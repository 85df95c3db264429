/*
 * Holds the request fields for creating a conversation: member open ids, title, icon, extension
 * map, tag, type, member limit, super-group flag, parent id and tree node type. decode fills one
 * field per call using the number in its @FieldId annotation, from 1 to 10.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;
import java.util.Map;

public final class CreateConversationModel implements Marshal {

    // 群成员
    @FieldId(1)
    public List<Long> openIds;

    // 会话名称
    @FieldId(2)
    public String title;

    // 会话头像
    @FieldId(3)
    public String icon;

    // 用户拓展字段
    @FieldId(4)
    public Map<String, String> extension;

    /**
     * Tag number 5, stored as a nullable Long with no further meaning given here.
     */
    @FieldId(5)
    public Long tag;

    // 会话类型
    @FieldId(6)
    public Integer type;

    // 群成员上限
    @FieldId(7)
    public Integer memberLimit;
    
    // 是否为超级群
    @FieldId(8)
    public Integer superGroup;

    // 父会话ID
    @FieldId(9)
    public String parentId;

    /*
     * 会话树节点类型
     */
    @FieldId(10)
    public Integer nodeType;

    /**
     * Unknown ids are ignored. A value of the wrong boxed type throws ClassCastException, and null
     * leaves the field unset.
     */
    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            // Only List is checked at runtime. Elements that are not Long fail when they are read,
            // not here.
            openIds = (List<Long>) val;
            break;
        case 2:
            title = (String) val;
            break;
        case 3:
            icon = (String) val;
            break;
        case 4:
            extension = (Map<String, String>) val;
            break;
        case 5:
            tag = (Long) val;
            break;
        case 6:
            type = (Integer) val;
            break;
        case 7:
            memberLimit = (Integer) val;
            break;
        case 8:
            superGroup = (Integer) val;
            break;
        case 9:
            parentId = (String) val;
            break;
        case 10:
            nodeType = (Integer) val;
            break;
        }

    }

}
