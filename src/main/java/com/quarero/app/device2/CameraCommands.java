/*
 * Turns camera actions into request strings and sends them through the DeviceHttpEngine singleton.
 * Each method passes the caller's callback along and returns whatever request returns, typed as T.
 * Most build the string with ConfigCommands helpers: buildSet for actions with a value, buildGet
 * for property reads, and buildAction, buildSetPair or buildGetWithValue for the rest. getFileList
 * instead assembles its Config.cgi query by hand. The class holds no state, so calls can be made
 * in any order.
 */
package com.quarero.app.device2;

import com.quarero.app.common.http.DeviceHttpEngine;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.ConfigCommands;
import com.quarero.app.common.http.model.CommandResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraCommands {

    /**
     * Only this method bounds T to CommandResponse; all the others accept any BaseResponse
     * subtype.
     */
    public static <T extends CommandResponse> T deleteFile(String path, ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildDelete(path), callback);
    }

    public static <T extends BaseResponse> T enterPlayback(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Playback", "enter"), callback);
    }

    public static <T extends BaseResponse> T enterSetting(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Setting", "enter"), callback);
    }

    public static <T extends BaseResponse> T exitPlayback(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Playback", "exit"), callback);
    }

    /**
     * Leaves setting mode with the value "dvr_exit", unlike exitPlayback, which sends plain
     * "exit".
     */
    public static <T extends BaseResponse> T exitDvrSetting(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Setting", "dvr_exit"), callback);
    }

    public static <T extends BaseResponse> T menu(ResultCallback<T> callback) {
        // The property ends in ".*", as in mjpegStatus and cardInfo, while sdInfo reads
        // Camera.Menu.SDInfo without it.
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGet("Camera.Menu.*"), callback);
    }

    public static <T extends BaseResponse> T previewSource(ResultCallback<T> callback) {
        // Reads the same Camid property that setCameraId writes through the setcamid action.
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGet("Camera.Preview.Source.1.Camid"), callback);
    }

    /**
     * Builds the query string by hand. With action "p", type 1, start 0 and pageCount 20 it yields
     * cgi-bin/Config.cgi?&action=p&property=Event&format=all&count=20&from=0&backward=
     */
    public static <T extends BaseResponse> T getFileList(String action, int type, int start, int pageCount, ResultCallback<T> callback) {
        // The '&' is appended right after '?', so every parameter, the first included, is written
        // as "&name=value".
        StringBuilder builder = new StringBuilder("cgi-bin/Config.cgi?");
        builder.append('&');
        builder.append("action=").append(action);
        builder.append('&');
        // propertyName maps types 0 to 3 to fixed names and any other value to "DCIM", so an
        // unexpected type still yields a request.
        builder.append("property=").append(propertyName(type));
        if (type == 3) {
            builder.append("&format=").append("all");
        } else {
            builder.append("&format=").append("all");
        }
        builder.append("&count=").append(pageCount);
        builder.append("&from=").append(start);
        // backward is sent with an empty value. count carries pageCount and from carries start.
        builder.append("&backward=");
        return DeviceHttpEngine.getInstance().request(builder.toString(), callback);
    }

    /**
     * Sends any caller-given property as a get, so the caller controls the whole property string.
     */
    public static <T extends BaseResponse> T sendAction(String action, ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGet(action), callback);
    }

    public static <T extends BaseResponse> T mjpegStatus(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGet("Camera.Preview.MJPEG.status.*"), callback);
    }

    public static <T extends BaseResponse> T sdInfo(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGet("Camera.Menu.SDInfo"), callback);
    }

    public static <T extends BaseResponse> T cardInfo(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGet("Camera.Menu.CardInfo.*"), callback);
    }

    public static <T extends BaseResponse> T rtspOn(ResultCallback<T> callback) {
        // Uses buildGetWithValue, the only get here that also carries a value.
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildGetWithValue("RTSP", "ON"), callback);
    }

    public static <T extends BaseResponse> T resetNetwork(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Net", "reset"), callback);
    }

    public static <T extends BaseResponse> T streamStatusOn(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("StreamStatus", "ON"), callback);
    }

    public static <T extends BaseResponse> T setCameraId(String id, ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildAction("setcamid", "Camera.Preview.Source.1.Camid", id), callback);
    }

    public static <T extends BaseResponse> T setProperty(String key, String val, ResultCallback<T> callback) {
        // Generic setter: key and val go straight to buildSet, the same builder the fixed actions
        // here use.
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet(key, val), callback);
    }

    public static <T extends BaseResponse> T syncTime(ResultCallback<T> callback) {
        // Formats the phone's current local time as year, month, day, hour (24-hour), minute and
        // second, joined by '$'. Locale.ENGLISH keeps the digits ASCII whatever the device
        // language.
        String ts = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.ENGLISH).format(new Date());
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("TimeSettings", ts), callback);
    }

    public static <T extends BaseResponse> T factoryReset(ResultCallback<T> callback) {
        // Sends FactoryReset as both key and value.
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("FactoryReset", "FactoryReset"), callback);
    }

    public static <T extends BaseResponse> T formatSd(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("SD0", "format"), callback);
    }

    public static <T extends BaseResponse> T setWifiAp(String ssid, String password, ResultCallback<T> callback) {
        // SSID and key travel together in one buildSetPair request, not as two separate sets.
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSetPair("Net.WIFI_AP.SSID", ssid, "Net.WIFI_AP.CryptoKey", password), callback);
    }

    /**
     * Starting and stopping recording, and capture, all use the Video key and differ only in the
     * value.
     */
    public static <T extends BaseResponse> T startRecording(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Video", "recordon"), callback);
    }

    public static <T extends BaseResponse> T stopRecording(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Video", "recordoff"), callback);
    }

    public static <T extends BaseResponse> T capture(ResultCallback<T> callback) {
        return DeviceHttpEngine.getInstance().request(ConfigCommands.buildSet("Video", "capture"), callback);
    }

    /**
     * Example: type 2 gives "Park", while type 5 or -1 gives "DCIM".
     */
    private static String propertyName(int type) {
        switch (type) {
            case 0:
                return "Normal";
            case 1:
                return "Event";
            case 2:
                return "Park";
            case 3:
                return "Photo";
            default:
                return "DCIM";
        }
    }


}
