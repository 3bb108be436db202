/*
 * Holds one file entry from the device's media list and converts it into the MediaItem used by the
 * media list.
 */
package com.quarero.app.common.device.response;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.helper.MediaUtils;

public class RemoteMediaRecord {

    public String name;
    public String remotePath;
    public String time;
    public String url;
    public String thumbnail;
    /**
     * Starts at -1 and is copied unchanged into the MediaItem.
     */
    public int camId = -1;
    public boolean event;
    public long size;

    public boolean isEvent() {
        return event;
    }

    /**
     * Copies the fields one for one, leaves sizeStr null and converts the time text with
     * MediaUtils.parseTime.
     */
    public MediaItem toMediaItem() {
        MediaItem item = new MediaItem();
        item.name = this.name;
        item.remotePath = this.remotePath;
        item.url = this.url;
        item.isEvent = this.isEvent();
        item.size = this.size;
        item.sizeStr = null;
        item.time = MediaUtils.parseTime(this.time);
        item.thumbnail = this.thumbnail;
        item.camId = camId;
        return item;
    }

}
