/*
 * One edge entry decoded field by field from a marshalled message: a name, a sticky node, fast and
 * ordinary node lists, a last login time and an expiry. pickNode chooses an address in fixed
 * priority, while removeNode and promoteNode edit those same fields so that later picks move on to
 * other nodes. Instances sort by most recent login.
 */
package com.selrovel.protocol.schedule;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;
import com.selrovel.protocol.util.StringUtils;

import java.util.List;

public final class EdgeItem implements Marshal, Comparable {

    @FieldId(1)
    public String name;

    @FieldId(2)
    public String stickyNode;

    @FieldId(3)
    public List<String> fastNodes;

    @FieldId(4)
    public List<String> ipNodes;

    @FieldId(5)
    public Long lastLoginTime;

    @FieldId(6)
    public Long expireTime;

    @Override
    public void decode(int fieldId, Object fieldValue) {
        switch (fieldId) {
            case 1:
                name = (String) fieldValue;
                break;
            case 2:
                stickyNode = (String) fieldValue;
                break;
            case 3:
                fastNodes = (List<String>) fieldValue;
                break;
            case 4:
                ipNodes = (List<String>) fieldValue;
                break;
            case 5:
                lastLoginTime = (Long) fieldValue;
                break;
            case 6:
                expireTime = (Long) fieldValue;
                break;
        }
    }

    /**
     * Priority is sticky node, then the head of fastNodes, then the head of ipNodes; an empty
     * sticky string counts as absent, and null is returned when all three are empty.
     */
    public String pickNode() {
        String ip = null;
        if (StringUtils.isNotEmpty(stickyNode)) {
            ip = stickyNode;
        } else if (fastNodes != null && fastNodes.size() > 0) {
            ip = fastNodes.get(0);
        } else if (ipNodes != null && ipNodes.size() > 0) {
            ip = ipNodes.get(0);
        }
        return ip;
    }

    /**
     * A vip equal to the sticky node only clears the sticky node and leaves both lists untouched;
     * otherwise List.remove drops just the first occurrence in each list.
     */
    public void removeNode(String vip) {
        if (StringUtils.isEmpty(vip)) {
            return;
        }
        if (vip.equals(stickyNode)) {
            stickyNode = null;
        } else {
            if (fastNodes != null) {
                fastNodes.remove(vip);
            }
            if (ipNodes != null) {
                ipNodes.remove(vip);
            }
        }
    }
    
    /**
     * Moves vip to the lowest priority: it stops being sticky, leaves fastNodes and goes to the
     * end of ipNodes, which pickNode reads last. With ipNodes [a, b] and vip a, ipNodes becomes
     * [b, a]; it is also appended there if only fastNodes held it, but only when ipNodes is
     * non-null.
     */
    public void promoteNode(String vip) {
        if (StringUtils.isEmpty(vip)) {
            return;
        }
        if (vip.equals(stickyNode)) {
            stickyNode = null;
        }
        if (fastNodes != null && fastNodes.contains(vip)) {
            fastNodes.remove(vip);
        }
        if (ipNodes != null) {
            ipNodes.remove(vip);
            ipNodes.add(vip);
        }
    }
    
    /**
     * True exactly when no source has any entry, the case in which pickNode returns null.
     */
    public boolean isEmpty() {
        return (fastNodes == null || fastNodes.isEmpty()) && (ipNodes == null || ipNodes.isEmpty())
                && StringUtils.isEmpty(stickyNode);
    }

    // Most recent login first; items without a login time sort last.
    @Override
    public int compareTo(Object another) {
        // A non-EdgeItem argument throws ClassCastException, and equal login times compare as 0.
        EdgeItem anotherEdge = (EdgeItem) another;
        if (this.lastLoginTime != null) {
            if (anotherEdge.lastLoginTime == null) {
                return -1;
            }
            if (this.lastLoginTime > anotherEdge.lastLoginTime) {
                return -1;
            }
            if (this.lastLoginTime < anotherEdge.lastLoginTime) {
                return 1;
            }
            return 0;
        }
        // This item has no time: it ties with another timeless item and otherwise sorts after it.
        return anotherEdge.lastLoginTime == null ? 0 : 1;
    }

    @Override
    public String toString() {
        return "EdgeItem{" +
                "name='" + name + '\'' +
                ", stickyNode='" + stickyNode + '\'' +
                ", fastNodes=" + fastNodes +
                ", ipNodes=" + ipNodes +
                ", lastLoginTime=" + lastLoginTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
