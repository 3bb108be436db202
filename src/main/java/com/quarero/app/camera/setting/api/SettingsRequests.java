/*
 * Turns each settings change into one CameraApi request and passes the caller's ApiCallback
 * straight through. Camera parameters carry the current DeviceKit.recMode as "workmode", plus a
 * type and a value. Common parameters carry only the type and the value. Wi-Fi settings are sent
 * as an ssid and key map through their own call.
 */
package com.quarero.app.camera.setting.api;

import com.quarero.app.device.DeviceKit;
import com.quarero.app.common.api.ApiCallback;
import com.quarero.app.common.api.CameraApi;
import com.quarero.app.common.device.response.HisnetResponse;

import java.util.HashMap;

public class SettingsRequests {
    /**
     * Pairs the arguments as key then value. For example, ("type", "AUDIO", "value", "1") gives
     * {type=AUDIO, value=1}. An odd count such as three values returns an empty map, and so do
     * zero values. A repeated key keeps its last value.
     */
    private HashMap<String, String> buildParams(String... values) {
        HashMap<String, String> params = new HashMap<>();
        if (values.length % 2 != 1) {
            for (int i = 0; i < values.length; i += 2) {
                params.put(values[i], values[i + 1]);
            }
        }
        return params;
    }

    public <T extends HisnetResponse> void getSdStatus(ApiCallback<T> callback) {
        CameraApi.getSdStatus(callback);
    }

    public <T extends HisnetResponse> void resetDevice(ApiCallback<T> callback) {
        CameraApi.resetDevice(callback);
    }

    public <T extends HisnetResponse> void setFlipMode(String value, ApiCallback<T> callback) {
        // recMode is read when the request is built, so the parameter follows the last mode stored
        // in DeviceKit.
        CameraApi.setCameraParams(callback, buildParams("workmode", DeviceKit.recMode, "type", "FLIP", "value", value));
    }

    public <T extends HisnetResponse> void formatSdCard(ApiCallback<T> callback) {
        CameraApi.formatSdCard(callback);
    }

    public <T extends HisnetResponse> void setGsrSensitivity(String value, ApiCallback<T> callback) {
        // Common parameters send no workmode, so they do not depend on the current recording mode.
        CameraApi.setCommParams(callback, buildParams("type", "GSR_SENSITIVITY", "value", value));
    }

    public <T extends HisnetResponse> void setSplitTime(String value, ApiCallback<T> callback) {
        CameraApi.setCameraParams(callback, buildParams("workmode", DeviceKit.recMode, "type", "REC_SPLIT_TIME", "value", value));
    }

    public <T extends HisnetResponse> void setGsrParking(String value, ApiCallback<T> callback) {
        CameraApi.setCommParams(callback, buildParams("type", "GSR_PARKING", "value", value));
    }

    public <T extends HisnetResponse> void setScreenDormant(String value, ApiCallback<T> callback) {
        CameraApi.setCommParams(callback, buildParams("type", "SCREEN_DORMANT", "value", value));
    }

    public <T extends HisnetResponse> void setAudio(String value, ApiCallback<T> callback) {
        CameraApi.setCommParams(callback, buildParams("type", "AUDIO", "value", value));
    }

    public <T extends HisnetResponse> void setLapseRecTime(String value, ApiCallback<T> callback) {
        CameraApi.setCommParams(callback, buildParams("type", "LAPSE_REC_TIME", "value", value));
    }

    public <T extends HisnetResponse> void setEncPayloadType(String value, ApiCallback<T> callback) {
        CameraApi.setCameraParams(callback, buildParams("workmode", DeviceKit.recMode, "type", "ENC_PAYLOAD_TYPE", "value", value));
    }

    public <T extends HisnetResponse> void setMediaMode(String value, ApiCallback<T> callback) {
        CameraApi.setCameraParams(callback, buildParams("workmode", DeviceKit.recMode, "type", "MEDIAMODE", "value", value));
    }

    public <T extends HisnetResponse> void setIntelligentVoice(String value, ApiCallback<T> callback) {
        CameraApi.setCommParams(callback, buildParams("type", "INTELLIGENT_VOICE", "value", value));
    }

    public <T extends HisnetResponse> void setWifi(String ssid, String pwd, ApiCallback<T> callback) {
        // Built directly instead of through buildParams, with the wifissid and wifikey keys.
        HashMap<String, String> params = new HashMap<>();
        params.put("wifissid", ssid);
        params.put("wifikey", pwd);
        CameraApi.setWifiConfig(params, callback);
    }
}
