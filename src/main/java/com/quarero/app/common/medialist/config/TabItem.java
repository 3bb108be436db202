package com.quarero.app.common.medialist.config;

/**
 * Fields are public and set only through the factories. createChecked and createPlain differ only
 * in the third constructor argument.
 */
public class TabItem {
	public boolean enabled, downloaded;
	public MediaFlags options;
	public String title;
	
	private TabItem(String name, int type, boolean enabled, MediaFlags options, boolean needAuth) {
		this.title = name;
		this.downloaded = enabled;
		this.options = options;
		this.enabled = needAuth;
	}
	
	public static TabItem create(String name, int type, boolean enabled, MediaFlags options, boolean needAuth) {
		return new TabItem(name, type, enabled, options, needAuth);
	}
	
	public static TabItem createPlain(String name, int type, MediaFlags options) {
		return new TabItem(name, type, false, options, false);
	}
	
	public static TabItem createChecked(String name, int type, MediaFlags options) {
		return new TabItem(name, type, true, options, false);
	}
}
