/*
 * Decodes a positional digit string into one status code. Each position is read as a single
 * decimal digit, except the two-digit span at 2–4. Only position 23 is kept, and it is stored in
 * status.
 */
package com.quarero.app.dashcam.protocol.model;

import android.text.TextUtils;

public class DeviceStatus {
    /**
     * Stays -1 when the input is empty, shorter than 24 characters, or has a non-digit at position
     * 23.
     */
    public int status = -1;

    /**
     * Returns -1 when the string is too short to reach end or the substring is not an integer; for
     * example "12345" with 2, 4 gives 34.
     */
    private int parseRange(String status, int start, int end) {
        if (status.length() < end) {
            return -1;
        }
        try {
            return Integer.parseInt(status.substring(start, end));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private int digitAt(String status, int index) {
        return parseRange(status, index, index + 1);
    }

    public DeviceStatus() {
    }

    /**
     * Any exception thrown while parsing is swallowed, leaving status at -1.
     */
    public DeviceStatus(String status) {
        try {
            parseStatus(status);
        } catch (Exception ignore) {
        }
    }

    private void parseStatus(String status) {
        if (TextUtils.isEmpty(status)) {
            return;
        }
        int year = digitAt(status, 0);
        int month = digitAt(status, 1) ;
        int day = parseRange(status, 2, 4);
        int gps = digitAt(status, 4);
        int bat = digitAt(status, 5);
        int arcordStatus = digitAt(status, 6);
        int charging = digitAt(status, 7);
        int fault = digitAt(status, 8);
        int night = digitAt(status, 9);
        int hmdiOut = digitAt(status, 10);
        int gSensor = digitAt(status, 11);
        int motionDetection = digitAt(status, 12);
        int dark = digitAt(status, 13);
        int timelapse = digitAt(status, 14);
        int networkStatus = digitAt(status, 15);
        int fileSystemCheckStatus = digitAt(status, 16);
        int usbStatus = digitAt(status, 17);
        int recordType = digitAt(status, 18);
        digitAt(status, 19);
        digitAt(status, 20);
        int recording = digitAt(status, 21);
        int addedLen = digitAt(status, 22);
        int remainSdCardStatus = digitAt(status, 23);
        // For example, a 24-character string ending in "1" sets status to 1.
        this.status = remainSdCardStatus;
    }
}
