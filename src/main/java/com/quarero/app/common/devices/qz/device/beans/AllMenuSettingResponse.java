/*
 * Holds a device's id, name and software string, a list of command and status pairs, and a
 * settings snapshot, on top of the base reply fields.
 */
package com.quarero.app.common.devices.qz.device.beans;

import com.quarero.app.common.setting.config.SettingsSnapshot;

import java.util.List;

public class AllMenuSettingResponse extends DeviceResponse {

    public int device_id;
    public String device_name;
    public String software;
    public List<InfoBean> info;
    public SettingsSnapshot dynamicConfig;

    public static class InfoBean {

        public int cmd;
        public int status;
    }
}
