package com.quarero.app.dashcam.ui.settings.data;

import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.dashcam.protocol.DeviceCommands;

/**
 * Each method forwards the caller's callback unchanged, and T is chosen by the caller.
 */
public class CameraCommands {
    /**
     * Calling this runs DeviceCommands.resetNetwork.
     */
    public <T extends BaseResponse> void queryDeviceInfo(final ResultCallback<T> then) {
        DeviceCommands.resetNetwork(then);
    }

    /**
     * Calling this runs DeviceCommands.formatSd.
     */
    public <T extends BaseResponse> void queryVersion(final ResultCallback<T> then) {
        DeviceCommands.formatSd(then);
    }

    /**
     * Calling this runs DeviceCommands.factoryReset.
     */
    public <T extends BaseResponse> void queryRecordStatus(final ResultCallback<T> then) {
        DeviceCommands.factoryReset(then);
    }

    public <T extends BaseResponse> void setVolume(String volume, final ResultCallback<T> then) {
        DeviceCommands.setProperty("Volume", volume, then);
    }

    public <T extends BaseResponse> void setParkingMonitor(String enabled, final ResultCallback<T> then) {
        DeviceCommands.setProperty("ParkingMonitor", enabled, then);
    }

    public <T extends BaseResponse> void setSoundRecord(String enabled, final ResultCallback<T> then) {
        DeviceCommands.setProperty("SoundRecord", enabled, then);
    }

    /**
     * Unlike the other setters, this passes the full "Camera.Menu." key.
     */
    public <T extends BaseResponse> void setMirrorFlip(String value, final ResultCallback<T> then) {
        DeviceCommands.setProperty("Camera.Menu.MirrorFlip", value, then);
    }

    public <T extends BaseResponse> void setTimelapsePowerOff(String value, final ResultCallback<T> then) {
        DeviceCommands.setProperty("TimelapsePowerOff", value, then);
    }

    /**
     * The name and value go to setWifiAp, not to setProperty.
     */
    public <T extends BaseResponse> void setCustomSetting(String name, String value, final ResultCallback<T> then) {
        DeviceCommands.setWifiAp(name, value, then);
    }
}
