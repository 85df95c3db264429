/*
 * Handles device-status pushes of type "devSts" and traces the device type and status. On the IM
 * executor it converts the model with DeviceStatusImpl.fromModel and posts the result to
 * EventPoster as a one-element list. The ack is sent from that executor task after posting,
 * whether or not conversion produced a status. A null model returns before any of this.
 */
package com.alibaba.wukong.im.push.handler;

import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.im.models.DevStatusModel;
import com.alibaba.wukong.im.DeviceStatus;
import com.alibaba.wukong.im.TraceUtil;
import com.alibaba.wukong.im.TraceWrapper;
import com.alibaba.wukong.im.base.DeviceStatusImpl;
import com.alibaba.wukong.im.base.EventPoster;
import com.alibaba.wukong.im.context.IMContext;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;
import java.util.List;

public class DevStatusHandler extends ReceiverMessageHandler<DevStatusModel>  {

    private static final String TAG = "DevStatusHandler";

    public DevStatusHandler() {
        super("devSts", DevStatusModel.class);
    }

    @Override
    public void onReceived(final DevStatusModel model, final AckCallback ack) {
        Log.v(TAG, "receive DevStatusModel");

        if (model == null) {
            return;
        }

        TraceWrapper trace = null;
        try {
            trace = TraceUtil.startTrace("[TAG] DevStatus start");
            trace.infoWithMid("[Push] DevStatus  dev="
                    + model.deviceType + " status=" + model.status,
                    ack != null ? ack.getMid() : "");

            // Conversion, posting and the ack all run on the executor, so onReceived returns right
            // after queuing the Runnable.
            IMContext.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    DeviceStatus status = DeviceStatusImpl.fromModel(model);
                    if (status != null) {
                        // EventPoster takes a list, so the single status is wrapped in a new one.
                        List<DeviceStatus> statusList = new ArrayList<DeviceStatus>();
                        statusList.add(status);
                        EventPoster.onDeviceStatusReceived(statusList);
                    }

                    AckUtils.ackSuccess(ack);
                }
            });
        } finally {
            TraceUtil.endTrace(trace);
        }
    }
}
