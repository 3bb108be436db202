/*
 * Builds the relative query path for a custom device command. par and str are added only when they
 * are non-null.
 */
package com.quarero.app.common.command.response;

import com.quarero.app.common.constants.CameraConstants;

public class CustomUrlBuilder extends CameraConstants {

	/**
	 * Values are appended verbatim, with no URL encoding. For example, buildUrl(5, "1", null)
	 * gives "/?custom=1&cmd=5&par=1".
	 */
	public static String buildUrl(int cmd, String params, String str) {
		StringBuilder s = new StringBuilder();
		s.append("/?custom=1");
		s.append("&cmd=").append(cmd);
		if (params != null)
			s.append("&par=").append(params);
		if (str != null)
			s.append("&str=").append(str);
		return s.toString();
	}

	public static String get(int cmd) {
		return buildUrl(cmd, null, null);
	}

	public static String getParam(int cmd, String params) {
		return buildUrl(cmd, params, null);
	}

	public static String getStr(int cmd, String str) {
		return buildUrl(cmd, null, str);
	}
}
