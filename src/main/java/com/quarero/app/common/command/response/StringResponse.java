/*
 * Adds a text field read from the first String tag after the base header is parsed; the field
 * stays null when there is no such tag.
 */
package com.quarero.app.common.command.response;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class StringResponse extends BaseResponse {
	public String text;

	@Override
	public void parseBody(Document doc) {
		Elements nodeList = doc.getElementsByTag("String");
		if (nodeList != null && nodeList.size() > 0) {
			text = nodeList.first().text();
		}
	}
}
