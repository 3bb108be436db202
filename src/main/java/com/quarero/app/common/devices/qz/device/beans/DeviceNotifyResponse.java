/*
 * Carries an event code and status from the device; toString prints both, with the event wrapped
 * in single quotes.
 */
package com.quarero.app.common.devices.qz.device.beans;

public class DeviceNotifyResponse {

    public int event;
    public int status;

    @Override
    public String toString() {
        return "DeviceNotifyResponse{" +
                "event='" + event + '\'' +
                ", status=" + status +
                '}';
    }
}
