/*
 * Base reply for commands answered with tagged text. parse reads the first Cmd, Status and Value
 * tags with Jsoup, then passes the parsed document to parseBody. parseBody does nothing here, and
 * subclasses override it to read more tags. A subclass that overrides parse itself skips this
 * header step.
 */
package com.quarero.app.common.command.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import okhttp3.Call;

public class BaseResponse {
	public int		status;
	public int		value;
	public Call		call;

	/**
	 * A status of -1000 or -1001 means no result. parse leaves -1001 when the reply has no Status
	 * tag.
	 */
	public boolean hasResult() {
		return -1000 != status && -1001 != status;
	}

	public boolean isOk() {
		return status == 0;
	}

	public void parse(String xml) {
		// Preset so that a reply with no Status tag makes hasResult return false.
		status = -1001;
		Document doc = Jsoup.parse(xml);
		Elements nodeList = doc.getElementsByTag("Cmd");
		if (nodeList != null && nodeList.size() > 0) {
			Integer.parseInt(nodeList.first().text());
		}
		nodeList = doc.getElementsByTag("Status");
		if (nodeList != null && nodeList.size() > 0) {
			status = Integer.parseInt(nodeList.first().text());
		}
		nodeList = doc.getElementsByTag("Value");
		if (nodeList != null && nodeList.size() > 0) {
			value = Integer.parseInt(nodeList.first().text());
		}
		parseBody(doc);
	}

	/**
	 * Runs after status and value are set and sees the whole parsed document.
	 */
	public void parseBody(Document doc) {
	}

}
