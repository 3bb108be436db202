package com.quarero.app.common.devices.qz.device.beans;

/**
 * Adds the recording status value to the base device reply fields.
 */
public class RecordStatusResponse extends DeviceResponse
{
    public int RecodStatus;
}
