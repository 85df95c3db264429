/*
 * Read-only device status value built from a wire model, holding device type, status kind, status
 * code and time.
 */
package com.alibaba.wukong.im.base;

import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.im.DeviceStatus;
import com.alibaba.wukong.im.utils.Utils;

public class DeviceStatusImpl implements DeviceStatus {

    /**
     * Fixed serial version id; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 3778273003330953974L;
    private int mDeviceType;
    private StatusType mType;
    private int mStatus;
    private long mTime;

    @Override
    public int deviceType() {
        return mDeviceType;
    }

    @Override
    public StatusType type() {
        return mType;
    }

    @Override
    public int status() {
        return mStatus;
    }

    @Override
    public long time() {
        return mTime;
    }

    /**
     * Returns null for a null model. Otherwise it copies each boxed model field through Utils into
     * primitives and maps the numeric type to a StatusType with fromValue.
     */
    public static DeviceStatusImpl fromModel(DevStatusModel model) {
        DeviceStatusImpl object = null;
        if (model == null) {
            object = null;
        } else {
            object = new DeviceStatusImpl();
            object.mDeviceType = Utils.intValue(model.deviceType);
            object.mType = DeviceStatus.StatusType.fromValue(Utils.intValue(model.type));
            object.mStatus = Utils.intValue(model.status);
            object.mTime = Utils.longValue(model.time);
        }
        return object;
    }
}
