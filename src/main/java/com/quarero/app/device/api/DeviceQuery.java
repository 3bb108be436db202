/*
 * Sends settings commands to the device. Each method passes a fixed numeric command id and a value
 * to DeviceCommands.setParam or setStrParam. It hands the caller's callback through unchanged, so
 * the reply or error goes straight to the caller. setWifi is the exception: it chains two string
 * commands through its own callback.
 */
package com.quarero.app.device.api;

import com.quarero.app.common.device.net.DeviceCallback;
import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;
import com.quarero.app.device5.DeviceCommands;

public class DeviceQuery {

    public <T extends DeviceResponse> void resetWifi(DeviceCallback<T> callback) {
        // This sends setStrParam with a null value and takes no caller input.
        DeviceCommands.setStrParam(3032, null, callback);
    }

    public <T extends DeviceResponse> void factoryReset(DeviceCallback<T> callback) {
        // factoryReset and formatSdCard both send the fixed string "0" instead of a value from the
        // caller.
        DeviceCommands.setParam(1014, "0", callback);
    }

    public <T extends DeviceResponse> void setFlip(String mode, DeviceCallback<T> callback) {
        DeviceCommands.setParam(932, mode, callback);
    }

    public <T extends DeviceResponse> void formatSdCard(DeviceCallback<T> callback) {
        DeviceCommands.setParam(1013, "0", callback);
    }

    public <T extends DeviceResponse> void setParkMonitor(String value, DeviceCallback<T> callback) {
        DeviceCommands.setParam(907, value, callback);
    }

    public <T extends DeviceResponse> void setTimeLapse(String value, DeviceCallback<T> callback) {
        DeviceCommands.setParam(916, value, callback);
    }

    public <T extends DeviceResponse> void setSoundIndicator(String value, DeviceCallback<T> callback) {
        DeviceCommands.setParam(910, value, callback);
    }

    public <T extends DeviceResponse> void setVoice(String value, DeviceCallback<T> callback) {
        DeviceCommands.setParam(933, value, callback);
    }

    // 连续发两个设置命令：先名称，后密码
    public <T extends DeviceResponse> void setWifi(String ssid, String password, DeviceCallback<T> callback) {
        // The password is sent only after the name succeeds. The first reply is discarded,
        // and an error from either step goes to the caller's callback.
        DeviceCommands.setStrParam(3003, ssid, new DeviceCallback<DeviceResponse>() {
            @Override
            public void onSuccess(DeviceResponse data) {
                // This callback is the caller's own, so its type T applies only to the reply to
                // the password command.
                DeviceCommands.setStrParam(3004, password, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

}
