package com.quarero.app.common.http.model;

import java.text.SimpleDateFormat;

public class ConfigCommands
{
	static
	{
		new SimpleDateFormat("yyyy-MM-dd");
		new SimpleDateFormat("HH:mm:ss");
	}

	public static String buildAction(String action, String property, String value)
	{
		return buildActionPair(action, property, value, null, null);
	}

	/**
	 * buildSetPair("A","1","B","2") gives
	 * "cgi-bin/Config.cgi?action=set&property=A&value=1&property=B&value=2". A null property with
	 * a non-null value still emits "value=" on its own.
	 */
	public static String buildActionPair(String action, String property, String value, String property1, String value1)
	{
		StringBuilder sb = new StringBuilder("cgi-bin/Config.cgi?");
		sb.append("action=").append(action);
		if (property != null)
		{
			sb.append('&').append("property=").append(property);
		}
		if (value != null)
		{
			sb.append('&').append("value=").append(value);
		}
		if (property1 != null)
		{
			sb.append('&').append("property=").append(property1);
		}
		if (value1 != null)
		{
			sb.append('&').append("value=").append(value1);
		}
		return sb.toString();
	}
	
	public static String buildGet(String property)
	{
		return buildAction("get", property, null);
	}
	
	public static String buildGetWithValue(String property, String value)
	{
		return buildAction("get", property, value);
	}
	
	public static String buildSet(String property, String value)
	{
		return buildAction("set", property, value);
	}
	
	public static String buildSetPair(String property, String value, String property1, String value1)
	{
		return buildActionPair("set", property, value, property1, value1);
	}
	
	public static String buildDelete(String property)
	{
		return buildActionPair("del", property, null, null, null);
	}
}
