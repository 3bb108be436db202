/*
 * Builds camera command URLs and sends each one through the shared DeviceHttpEngine instance,
 * returning the reply typed by the caller's ResultCallback. Every public method except getFileList
 * builds its URL with ConfigCommands, as a get, a set, a paired set, a delete or a named action,
 * mostly with fixed keys and values. The class keeps no state, so calls do not depend on one
 * another. DeviceConnection's check thread reads the reply of each call as soon as it returns.
 */
package com.quarero.app.device.control;

import com.quarero.app.common.http.DeviceHttpEngine;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.ConfigCommands;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraApi {

    public static <T extends BaseResponse> T deleteFile(String path, ResultCallback<T> callback) {
        String url = ConfigCommands.buildDelete(path);
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    public static <T extends BaseResponse> T getCameraId(ResultCallback<T> callback) {
        // Reads the camera id of the preview source. DeviceConnection keeps a successful reply's
        // camId as cameraPosition, which isRearCamera compares with "rear".
        String url = ConfigCommands.buildGet("Camera.Preview.Source.1.Camid");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * Builds the listing query by hand. For action "A", property 3, from 0 and count 16 the URL is
     * cgi-bin/Config.cgi?&action=A&property=Photo&format=jpeg&count=16&from=0. Values are appended
     * without encoding, so callers must pass text that is already valid in a query string.
     */
    public static <T extends BaseResponse> T getFileList(String action, int property, int from, int count, ResultCallback<T> callback) {
        StringBuilder builder = new StringBuilder();
        builder.append("cgi-bin/Config.cgi?");

        // An '&' also follows '?', so the query opens with an empty parameter before action.
        builder.append('&');
        builder.append("action=").append(action);

        builder.append('&');
        builder.append("property=").append(propertyName(property));
        // 3 = Photo
        if (property == 3) {
            builder.append("&format=").append("jpeg");
        } else {
            builder.append("&format=").append("all");
        }

        builder.append("&count=").append(count);
        builder.append("&from=").append(from);

        String url = builder.toString();
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * Sends a get for any key or wildcard pattern, such as the Camera.Menu.* and Net.WIFI_AP.*
     * queries that DeviceConnection makes.
     */
    public static <T extends BaseResponse> T sendQuery(String action, ResultCallback<T> callback) {
        String url = ConfigCommands.buildGet(action);
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 获取录像状态
     */
    public static <T extends BaseResponse> T getRecordStatus(ResultCallback<T> callback) {
        String url = ConfigCommands.buildGet("Camera.Preview.MJPEG.status.record");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 获取固件版本号
     */
    public static <T extends BaseResponse> T getFirmwareVersion(ResultCallback<T> callback) {
        String url = ConfigCommands.buildGet("Camera.Menu.v8_Version");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 重置网络
     */
    public static <T extends BaseResponse> T resetNetwork(ResultCallback<T> callback) {
        String url = ConfigCommands.buildSet("Net", "reset");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    public static <T extends BaseResponse> T setCameraId(String camId, ResultCallback<T> callback) {
        // Uses the named setcamid action rather than a plain set, on the same key that getCameraId
        // reads.
        String url = ConfigCommands.buildAction("setcamid", "Camera.Preview.Source.1.Camid", camId);
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 发送设置命令
     */
    public static <T extends BaseResponse> T sendSetting(String key, String value, ResultCallback<T> callback) {
        String url = ConfigCommands.buildSet(key, value);
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 同步时间
     */
    public static <T extends BaseResponse> T syncTime(ResultCallback<T> callback) {
        // Each field is followed by '$': a four-digit year, then a two-digit month, day, 24-hour
        // hour, minute and second. The values come from the phone clock in its default time zone,
        // and Locale.ENGLISH keeps the digits ASCII.
        String format = "yyyy$MM$dd$HH$mm$ss$";
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.ENGLISH);
        String timeStr = f.format(new Date());
        String url = ConfigCommands.buildSet("TimeSettings", timeStr);
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 恢复出厂
     */
    public static <T extends BaseResponse> T factoryReset(ResultCallback<T> callback) {
        String url = ConfigCommands.buildSet("FactoryReset", "Camera");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 格式化存储卡
     */
    public static <T extends BaseResponse> T formatMemory(ResultCallback<T> callback) {
        String url = ConfigCommands.buildSet("v7_Format_memory", "ON");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    public static <T extends BaseResponse> T setWifiApCredentials(String ssid, String password, ResultCallback<T> callback) {
        // Both AP keys, the SSID and the crypto key, go into one URL, so they are sent in a single
        // request.
        String url = ConfigCommands.buildSetPair("Net.WIFI_AP.SSID", ssid, "Net.WIFI_AP.CryptoKey", password);
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    public static <T extends BaseResponse> T toggleRecord(ResultCallback<T> callback) {
        // The request carries no target state. getRecordStatus reports whether the device is
        // recording afterwards.
        String url = ConfigCommands.buildSet("Video", "record");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }


    public static <T extends BaseResponse> T capturePhoto(ResultCallback<T> callback) {
        String url = ConfigCommands.buildSet("Video", "capture");
        return DeviceHttpEngine.getInstance().request(url, callback);
    }

    /**
     * 获取路径
     */
    private static String propertyName(int requestType) {
        // Maps 0 to Normal, 1 to Event, 2 to Parking and 3 to Photo. Any other value, for example
        // -1 or 4, falls back to DCIM.
        switch (requestType) {
            case 0:
                return "Normal";
            case 1:
                return "Event";
            case 2:
                return "Parking";
            case 3:
                return "Photo";
            default:
                return "DCIM";
        }
    }

}
