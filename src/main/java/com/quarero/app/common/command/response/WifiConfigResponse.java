package com.quarero.app.common.command.response;

import g.a.a;
import g.a.f.f_2;
import g.a.h.c_2;

public class WifiConfigResponse extends BaseResponse {
	public String ssid;
	public String passphrase;

	@Override
	public void parseBody(f_2 doc) {
		c_2 nodeList = doc.g0("SSID");
		if (nodeList != null && nodeList.size() > 0) {
			ssid = nodeList.b().B0();
		}
		nodeList = doc.g0("PASSPHRASE");
		if (nodeList != null && nodeList.size() > 0) {
			passphrase = nodeList.b().B0();
		}
	}

	@Override
	public void parse(String value) {
		f_2 doc = a.a(value);
		parseBody(doc);
	}

}
