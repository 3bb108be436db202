/*
 * Copies the type and softversion values of the parsed reply into public fields; each is null when
 * its entry is missing.
 */
package com.quarero.app.common.device.response;

public class DeviceInfoResponse extends HisnetResponse {
    public String type;
    public String softVersion;
    @Override
    public void parseBody(String body) {
        type = values.get("type");
        String model = values.get("model");
        String serialNum = values.get("serialnum");
        softVersion = values.get("softversion");
        String hardVersion = values.get("hardversion");
    }
}
