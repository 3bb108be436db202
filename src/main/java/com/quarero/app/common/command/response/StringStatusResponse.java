/*
 * Reads Status and the first String tag directly in parse instead of through parseBody. value
 * stays unset and no parseBody override runs.
 */
package com.quarero.app.common.command.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StringStatusResponse extends BaseResponse{

	public String text;
	

	@Override
	public void parse(String xml) {
		// Preset so that a reply without a Status tag counts as having no result in hasResult.
		status = -1001;
		Element doc = Jsoup.parse(xml);
		Elements nodeList = doc.getElementsByTag("Cmd");
		if (nodeList != null && nodeList.size() > 0) {
			Integer.parseInt(nodeList.first().text());
		}
		nodeList = doc.getElementsByTag("Status");
		if (nodeList != null && nodeList.size() > 0) {
			status = Integer.parseInt(nodeList.first().text());
		}
		nodeList = doc.getElementsByTag("String");
		if (nodeList != null && nodeList.size() > 0) {
			text = nodeList.first().text();
		}
		
	}

}
