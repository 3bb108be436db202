/*
 * Copies wifissid and wifikey from the reply into ssid and key; each is null when missing.
 */
package com.quarero.app.common.device.response;

public class WifiResponse extends HisnetResponse {
    public String ssid;
    public String key;

    @Override
    public void parseBody(String body) {
        ssid = values.get("wifissid");
        key = values.get("wifikey");
    }
}
