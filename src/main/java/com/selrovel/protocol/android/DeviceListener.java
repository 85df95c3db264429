/*
 * Callbacks for a device's open state and its token events, with DeviceAuthResult carrying the
 * numeric code of an authentication result.
 */
package com.selrovel.protocol.android;

public interface DeviceListener {

    boolean deviceIsOpen();

    void deviceTokenRequired();

    void deviceTokenInvalid();

    void deviceAuthResult(DeviceAuthResult result);

    class DeviceAuthResult {
        public final int code;

        public DeviceAuthResult(int code) {
            this.code = code;
        }
    }
}
