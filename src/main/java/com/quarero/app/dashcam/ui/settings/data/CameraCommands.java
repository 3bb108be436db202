/*
 * Settings-screen facade that forwards each request to a static method of device2.CameraCommands,
 * passing the caller's callback through unchanged. It holds no state, so any instance behaves the
 * same. Each setter maps to setProperty with a fixed key, and values are passed on as strings
 * without checks here.
 */
package com.quarero.app.dashcam.ui.settings.data;

import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;

public class CameraCommands {
    /**
     * Calling this runs device2.CameraCommands.resetNetwork.
     */
    public <T extends BaseResponse> void restartWifi(final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.resetNetwork(then);
    }

    /**
     * Calling this runs device2.CameraCommands.formatSd.
     */
    public <T extends BaseResponse> void formatCard(final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.formatSd(then);
    }

    /**
     * Calling this runs device2.CameraCommands.factoryReset.
     */
    public <T extends BaseResponse> void factoryReset(final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.factoryReset(then);
    }

    /**
     * Writes the key "Volume"; CameraMenuConfig reads the current value back from
     * Camera.Menu.Volume.
     */
    public <T extends BaseResponse> void setVolume(String volume, final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.setProperty("Volume", volume, then);
    }

    public <T extends BaseResponse> void setParkingMonitor(String enabled, final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.setProperty("ParkingMonitor", enabled, then);
    }

    /**
     * Despite the method name, this writes the SoundRecord key, which CameraMenuConfig reads into
     * soundRecord.
     */
    public <T extends BaseResponse> void setSoundIndicator(String enabled, final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.setProperty("SoundRecord", enabled, then);
    }

    /**
     * Passes the full key "Camera.Menu.MirrorFlip", while the other setters pass short names such
     * as "Volume".
     */
    public <T extends BaseResponse> void setMirrorFlip(String value, final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.setProperty("Camera.Menu.MirrorFlip", value, then);
    }

    public <T extends BaseResponse> void setTimelapsePowerOff(String value, final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.setProperty("TimelapsePowerOff", value, then);
    }

    /**
     * name and value go to setWifiAp in that order, with the callback last.
     */
    public <T extends BaseResponse> void setWifi(String name, String value, final ResultCallback<T> then) {
        com.quarero.app.device2.CameraCommands.setWifiAp(name, value, then);
    }
}
