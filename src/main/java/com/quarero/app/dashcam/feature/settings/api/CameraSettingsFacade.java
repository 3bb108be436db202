/*
 * Forwards each settings action to CameraApi unchanged, passing the caller's callback through, and
 * keeps no state of its own. The four menu setters send key names that CameraMenuProperties reads
 * back with a "Camera.Menu." prefix, so a key renamed on one side must change on the other.
 */
package com.quarero.app.dashcam.feature.settings.api;

import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.device.control.CameraApi;

public class CameraSettingsFacade {
    public <T extends BaseResponse> void resetNetwork(ResultCallback<T> callback) {
        CameraApi.resetNetwork(callback);
    }

    public <T extends BaseResponse> void factoryReset(ResultCallback<T> callback) {
        CameraApi.factoryReset(callback);
    }

    public <T extends BaseResponse> void formatMemory(ResultCallback<T> callback) {
        CameraApi.formatMemory(callback);
    }

    public <T extends BaseResponse> void setParkingMonitor(String value, ResultCallback<T> callback) {
        CameraApi.sendSetting("vParkingMonitor", value, callback);
    }

    public <T extends BaseResponse> void setParkingTimelapse(String value, ResultCallback<T> callback) {
        CameraApi.sendSetting("vParkingTimelapse", value, callback);
    }

    public <T extends BaseResponse> void setSoundIndicator(String value, ResultCallback<T> callback) {
        CameraApi.sendSetting("SoundIndicator", value, callback);
    }

    /**
     * The value goes out as given; the "OF" to "OFF" rewrite in CameraMenuProperties applies only
     * when the sound settings are read back.
     */
    public <T extends BaseResponse> void setSoundRecord(String enable, ResultCallback<T> callback) {
        CameraApi.sendSetting("v3_Sound_record", enable, callback);
    }

    public <T extends BaseResponse> void setWifiApCredentials(String name, String value, ResultCallback<T> callback) {
        CameraApi.setWifiApCredentials(name, value, callback);
    }
}
