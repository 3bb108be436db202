/*
 * Names a group of tab items with a type code. The given items list is kept, not copied, so later
 * additions show up.
 */
package com.quarero.app.common.medialist.config;

import java.util.List;

public class TabGroup {
	public int type;
	public String title;
	public List<TabItem> items;
	
	private TabGroup(String name, int type, List<TabItem> items) {
		this.title = name;
		this.type = type;
		this.items = items;
	}
	
	public static TabGroup create(String name, int type, List<TabItem> items) {
		return new TabGroup(name, type, items);
	}
	
	public TabItem getItem(int position) {
		return items.get(position);
	}
}
