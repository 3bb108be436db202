/*
 * Finds the firmware value under "FWversion=" or, failing that, "FWVersion=". It splits the value
 * into version and suffix at "$", or else at "@". It then decodes the suffix as a DeviceStatus.
 */
package com.quarero.app.dashcam.protocol.model;

import android.text.TextUtils;

import com.quarero.app.common.http.model.BaseResponse;

public class FirmwareInfo extends BaseResponse {
    public String version;
    public String versionSuffix;
    public DeviceStatus status;

    @Override
    public void parseBody(String data) {
        String result = BaseResponse.extractValue(data, "FWversion=");
        if (TextUtils.isEmpty(result)) {
            result = BaseResponse.extractValue(data, "FWVersion=");
        }
        if (!TextUtils.isEmpty(result)) {
            // split takes a regex, so "$" must be escaped. "1.2$X" and "1.2@X" both give version
            // "1.2" and suffix "X", and any parts after the second are ignored.
            final String[] strings = result.split("\\$");
            final String[] strings2 = result.split("@");

            if (strings.length < 2) {
                if (strings2.length >= 2) {
                    version = strings2[0];
                    versionSuffix = strings2[1];
                } else {
                    version = result;
                }
            } else {
                version = strings[0];
                versionSuffix = strings[1];
            }
        }
        // These defaults mean DeviceStatus always receives a non-null string; an empty suffix
        // leaves its status at -1.
        if (version == null) {
            version = "N/a";
        }
        if (versionSuffix == null) {
            versionSuffix = "";
        }
        status = new DeviceStatus(versionSuffix);
    }
}
