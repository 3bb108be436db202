package com.quarero.app.common.command.response;

import g.a.a;
import g.a.f.h;
import g.a.h.c_2;

public class StringStatusResponse extends BaseResponse{

	public String text;
	

	/**
	 * Reads Status and String directly; parseBody and Value are not used. status stays -1001 when
	 * there is no Status tag, so hasResult() is false.
	 */
	@Override
	public void parse(String xml) {
		status = -1001;
		h doc = a.a(xml);
		c_2 nodeList = doc.g0("Cmd");
		if (nodeList != null && nodeList.size() > 0) {
			Integer.parseInt(nodeList.b().B0());
		}
		nodeList = doc.g0("Status");
		if (nodeList != null && nodeList.size() > 0) {
			status = Integer.parseInt(nodeList.b().B0());
		}
		nodeList = doc.g0("String");
		if (nodeList != null && nodeList.size() > 0) {
			text = nodeList.b().B0();
		}
		
	}

}
