/*
 * Holds the list of tab groups and looks them up by index; a position out of range throws.
 */
package com.quarero.app.common.medialist.config;

import java.util.ArrayList;
import java.util.List;

public class TabGroups {
	/**
	 * Stays null until setGroups runs, so lookups need that call first; setGroups turns a null
	 * argument into an empty list.
	 */
	private List<TabGroup> groups;
	
	public int getGroupCount() {
		return groups.size();
	}
	
	public List<TabItem> getGroupItems(int position) {
		return groups.get(position).items;
	}
	
	public TabGroup getGroup(int position) {
		return groups.get(position);
	}
	
	public void setGroups(List<TabGroup> groups) {
		this.groups = groups == null ? new ArrayList<TabGroup>() : groups;
	}
}
