package com.quarero.app.common.medialist.config;

/**
 * Fields are public and set only through the factories. createVideo and createPhoto differ only
 * in the third constructor argument.
 */
public class TabItem {
	public boolean local, video;
	public MediaFlags options;
	public String title;
	
	private TabItem(String name, int type, boolean video, MediaFlags options, boolean local) {
		this.title = name;
		this.video = video;
		this.options = options;
		this.local = local;
	}
	
	public static TabItem create(String name, int type, boolean video, MediaFlags options, boolean local) {
		return new TabItem(name, type, video, options, local);
	}
	
	public static TabItem createPhoto(String name, int type, MediaFlags options) {
		return new TabItem(name, type, false, options, false);
	}
	
	public static TabItem createVideo(String name, int type, MediaFlags options) {
		return new TabItem(name, type, true, options, false);
	}
}
