/*
 * Turns each device command into a relative CGI path with its query string and hands it to the
 * DeviceHttpEngine singleton, returning whatever the engine returns for the callback. Query
 * strings come from UrlBuilder.appendQuery. Its input is QueryParams.of for a single pair, a
 * QueryParams built up and turned into a map with toMap, or the caller's HashMap. Commands without
 * parameters either pass null or give the bare name. Only getDirFileList uses the long-timeout
 * request; every other command uses the short one. The methods keep no state of their own.
 */
package com.quarero.app.common.api;

import app.helper.WifiUtils;
import com.quarero.app.common.device.response.HisnetResponse;
import com.quarero.app.common.device.response.UrlBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CameraApi {

    /**
     * Sends the value of WifiUtils.getConnectionIp as ip, read anew on each call.
     */
    public static <T extends HisnetResponse> T checkConnection(ApiCallback<T> callback) {
        final String ip = WifiUtils.getInstance().getConnectionIp();

        // QueryParams.of builds the single-pair map that appendQuery turns into the query part.
        String path = UrlBuilder.appendQuery("checkconnect.cgi", QueryParams.of("ip", ip));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getSdStatus(ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("getsdstatus.cgi", null);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getWifiInfo(ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("getwifi.cgi", null);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T setWifiConfig(HashMap<String, String> params, ApiCallback<T> callback) {

        String path = UrlBuilder.appendQuery("setwifi.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T setWorkMode(String mode, ApiCallback<T> callback) {
        // 0=拍照模式
        // 1=视频模式
        // 2=回放模式
        String path = UrlBuilder.appendQuery("setworkmode.cgi", QueryParams.of("workmode", mode));
        // mode is sent unchanged as workmode; CameraConstants.MODE_PHOTO, MODE_MOVIE and
        // MODE_PLAYBACK hold these three values.
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    // 启动工作模式
    public static <T extends HisnetResponse> T startWorkMode(ApiCallback<T> callback) {
        // The three work-mode commands share workmodecmd.cgi and differ only in the cmd value:
        // start, stop or trigger.
        String path = UrlBuilder.appendQuery("workmodecmd.cgi", QueryParams.of("cmd", "start"));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    // 停止工作模式
    public static <T extends HisnetResponse> T stopWorkMode(ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("workmodecmd.cgi", QueryParams.of("cmd", "stop"));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    /**
     * 发送 trigger 工作模式命令。
     *
     * @param callback 回调
     */
    public static <T extends HisnetResponse> T triggerWorkMode(ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("workmodecmd.cgi", QueryParams.of("cmd", "trigger"));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T deleteFile(String fileName, ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("deletefile.cgi", QueryParams.of("name", fileName));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T formatSdCard(ApiCallback<T> callback) {
        // The format key is sent with an empty value; the key itself names the command.
        String path = UrlBuilder.appendQuery("sdcommand.cgi", QueryParams.of("format", ""));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getCameraChannels(String camId, ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("getcamchnl.cgi", QueryParams.of("camid", camId));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    /**
     * 获取摄像机的数量。
     */
    public static <T extends HisnetResponse> T getCameraCount(ApiCallback<T> callback) {
        // Takes no parameters, so the bare name is passed without appendQuery. getdeviceattr,
        // getpreviewcamid and getworkstate do the same.
        String path = "getcamnum.cgi";
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getCameraParamCapability(ApiCallback<T> callback, HashMap<String, String> params) {
        // params goes straight to appendQuery, which other methods here also call with null. The
        // same holds for the other get and set methods that take a map.
        String path = UrlBuilder.appendQuery("getcamparamcapability.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getCameraParams(ApiCallback<T> callback, HashMap<String, String> params) {
        String path = UrlBuilder.appendQuery("getcamparam.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getCommParamCapability(ApiCallback<T> callback, HashMap<String, String> params) {
        String path = UrlBuilder.appendQuery("getcommparamcapability.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getCommParams(ApiCallback<T> callback, HashMap<String, String> params) {
        String path = UrlBuilder.appendQuery("getcommparam.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getDeviceAttributes(ApiCallback<T> callback) {
        String path = "getdeviceattr.cgi";
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    /**
     * 获取文件目录配置参数
     */
    public static <T extends HisnetResponse> T getDirCapability(ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("getdircapability.cgi", null);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getDirFileCount(String dir, ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("getdirfilecount.cgi", QueryParams.of("dir", dir));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getDirFileList(String dir, int startIndex, int endIndex, ApiCallback<T> callback) {
        QueryParams params = new QueryParams();
        params.put("dir", dir);
        // start and end are sent as decimal strings, for example 0 and 19 become start=0 and
        // end=19 in the map.
        params.put("start", String.valueOf(startIndex));
        params.put("end", String.valueOf(endIndex));
        // toMap turns the collected pairs into the HashMap that appendQuery takes.
        HashMap<String, String> map = params.toMap();

        String path = UrlBuilder.appendQuery("getdirfilelist.cgi", map);
        // Uses the long timeout, unlike every other command here.
        return DeviceHttpEngine.getInstance().requestLongTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getFileInfo(String name, ApiCallback<T> callback) {
        String path = UrlBuilder.appendQuery("getfileinfo.cgi", QueryParams.of("name", name));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getPreviewCameraId(ApiCallback<T> callback) {
        String path = "getpreviewcamid.cgi";
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T getWorkState(ApiCallback<T> callback) {
        String path = "getworkstate.cgi";
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T registerClient(ApiCallback<T> callback) {
        QueryParams params = new QueryParams();
        // Register and unregister differ only in the operation value; both send the current
        // connection IP read at call time.
        params.put("operation", "register");
        params.put("ip", WifiUtils.getInstance().getConnectionIp());
        HashMap<String, String> map = params.toMap();

        String path = UrlBuilder.appendQuery("client.cgi", map);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T unregisterClient(ApiCallback<T> callback) {
        QueryParams params = new QueryParams();
        params.put("operation", "unregister");
        params.put("ip", WifiUtils.getInstance().getConnectionIp());
        HashMap<String, String> map = params.toMap();
        String path = UrlBuilder.appendQuery("client.cgi", map);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T resetDevice(ApiCallback<T> callback) {
        // Takes no parameters; requestShortTimeout adds the CGI prefix, as for the other calls.
        String path = "reset.cgi";
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T setCameraParams(ApiCallback<T> callback, HashMap<String, String> params) {
        String path = UrlBuilder.appendQuery("setcamparam.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    public static <T extends HisnetResponse> T setCommParams(ApiCallback<T> callback, HashMap<String, String> params) {
        String path = UrlBuilder.appendQuery("setcommparam.cgi", params);
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }

    /**
     * 设置系统时间，时间格式为：yyyyMMddHHmmss
     */
    public static <T extends HisnetResponse> T setSystemTime(ApiCallback<T> callback) {
        // Locale.ENGLISH keeps the digits ASCII whatever the phone's locale. The phone's default
        // time zone is used, and HH is the 24-hour clock, so 3:05:09 pm ends the string with
        // 150509.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String time = formatter.format(new Date());

        String path = UrlBuilder.appendQuery("setsystime.cgi", QueryParams.of("time", time));
        return DeviceHttpEngine.getInstance().requestShortTimeout(path, callback);
    }
}
