package com.quarero.app.common.command.response;

import g.a.f.f_2;
import g.a.h.c_2;

public class StringResponse extends BaseResponse {
	public String text;

	@Override
	public void parseBody(f_2 doc) {
		// text keeps its previous value, null at first, when the reply has no String tag.
		c_2 nodeList = doc.g0("String");
		if (nodeList != null && nodeList.size() > 0) {
			text = nodeList.b().B0();
		}
	}
}
