/*
 * Keeps media list state in static fields shared across the process: the playback list with its
 * index and local flag, a track of points, delete and fetching flags, and flagged file paths.
 * Every method is synchronized on the class, so each single read or write is atomic. Lists are
 * stored and returned by reference, not copied.
 */
package com.quarero.app.common.medialist.config;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.poi.PoiInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 保存 media 列表相关的状态数据
 */
public class MediaState {
	
	private static HashMap<String, Boolean> flags = new HashMap<>();

	private static boolean deletable, fetching;

	private static List<PoiInfo> track;

	private static List<MediaItem> mediaItems;
	
	private static boolean local;
	
	private static int index;
	
	public static synchronized boolean isLocal() {
		return local;
	}
	
	/**
	 * Sets the list, index and local flag under one lock, so readers never see a mix of old and new
	 * values.
	 */
	public static synchronized void setPlayback(List<MediaItem> list, int index, boolean local) {
		mediaItems = list;
		MediaState.index = index;
		MediaState.local = local;
	}

	public static synchronized void setTrack(List<PoiInfo> points) {
		track = points;
	}

	public static synchronized void setCanDelete(boolean canDelete) {
		deletable = canDelete;
	}

	public static synchronized void setFetching(boolean isFetching) {
		fetching = isFetching;
	}
	
	public static synchronized void setLocal(boolean isLocal) {
		local = isLocal;
	}

	public static synchronized boolean canDelete() {
		return deletable;
	}

	public static synchronized boolean isFetching() {
		return fetching;
	}
	
	public static synchronized void markFlagged(String filePath) {
		flags.put(filePath, true);
	}
	
	/**
	 * A path that was never marked reads as false; entries are only ever set to true.
	 */
	public static synchronized boolean isFlagged(String filePath) {
		Boolean bool = flags.get(filePath);
		return bool == null ? false : bool;
	}

	public static synchronized List<PoiInfo> getTrack() {
		return track;
	}

	public static synchronized List<MediaItem> getMediaItems() {
		return mediaItems;
	}

	public static synchronized int getIndex() {
		return index;
	}
}
