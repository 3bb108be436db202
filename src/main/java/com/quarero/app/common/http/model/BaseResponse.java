/*
 * Holds one device reply: its raw text, a result code and, for queued requests, the Call. parse
 * sets the code from the reply's leading text and then passes the body to parseBody, which
 * subclasses override to fill their own fields. There are static and instance helpers for pulling
 * a "key=value" line or the first jsoup element with a tag.
 */
package com.quarero.app.common.http.model;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import okhttp3.Call;

public class BaseResponse
{
	public String rawBody;
	public int code;
	public Call call;

	public BaseResponse()
	{}

	// Returns the text after key up to the end of that line, or "" if absent
	public static String extractValue(String source, String key)
	{
		try
		{
			// key is used as a regular expression. For source "0\nCamid=3\nOK" and key "Camid=",
			// parts[1] is "3\nOK" and "3" is returned. A null source throws inside the try block
			// and yields "".
			String[] parts = source.split(key);
			if (parts.length > 1)
			{
				String firstVal = parts[1];
				if (firstVal != null)
				{
					String s = System.getProperty("line.separator");
					String[] values = firstVal.split(s);
					if (values[0] != null)
					{ return values[0]; }
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public Element selectElement(Element e, String tag)
	{
		Element result = null;
		Elements es = e.getElementsByTag(tag);
		if (es != null)
		{
			result = es.first();
		}
		return result;
	}

	public String selectText(Element e, String tag)
	{
		String result = null;
		Element el = selectElement(e, tag);
		if (el != null)
		{
			result = el.text();
		}
		return result;
	}

	/**
	 * 命令成功或失败
	 */
	public boolean isSuccess()
	{
		return code == 0;
	}

	public void parse(String rawBody)
	{
		this.rawBody = rawBody;
		// A reply starting with "0" or "715" counts as success (code 0), anything else gives -1.
		// parseBody runs in both cases, so subclass fields may be filled even on failure.
		if (rawBody.startsWith("0") ||  rawBody.startsWith("715"))
		{
			this.code = 0;
		}
		else
		{
			this.code = -1;
		}
		parseBody(rawBody);
	}

	public void parseBody(String body)
	{}
}
