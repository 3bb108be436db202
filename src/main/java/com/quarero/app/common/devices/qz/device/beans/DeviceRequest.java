/*
 * Builds relative request paths for the device-info HTTP API from the numeric command codes
 * declared here. The five short helpers all forward to the four-argument get, which picks the get
 * or set endpoint and decides whether a par or str argument is attached. The returned path has no
 * host or leading slash.
 */
package com.quarero.app.common.devices.qz.device.beans;

import com.quarero.app.common.constants.CameraConstants;

public class DeviceRequest extends CameraConstants
{
    /**
     * CDR
     */
    public static final int IOTYPE_CDR_GETVERSION = 2001;
    public static final int IOTYPE_CDR_GETDEVICEINFO = 2002;
    public static final int IOTYPE_CDR_GETCDRCARD_STATUS = 2004;
    public static final int IOTYPE_CDR_GETRECORDSTATUS = 2005;
    public static final int IOTYPE_CDR_FORMATSDCARD_VALUE = 1013; //0x3F5 格式化SD卡
    public static final int IOTYPE_CDR_FECTORYRESET_VALUE = 1014; //0x3F6 恢复出厂设置
    public static final int IOTYPE_CDR_REMOTERECORD_SWITCH = 1100;
    public static final int IOTYPE_CDR_REMOTETAKEPHOTO = 1101;
    public static final int IOTYPE_CMD_FILE_LIST = 3015;
    public static final int IOTYPE_CDR_DELETE_FILE = 4003;
    public static final int IOTYPE_LENS_FLIP = 0x03A4; //镜头翻转控制

    public static final int IOTYPE_CDR_SET_WIFI_SSID = 3003;
    public static final int IOTYPE_CDR_SET_WIFI_PASSPHRASE = 3004;
    public static final int IOTYPE_CDR_SET_DATE = 3005;
    public static final int IOTYPE_CDR_SET_TIME = 3006;
    public static final int IOTYPE_CDR_SET_RESET_WIFI = 3032;

    public static final int IOTYPE_CDR_GET_MENU_ITEM = 3031; //获取当前的状态
    public static final int IOTYPE_PARK_MONITOR = 0x38B; //停车检测模式开关
    public static final int IOTYPE_CMD_PRE_MODE = 3033; //切换模式

    public static final int IOTYPE_RECORD_SETTINGS = 0x38E; //录像设置
    public static final int IOTYPE_VOICE_REPORT = 0x3A5; //语音播报
    public static final int IOTYPE_PARK_LANDSCAPE = 0x394; //停车横屏开关

    public static final int IOTYPE_GET_WIFI_INFO = 3007;

    /**
     * Read request carrying only the command, e.g. get(3031) gives
     * "api/getdeviceinfo/?custom=1&cmd=3031".
     */
    public static String get(int cmd)
    {
        return get(cmd, null, null, false);
    }

    public static String getParam(int cmd, String par)
    {
        return get(cmd, par, null, false);
    }

    public static String getStr(int cmd, String str)
    {
        return get(cmd, null, str, false);
    }

    /**
     * Write request, e.g. setParam(0x3A5, "1") gives "api/setdeviceinfo/?custom=1&cmd=933&par=1",
     * since the hex code is printed in decimal.
     */
    public static String setParam(int cmd, String par)
    {
        return get(cmd, par, null, true);
    }

    public static String setStr(int cmd, String str)
    {
        return get(cmd, null, str, true);
    }

    /**
     * Both par and str may be given at once, and par always comes before str. A null value leaves
     * its key out. Values are appended exactly as passed, with no URL encoding, so callers must
     * pass text that is already valid in a query string.
     */
    public static String get(int cmd, String par, String str, boolean set)
    {
        StringBuilder urlBuilder = new StringBuilder();
        if (set)
            urlBuilder.append("api/setdeviceinfo/?custom=1&cmd=");
        else
            urlBuilder.append("api/getdeviceinfo/?custom=1&cmd=");
        urlBuilder.append(cmd);
        if (par != null)
        {
            urlBuilder.append("&par=");
            urlBuilder.append(par);
        }
        if (str != null)
        {
            urlBuilder.append("&str=");
            urlBuilder.append(str);
        }
        return urlBuilder.toString();
    }
}
