/*
 * Reads the movie size options from Item tags into two parallel lists, indexes and names. parse
 * sets status to 0 without reading any header.
 */
package com.quarero.app.common.command.response;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MovieSizeResponse extends BaseResponse {
	public String		movieSizeKey	= "MOVIE_SIZE";
	public List<String>	names			= null;
	public List<String>	indexes			= null;

	private String textOf(Element item, String tag) {
		Elements nodes = item.getElementsByTag(tag);
		if (nodes != null && nodes.size() > 0) {
			return nodes.first().text();
		}
		return null;
	}

	@Override
	public void parseBody(Document doc) {
		ArrayList<Element> items = doc.getElementsByTag("Item");
		for (Element item : items) {
			// An item missing a tag adds null. This keeps both lists the same length, so position
			// i pairs an index with its name.
			indexes.add(textOf(item, "Index"));
			names.add(textOf(item, "Name"));
		}
	}

	@Override
	public void parse(String text) {
		status = 0;
		// New lists on every call, so parsing again discards the earlier entries.
		names = new ArrayList<String>();
		indexes = new ArrayList<String>();
		Document doc = Jsoup.parse(text);
		parseBody(doc);
	}
}
