/*
 * Holds one media list entry, which is a file row, a date header or a footer, and sorts entries
 * newest first. fromLocal fills an item from a file on disk, and asHeaderItem or asContentItem
 * tags it with its date section.
 */
package com.quarero.app.common.medialist.beans;

import android.text.TextUtils;

import app.helper.MediaUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class MediaItem implements Comparable<MediaItem> {
	public int pos = -1;

	public boolean header, footer;
	public String showTime;
	public int sectionPos;

	public String duration;
	public int progress;
	public int offset;

	public String smallUrl;
	public String thumbnail;
	/** thumbnail 的忽略标记 */
	public static final String THUMBNAIL_IGNORED = "ignore";

	public String url;
	public String remotePath;
	public String name;
	public String sizeStr;
	public long time;
	public long size;

	public boolean isLastPlayed;
	public boolean checked;
	public boolean isEvent;
	public boolean isFetchingThumbnail;
	/** 摄像头信息 */
	public int camId = -1;

	/**
	 * Returns null for a null file. When splitMediaName yields exactly two parts, the first is the
	 * time text and the second the shown name; otherwise the whole file name is kept and time
	 * stays 0.
	 */
	public static MediaItem fromLocal(File localFile) {
		MediaItem item = null;
		if (localFile != null) {
			item = new MediaItem();
			String fileName = localFile.getName();
			String[] fileInfo = MediaUtils.splitMediaName(fileName);

			String fileTime = "";
			if (fileInfo != null && fileInfo.length == 2) {
				fileTime = fileInfo[0];
				fileName = fileInfo[1];
			}
			try {
				String fileNameWithoutExd = FilenameUtils.getBaseName(fileName);
				// A base name ending in f or F gives 8 and anything else gives 6; for example
				// clip_F.mp4 gives 8.
				item.camId = fileNameWithoutExd.toLowerCase().endsWith("f") ? 8 : 6;
			} catch (Exception e) {
				e.printStackTrace();
			}
			item.name = fileName;
			try {
				// Time text that is not a number is caught here, which leaves time at 0.
				item.time = TextUtils.isEmpty(fileTime) ? 0 : Long.parseLong(fileTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			item.url = localFile.getAbsolutePath();
			item.size = localFile.length();
			item.sizeStr = MediaUtils.formatFileSize(localFile.length());
			item.thumbnail = item.url;
		}
		return item;
	}

	public static MediaItem newFooterItem() {
		MediaItem item = new MediaItem();
		item.footer = true;
		return item;
	}

	public MediaItem asContentItem(String dateTitle, int sectionPos) {
		this.showTime = dateTitle;
		this.header = false;
		this.sectionPos = sectionPos;
		return this;
	}

	/**
	 * Both as...Item methods change this object and return it so calls can chain; header is set
	 * true here and false in asContentItem.
	 */
	public MediaItem asHeaderItem(String dateTitle, int sectionPos) {
		this.showTime = dateTitle;
		this.sectionPos = sectionPos;

		header = true;
		return this;
	}

	@Override
	public int compareTo(MediaItem another) {
		// A larger time sorts first, so 200 comes before 100; equal times fall back to name order.
		if (this.time == another.time) {
			return this.name.compareTo(another.name);
		} else {
			return this.time - another.time > 0 ? -1 : 1;
		}
	}
}
