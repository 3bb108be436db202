/*
 * Describes one file on the device and converts it into the app's MediaItem. The rawType codes
 * come in pairs: 0/1 are normal, 2/3 are event and 6/7 are pictures, while 4/5 match none of the
 * three checks.
 */
package com.quarero.app.common.devices.qz.device.beans;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.helper.MediaUtils;

public class MediaFile {
    public static final int READ_ONLY_BIT_FLG = 1;
    public String path;
    public String name;
    public long size;
    public int rawType;
    public String time;
    public int type;
    public int duration = -1;
    public String url;
    public String thumb;

    public int camId=-1;

    public boolean isEvent() {
        return rawType == 2 || rawType == 3;
    }

    public boolean isNormal() {
        return rawType == 0 || rawType == 1;
    }

    public boolean isPicture(){
        return rawType == 6 || rawType == 7;
    }

    /**
     * Copies the fields across, formatting the size and parsing the time string. The type and
     * duration fields are not carried over.
     */
    public MediaItem toMediaItem(){
        MediaItem mediaItem = new MediaItem();
        mediaItem.name = name;
        mediaItem.remotePath = path;
        mediaItem.url = url;
        mediaItem.isEvent = isEvent();
        mediaItem.size = size;
        mediaItem.sizeStr = MediaUtils.formatFileSize(size);
        mediaItem.time = MediaUtils.parseTime(time);
        mediaItem.thumbnail = thumb;
        mediaItem.camId=camId;
        return mediaItem;
    }
}
