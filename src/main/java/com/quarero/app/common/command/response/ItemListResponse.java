/*
 * Parses a settings menu reply in which each Item tag becomes an ItemWrapper added to config.
 * DeviceManager does the domain work: it maps the item's Cmd number to a command type, and it
 * passes the name and each option text through resolveText. An item is skipped without error if it
 * lacks a Cmd, has an unknown command type, or has Index and Id lists that are missing or differ
 * in length. status is set to 0 up front, and the base header is never read.
 */
package com.quarero.app.common.command.response;

import com.quarero.app.common.setting.config.ItemWrapper;
import com.quarero.app.common.setting.config.SettingsSnapshot;
import com.quarero.app.common.storage.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ItemListResponse extends BaseResponse {

	public SettingsSnapshot config = new SettingsSnapshot();

	/**
	 * A non-numeric Cmd becomes -1. That value still goes to getCommandType, so the item survives
	 * only if a type exists for -1.
	 */
	private int parseIntOrDefault(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the text of the first matching descendant, or null when there is none.
	 */
	private String textOf(Element item, String tag) {
		Elements nodes = item.getElementsByTag(tag);
		if (nodes != null && nodes.size() > 0) {
			return nodes.first().text();
		}
		return null;
	}

	/**
	 * Fills idArr with the Index texts and valArr with the resolved Id texts, in tag order, so
	 * entry i of each list belongs together. All checks run before anything is added, so a false
	 * return leaves both lists empty. For example, Index 0,1 with two Ids gives idArr ["0","1"]
	 * and two resolved texts.
	 */
	private boolean readIndexAndIds(Element item, List<String> idArr, List<String> valArr) {
		ArrayList<Element> indexNodes = item.getElementsByTag("Index");
		if (indexNodes == null || indexNodes.size() == 0)
			return false;
		ArrayList<Element> idNodes = item.getElementsByTag("Id");
		if (idNodes == null || idNodes.size() == 0)
			return false;
		// Three Index tags against two Id tags rejects the whole item.
		if (indexNodes.size() != idNodes.size())
			return false;
		for (Element ele : indexNodes) {
			String index = ele.text();
			idArr.add(index);
		}

		for (Element ele : idNodes) {
			String id = ele.text();
			valArr.add(DeviceManager.getInstance().resolveText(id));
		}
		return true;
	}

	@Override
	public void parse(String text) {
		status = 0;

		Document doc = Jsoup.parse(text);
		ArrayList<Element> items = doc.getElementsByTag("Item");
		for (Element item : items) {
			String name = textOf(item, "Name");
			name = DeviceManager.getInstance().resolveText(name);

			String str = textOf(item, "Cmd");
			if (str == null)
				continue;
			int cmd = parseIntOrDefault(str);
			String cmdType = DeviceManager.getInstance().getCommandType(cmd);
			// No command type for this Cmd means the item cannot be wrapped, so it is dropped.
			if (cmdType == null)
				continue;

			ArrayList<String> idArr = new ArrayList<String>();
			ArrayList<String> valArr = new ArrayList<String>();
			boolean valid = readIndexAndIds(item, idArr, valArr);
			if (!valid)
				continue;

			ItemWrapper wrapper = ItemWrapper.fromIdsAndTexts(name, cmdType, idArr, valArr);
			config.addWrapper(wrapper);
		}
	}

}
