/*
 * Turns a batch reply of paired Cmd and Status tags into a map from command number to status text.
 * It replaces the base header parsing.
 */
package com.quarero.app.common.command.response;

import android.util.SparseArray;

import com.quarero.app.common.setting.config.SettingsSnapshot;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class BatchStatusResponse extends BaseResponse {
	public SparseArray<String> statuses = new SparseArray<String>();
	public SettingsSnapshot config = new SettingsSnapshot();

	@Override
	public void parse(String value) {
		// Forced to 0, so isOk holds whatever statuses the body carries.
		status = 0;

		Element doc = Jsoup.parse(value);
		ArrayList<Element> cmds = doc.getElementsByTag("Cmd");
		ArrayList<Element> sts = doc.getElementsByTag("Status");
		for (int i = 0, n = cmds.size(); i < n; ++i) {
			int cmd = Integer.parseInt(cmds.get(i).text());
			// Pairs tags by position: the i-th Status goes with the i-th Cmd. For example, Cmd 7,8
			// with Status "1","0" gives {7:"1", 8:"0"}. A repeated Cmd keeps the later text.
			String status = sts.get(i).text();
			statuses.put(cmd, status);
		}
	}
}
