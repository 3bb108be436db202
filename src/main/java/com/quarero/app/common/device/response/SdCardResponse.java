/*
 * Copies sdstatus, sdfreespace and sdtotalspace from the reply as the raw strings the device sent,
 * with no conversion; each is null when missing.
 */
package com.quarero.app.common.device.response;

public class SdCardResponse extends HisnetResponse {

    public String sdStatus;
    public String freeSpace;
    public String totalSpace;

    @Override
    public void parseBody(String body) {
        sdStatus = values.get("sdstatus");
        freeSpace = values.get("sdfreespace");
        totalSpace = values.get("sdtotalspace");
        String partitionNum = values.get("partitionnum");

    }
}
