package com.quarero.app.common.medialist.config;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.poi.PoiInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 保存 media 列表相关的状态数据
 */
public class MediaState {
	
	/**
	 * Entries are only ever added, never removed; an unknown path reads as not flagged.
	 */
	private static HashMap<String, Boolean> flags = new HashMap<>();

	private static boolean loaded, fetching;

	private static List<PoiInfo> tabList;

	private static List<MediaItem> mediaItems;
	
	private static boolean looping;
	
	private static int count;
	
	public static synchronized boolean isLooping() {
		return looping;
	}
	
	/**
	 * Sets the list, count and loop mode under one lock, so readers never see a mix of old and new
	 * values.
	 */
	public static synchronized void setPlayback(List<MediaItem> list, int count, boolean loop) {
		// The list is kept by reference. Later changes the caller makes to it are visible through
		// getMediaItems.
		mediaItems = list;
		MediaState.count = count;
		looping = loop;
	}

	public static synchronized void setTabList(List<PoiInfo> tabs) {
		tabList = tabs;
	}

	public static synchronized void setLoaded(boolean isLoaded) {
		loaded = isLoaded;
	}

	public static synchronized void setFetching(boolean isFetching) {
		fetching = isFetching;
	}
	
	public static synchronized void setLooping(boolean isLooping) {
		looping = isLooping;
	}

	public static synchronized boolean isLoaded() {
		return loaded;
	}

	public static synchronized boolean isFetching() {
		return fetching;
	}
	
	public static synchronized void markFlagged(String filePath) {
		flags.put(filePath, true);
	}
	
	public static synchronized boolean isFlagged(String filePath) {
		Boolean bool = flags.get(filePath);
		return bool == null ? false : bool;
	}

	public static synchronized List<PoiInfo> getTabs() {
		return tabList;
	}

	public static synchronized List<MediaItem> getMediaItems() {
		return mediaItems;
	}

	public static synchronized int getCount() {
		return count;
	}
}
