/*
 * Static wrappers that turn each device operation into one numbered command on the HttpEngine
 * singleton. Most use the bare command id through requestByIndex. Others build a URL with
 * CustomUrlBuilder, either getStr with a value or getParam with a parameter. requestByUrl also
 * accepts a full URL. Each method returns whatever HttpEngine returns for the given callback;
 * DeviceManager's check thread reads these returns directly.
 */
package com.quarero.app.device.request;

import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.common.http2.HttpEngine;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.command.response.CustomUrlBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RequestApi {
    public static<T extends BaseResponse> T requestByUrl(String url, ResultCallback<T> callback) {
        // Full http URLs go through requestFullUrl unchanged. Anything else, including an https
        // URL, is sent as the argument of command 4003.
        if(url.startsWith("http:")) {
            return HttpEngine.getInstance().requestFullUrl(url, callback);
        }
        return HttpEngine.getInstance().request(CustomUrlBuilder.getStr(4003, url), callback);
    }

    public static<T extends BaseResponse> T getDeviceStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3014, callback);
    }

    public static<T extends BaseResponse> T getDeviceId(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3047, callback);
    }



    public static<T extends BaseResponse> T getFileList(int index, ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3015, callback);
    }

    public static<T extends BaseResponse> T getRecordingState(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(2016, callback);
    }

    public static<T extends BaseResponse> T getStorageInfo(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3045, callback);
    }

    public static<T extends BaseResponse> T getSdCardStatus(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3024, callback);
    }

    public static<T extends BaseResponse> T getWifiConfig(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3029, callback);
    }

    public static<T extends BaseResponse> T getAllSettings(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getStr(3031, "all"), callback);
    }

    public static<T extends BaseResponse> T getFeatureList(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(3030, callback);
    }

    /**
     * Heartbeat: polled every 5 s while connected (DashcamCallbackImpl.notifyConnected); the reply
     * is not read.
     */
    public static<T extends BaseResponse> T heartbeat(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(8888, callback);
    }

    /**
     * requestById and requestParam send any command id, for ids without a named method here.
     */
    public static<T extends BaseResponse> T requestById(int id, ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(id, callback);
    }

    public static<T extends BaseResponse> T requestParam(int id, String param, ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(id, param), callback);
    }

    /**
     * The phone's current date is formatted as yyyy-MM-dd with Locale.ENGLISH, so the digits stay
     * ASCII whatever the device locale is.
     */
    public static<T extends BaseResponse> T setDate(ResultCallback<T> callback) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        return HttpEngine.getInstance().request(CustomUrlBuilder.getStr(3005, day), callback);
    }

    /**
     * The time is read separately from setDate's date and uses the 24-hour HH:mm:ss pattern.
     */
    public static<T extends BaseResponse> T setTime(ResultCallback<T> callback) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        return HttpEngine.getInstance().request(CustomUrlBuilder.getStr(3006, time), callback);
    }

    public static<T extends BaseResponse> T setWifi(String ssid, String password, ResultCallback<T> callback) {
        // Both values are joined as "ssid~password" without checks, so callers must pass them
        // already in the form the device expects.
        return HttpEngine.getInstance().request(
                CustomUrlBuilder.getStr(3046, ssid + "~" + password), callback);
    }

    /**
     * startLiveView and stopLiveView share command 2015 and differ only in the "1" or "0"
     * parameter.
     */
    public static<T extends BaseResponse> T startLiveView(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(2015, "1"), callback);
    }

    /**
     * startRecording and stopRecording share command 2001 in the same way, with "1" to start and
     * "0" to stop.
     */
    public static<T extends BaseResponse>T startRecording(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(2001, "1"), callback);
    }
    public static<T extends BaseResponse>T stopLiveView(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(2015, "0"), callback);
    }
    public static<T extends BaseResponse> T stopRecording(ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(2001, "0"), callback);
    }

    /**
     * The channel string is sent as given; DeviceManager.nextChannel produces such ids from its
     * channel list.
     */
    public static<T extends BaseResponse> T setDualCam(String channel, ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(3028, channel), callback);
    }

    /**
     * The index is sent as its decimal string, so 2 goes out as "2".
     */
    public static<T extends BaseResponse> T setMode(int index, ResultCallback<T> callback) {
        return HttpEngine.getInstance().request(CustomUrlBuilder.getParam(3001, String.valueOf(index)), callback);
    }

    public static<T extends BaseResponse> T capture(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(1001, callback);
    }

    public static<T extends BaseResponse> T captureWhileRecording(ResultCallback<T> callback) {
        return HttpEngine.getInstance().requestByIndex(2017, callback);
    }

}
