package com.quarero.app.common.devices.qz.device.beans;

/**
 * Adds the storage card's capacity and free space, plus its disk id, type, status and count, to
 * the base reply fields.
 */
public class SDInfoResponse extends DeviceResponse
{
    public long capacity;
    public long free_space;
    public int disk_id;
    public int disk_type;
    public int disk_status;
    public int disk_num;
}
