/*
 * Reads the Wi-Fi SSID and PASSPHRASE tags. parse skips the header, so status keeps its prior
 * value, which is 0 for a new object, and isOk then returns true.
 */
package com.quarero.app.common.command.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WifiConfigResponse extends BaseResponse {
	public String ssid;
	public String passphrase;

	@Override
	public void parseBody(Document doc) {
		// Each field is left unchanged when its tag is absent.
		Elements nodeList = doc.getElementsByTag("SSID");
		if (nodeList != null && nodeList.size() > 0) {
			ssid = nodeList.first().text();
		}
		nodeList = doc.getElementsByTag("PASSPHRASE");
		if (nodeList != null && nodeList.size() > 0) {
			passphrase = nodeList.first().text();
		}
	}

	@Override
	public void parse(String value) {
		Document doc = Jsoup.parse(value);
		parseBody(doc);
	}

}
