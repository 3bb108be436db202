package com.quarero.app.common.command.response;

import android.util.SparseArray;

import com.quarero.app.common.setting.config.SettingsSnapshot;

import java.util.ArrayList;

import g.a.a;
import g.a.f.h;

/**
 * Holds each command's status text from a batch reply, keyed by the numeric Cmd value.
 */
public class BatchStatusResponse extends BaseResponse {
	public SparseArray<String> statuses = new SparseArray<String>();
	public SettingsSnapshot config = new SettingsSnapshot();

	@Override
	public void parse(String value) {
		status = 0;

		h doc = a.a(value);
		ArrayList<h> cmds = doc.g0("Cmd");
		ArrayList<h> sts = doc.g0("Status");
		// The i-th Cmd pairs with the i-th Status. If a Cmd value repeats, the later status
		// replaces the earlier one.
		for (int i = 0, n = cmds.size(); i < n; ++i) {
			int cmd = Integer.parseInt(cmds.get(i).B0());
			String status = sts.get(i).B0();
			statuses.put(cmd, status);
		}
	}
}
