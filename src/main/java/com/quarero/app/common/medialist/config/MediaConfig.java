/*
 * Keeps the one app-wide media configuration: a storage root with cache, video and photo folders,
 * plus two tab layouts, one for cache mode and one filled by subclasses. getInstance returns null
 * until init runs. init sets paths from the default root, resets tabs, calls the setTabs hook and
 * then creates the folders.
 */
package com.quarero.app.common.medialist.config;

import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.StoragePaths;
import app.helper.AppHolder;
import com.quarero.mkd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaConfig {
	private static MediaConfig instance;
	/**
	 * cachedTabs is built in the constructor; tabs is replaced in init just before setTabs runs.
	 */
	protected TabGroups cachedTabs, tabs = new TabGroups();
	protected String rootPath, cachePath, videoPath, photoPath;

	public boolean cacheMode;
	
	private static MediaConfig applyRootPath(MediaConfig config) {
		String rootPath = config.getDefaultRootPath();
		config.setRootPath(rootPath);
		return config;
	}

	public static MediaConfig getInstance() {
		return instance;
	}
	
	public static String getDefaultRootPath() {
		return StoragePaths.ROOT_PATH + "dr/";
	}
	
	public MediaConfig() {
		buildTabs();
	}
	
	/**
	 * Builds a video group (type 0) and a photo group (type 1), each with one local tab whose mask
	 * 2 allows only delete. Items are added after TabGroup.create, which works because the group
	 * keeps the same list. AppHolder must already hold the application to resolve the strings.
	 */
	private void buildTabs() {
		cachedTabs = new TabGroups();
		
		List<TabGroup> groups = new ArrayList<>();
		cachedTabs.setGroups(groups);
		
		List<TabItem> items = new ArrayList<>();
		groups.add(TabGroup.create(AppHolder.getApplication().getString(R.string.tab_video), 0 , items));
		MediaFlags flag = new MediaFlags(2);
		items.add(TabItem.create(AppHolder.getApplication().getString(R.string.tab_downloaded_video), 0, true, flag, true));

		items = new ArrayList<>();
		groups.add(TabGroup.create(AppHolder.getApplication().getString(R.string.tab_photo), 1, items));
		flag = new MediaFlags(2);
		items.add(TabItem.create(AppHolder.getApplication().getString(R.string.tab_downloaded_photo), 0, false, flag, true));
	}
	
	/** 根据缓存模式，返回不同的 tabs */
	public TabGroups getActiveTabs() {
		if (cacheMode) {
			return cachedTabs;
		} else {
			return tabs;
		}
	}

	/**
	 * @param rootPath 根目录路径
	 */
	public void setRootPath(String rootPath) {
		// Paths are joined by plain concatenation, so rootPath needs a trailing slash; for root
		// /x/dr/ the video folder is /x/dr/videos/.
		this.rootPath = rootPath;
		this.cachePath = rootPath + "cache/";
		this.videoPath = rootPath + "videos/";
		this.photoPath = rootPath + "photos/";
	}
	
	public void setCacheMode(boolean on) {
		cacheMode = on;
	}
	
	public String getRootPath() {
		return rootPath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}
	
	public int getSelectedTab() {
		return 0;
	}
	
	public int getDefaultTab() {
		return 0;
	}

	/** 初始化实例的路径和 tabs，并创建所需目录 */
	public static MediaConfig init(MediaConfig config) {
		instance = applyRootPath(config);

		instance.tabs = new TabGroups();
		instance.setTabs(instance.tabs);

		if (TextUtils.isEmpty(instance.rootPath)
				|| TextUtils.isEmpty(instance.cachePath)) {
			throw new RuntimeException("call setPath to config path information");
		}

		if (!createFolders(
				instance.rootPath,
				instance.cachePath,
						instance.videoPath,
						instance.photoPath)
		) {
			Log.e("MediaConfig", "MediaConfig->init: Create folders error!");
		}

		return instance;
	}
	
	private static boolean createFolders(String... paths) {
		boolean success = true;
		// A failed mkdirs makes the result false, but the remaining paths are still tried, and
		// init only logs the failure.
		for (String path : paths) {
			File file = new File(path);
			if (!file.exists()) {
				success = file.mkdirs() ? success : false;
			}
		}
		return success;
	}

	/**
	 * Override this method to config tabs.
	 */
	public void setTabs(TabGroups tabs) {}
}
