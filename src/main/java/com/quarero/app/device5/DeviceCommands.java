/*
 * Builds device requests and sends them through the shared DeviceHttpEngine instance, returning
 * whatever the engine gives back for the callback's type T. Read-only queries pass a bare command
 * number to requestCommand. Writes build a request string with DeviceRequest and send it through
 * request with the flag set to true. The date, time, preview, recording and photo helpers are thin
 * wrappers over setStrParam and setParam, so any change to how those two send requests reaches all
 * of them.
 */
package com.quarero.app.device5;

import com.quarero.app.common.devices.qz.device.beans.DeviceRequest;
import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;
import com.quarero.app.common.device.net.DeviceCallback;
import com.quarero.app.common.device.net.DeviceHttpEngine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceCommands {
    /**
     * Sends the path as a string value under command 4003, with the same true flag that setParam
     * and setStrParam pass.
     */
    public static <T extends DeviceResponse> T deleteFile(String path, DeviceCallback<T> cb) {
        String request = DeviceRequest.setStr(4003, path);
        return DeviceHttpEngine.getInstance()
                .request(request, true, cb);
    } // end function deleteFile

    /**
     * T follows the callback, so the caller picks the response class while the command number
     * alone selects what the device answers.
     */
    public static <T extends DeviceResponse> T getDeviceInfo(DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(2002, cb);
    }

    public static <T extends DeviceResponse> T getFileList(int cmd, DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(3015, cb);
    } // end function getFileList

    public static <T extends DeviceResponse> T getRecordStatus(DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(2005, cb);
    }

    public static <T extends DeviceResponse> T getStorageInfo(DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(2004, cb);
    }

    public static <T extends DeviceResponse> T getSsid(DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(3007, cb);
    }

    public static <T extends DeviceResponse> T getVersion(DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(2001, cb);
    }

    public static <T extends DeviceResponse> T getMenu(DeviceCallback<T> cb) {
        return DeviceHttpEngine.getInstance()
                .requestCommand(3031, cb);
    }

    /**
     * setParam and setStrParam differ only in which DeviceRequest builder turns cmd and value into
     * the request string; both send it the same way.
     */
    public static <T extends DeviceResponse> T setParam(int cmd, String value, DeviceCallback<T> cb) {
        String request = DeviceRequest.setParam(cmd, value);
        return DeviceHttpEngine.getInstance()
                .request(request, true, cb);
    } // end function setParam

    public static <T extends DeviceResponse> T setStrParam(int cmd, String value, DeviceCallback<T> cb) {
        String request = DeviceRequest.setStr(cmd, value);
        return DeviceHttpEngine.getInstance()
                .request(request, true, cb);
    }

    public static <T extends DeviceResponse> T setDateString(DeviceCallback<T> cb) {
        // Locale.ENGLISH keeps the digits ASCII whatever the phone's locale, so the device gets
        // the phone's current local date in year-month-day form under command 3005.
        String dateValue = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                .format(new Date());
        return setStrParam(3005, dateValue, cb);
    }

    public static <T extends DeviceResponse> T setTimeString(DeviceCallback<T> cb) {
        // Same scheme as setDateString: the current local time as hours, minutes and seconds on a
        // 24-hour clock, sent under command 3006.
        String timeValue = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                .format(new Date());
        return setStrParam(3006, timeValue, cb);
    }

    /**
     * The preview, recording and photo helpers write "1" or "0" through setParam; only the command
     * number differs.
     */
    public static <T extends DeviceResponse> T startPreview(DeviceCallback<T> cb) {
        return setParam(3033, "0", cb);
    }

    /**
     * Recording toggles one command, 1100, with "1" to start and "0" to stop.
     */
    public static <T extends DeviceResponse> T startRecording(DeviceCallback<T> cb) {
        return setParam(1100, "1", cb);
    }

    public static <T extends DeviceResponse> T stopPreview(DeviceCallback<T> cb) {
        return setParam(3033, "1", cb);
    }

    public static <T extends DeviceResponse> T stopRecording(DeviceCallback<T> cb) {
        return setParam(1100, "0", cb);
    }

    public static <T extends DeviceResponse> T takePhoto(DeviceCallback<T> cb) {
        return setParam(1101, "0", cb);
    }
}
