/*
 * Holds one remote file's listing fields and converts them into a MediaItem for the media list.
 */
package com.quarero.app.common.command.response;

import app.helper.MediaUtils;

import com.quarero.app.common.medialist.beans.MediaItem;

public class FileItem {
	public String	name;
	public String	remotePath;
	public String	url;
	public String	time;

	public String	thumbnail;
	public long		size;
	public int		attr;
	public int		camId	= -1;

	/**
	 * attr is a bit field, and bit 0 marks an event file. For example, attr 3 gives true and attr
	 * 2 gives false.
	 */
	public boolean isEvent() {
		return (attr & 0x01) == 0x01;
	}

	public boolean isImage() {
		// Upper-cased first, so "a.jpg" and "b.Jpeg" both match. A null remotePath throws.
		String rPath = remotePath.toUpperCase();
		return rPath.endsWith("JPG") || rPath.endsWith("JPEG");
	}

	public MediaItem toMediaItem() {
		MediaItem item = new MediaItem();
		item.name = name;
		item.remotePath = remotePath;
		item.url = url;
		item.isEvent = isEvent();
		item.size = size;
		item.sizeStr = MediaUtils.formatFileSize(size);
		// size and time are copied raw and also turned into display forms by MediaUtils.
		item.time = MediaUtils.parseTime(time);
		item.thumbnail = thumbnail;
		item.camId = camId;
		return item;
	}
}
