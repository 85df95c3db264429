/*
 * Holds the data of one conversation: id, type, member count, title, icon, maps of user and member
 * extension data, timestamps, notification and permission settings, owner, member limit,
 * super-group flag, unread point and tree parent and node type. Every field is a boxed type or a
 * collection, so unset fields stay null. decode sets one field per call, keyed by the number in
 * each field's @FieldId annotation.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class BaseConversationModel implements Marshal {

    // 会话id
    @FieldId(1)
    public String conversationId;

    // 会话类型
    @FieldId(2)
    public Integer type;

    // 人数
    @FieldId(3)
    public Integer memberCount;

    // 会话名称
    @FieldId(4)
    public String title;

    // 会话头像
    @FieldId(5)
    public String icon;

    /*
     * 用户拓展字段
     */
    @FieldId(6)
    public Map<String, String> extension;

    // 创建时间
    @FieldId(7)
    public Long createAt;

    /*
     * 成员字段自定义信息
     */
    @FieldId(8)
    public Map<String, String> memberExtension;

    /*
     * 免打扰设置
     */
    @FieldId(9)
    public Integer notificationOff;

    /**
     * Tag number 10, with no meaning stated here. Like sort below, it is a Long, so it holds
     * 64-bit values and is null until decoded.
     */
    @FieldId(10)
    public Long tag;

    /**
     * Tag number 11. Its order against other conversations is not set by this class; it only
     * stores the decoded Long.
     */
    @FieldId(11)
    public Long sort;

    /*
     * 会话状态
     */
    @FieldId(12)
    public Integer status;

    // 通知声
    @FieldId(13)
    public String notificationSound;

    /*
     * 权限
     */
    @FieldId(14)
    public Integer authority;

    // 群主id
    @FieldId(15)
    public Long ownerId;
    
    // 群成员上限
    @FieldId(16)
    public Integer memberLimit;
    
    // 是否为超级群
    @FieldId(17)
    public Integer superGroup;
    
    // 未读会话
    @FieldId(18)
    public Integer unreadPoint;

    // 父会话ID
    @FieldId(19)
    public String parentId;

    /*
     * 会话树节点类型
     */
    @FieldId(20)
    public Integer nodeType;


    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            conversationId = (String) val;
            break;
        case 2:
            type = (Integer) val;
            break;
        case 3:
            memberCount = (Integer) val;
            break;
        case 4:
            title = (String) val;
            break;
        case 5:
            icon = (String) val;
            break;
        case 6:
            // The generic cast is unchecked: type erasure means only Map is verified here. A map
            // holding non-String entries fails only later, when an entry is read as String. Case 8
            // behaves the same way.
            extension = (Map<String, String>) val;
            break;
        case 7:
            // val must already be a Long. An Integer value would throw ClassCastException rather
            // than widen.
            createAt = (Long) val;
            break;
        case 8:
            memberExtension = (Map<String, String>) val;
            break;
        case 9:
            notificationOff = (Integer) val;
            break;
        case 10:
            tag = (Long) val;
            break;
        case 11:
            sort = (Long) val;
            break;
        case 12:
            status = (Integer) val;
            break;
        case 13:
            notificationSound = (String) val;
            break;
        case 14:
            authority = (Integer) val;
            break;
        case 15:
            ownerId = (Long) val;
            break;
        case 16:
            memberLimit = (Integer) val;
            break;
        case 17:
            superGroup = (Integer) val;
            break;
        case 18:
            unreadPoint = (Integer) val;
            break;
        case 19:
            parentId = (String) val;
            break;
        case 20:
            nodeType = (Integer) val;
            break;
        }

    }

}
