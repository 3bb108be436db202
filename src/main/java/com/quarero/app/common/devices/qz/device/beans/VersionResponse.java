/*
 * Carries the device's version string, and counts a reply as OK only when the status is OK and the
 * version is non-empty.
 */
package com.quarero.app.common.devices.qz.device.beans;

import android.text.TextUtils;

public class VersionResponse extends DeviceResponse
{
    public String Version;
    @Override
    public boolean isOK() {
        if (super.isOK())
        {
            return !TextUtils.isEmpty(Version);
        }
        return false;
    }
}
