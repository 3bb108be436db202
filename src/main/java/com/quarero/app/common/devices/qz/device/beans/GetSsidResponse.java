/*
 * Adds the SSID and password strings to the base device reply fields.
 */
package com.quarero.app.common.devices.qz.device.beans;

public class GetSsidResponse extends DeviceResponse {

    public String ssid;
    public String pwd;
}
