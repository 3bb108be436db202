/*
 * Describes one file listed on the device and converts it into the MediaItem used by the media
 * list, with size, duration and time formatted through MediaUtils.
 */
package com.quarero.app.common.http.model;

import app.helper.MediaUtils;

import com.quarero.app.common.medialist.beans.MediaItem;

public class FileEntry
{
	public String name;
	public long size;
	public String time;
	public String remotePath;
	public String url;
	/**
	 * duration and camId stay -1 unless the code that fills this entry sets them.
	 */
	public int duration = -1;
	public int flags;
	public String thumbnail;
	public int camId = -1;

	public boolean isEvent()
	{
		// Bit 0 of flags marks an event file: flags 3 gives true, flags 2 gives false.
		return (flags & 0x1) == 0x1;
	}

	public MediaItem toMediaItem()
	{
		MediaItem item = new MediaItem();
		item.name = name;
		item.remotePath = remotePath;
		item.url = url;
		item.isEvent = isEvent();
		item.size = size;
		item.sizeStr = MediaUtils.formatFileSize(item.size);
		item.duration = MediaUtils.formatDuration(duration);
		item.time = MediaUtils.parseTime(time);
		item.thumbnail = thumbnail;
		item.camId = camId;
		return item;
	}
}
