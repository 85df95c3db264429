/*
 * Carries a change notice for one conversation: kick, quit and disband flags, title, icon, member
 * count and limit, a tag, an extension map and two integer settings.
 */
package com.alibaba.wukong.idl.im.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.Map;

public final class ConversationNotificationModel implements Marshal {

    @FieldId(1)
    public String conversationId;

    @FieldId(2)
    public Boolean isKicked;

    @FieldId(3)
    public Boolean isQuit;

    @FieldId(4)
    public Boolean isDisband;

    @FieldId(5)
    public String title;

    @FieldId(6)
    public String icon;

    @FieldId(7)
    public Integer memberCount;

    @FieldId(8)
    public Long tag;

    @FieldId(9)
    public Map<String, String> extension;

    @FieldId(10)
    public Integer authority;

    @FieldId(11)
    public Integer memberLimit;

    @FieldId(12)
    public Integer superGroup;

    @Override
    public void decode(int id, Object val) {

        switch (id) {
        case 1:
            conversationId = (String) val;
            break;
        case 2:
            isKicked = (Boolean) val;
            break;
        case 3:
            isQuit = (Boolean) val;
            break;
        case 4:
            isDisband = (Boolean) val;
            break;
        case 5:
            title = (String) val;
            break;
        case 6:
            icon = (String) val;
            break;
        case 7:
            memberCount = (Integer) val;
            break;
        case 8:
            tag = (Long) val;
            break;
        case 9:
            // Only the Map type is checked by this cast; entry types are not.
            extension = (Map<String, String>) val;
            break;
        case 10:
            authority = (Integer) val;
            break;
        case 11:
            memberLimit = (Integer) val;
            break;
        case 12:
            superGroup = (Integer) val;
            break;
        }

    }

}
