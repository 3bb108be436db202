package com.quarero.app.common.command.response;

import java.util.ArrayList;
import java.util.List;

import g.a.a;
import g.a.f.f_2;
import g.a.f.h;
import g.a.h.c_2;

public class MovieSizeResponse extends BaseResponse {
	public String		movieSizeKey	= "MOVIE_SIZE";
	public List<String>	names			= null;
	public List<String>	indexes			= null;

	private String textOf(h item, String tag) {
		c_2 nodes = item.g0(tag);
		if (nodes != null && nodes.size() > 0) {
			return nodes.b().B0();
		}
		return null;
	}

	@Override
	public void parseBody(f_2 doc) {
		// indexes and names stay aligned. Each item adds one entry to both lists, with null where
		// its tag is missing.
		ArrayList<h> items = doc.g0("Item");
		for (h item : items) {
			indexes.add(textOf(item, "Index"));
			names.add(textOf(item, "Name"));
		}
	}

	@Override
	public void parse(String text) {
		status = 0;
		// Fresh lists on every parse, so a reused response does not keep entries from an earlier
		// reply.
		names = new ArrayList<String>();
		indexes = new ArrayList<String>();
		f_2 doc = a.a(text);
		parseBody(doc);
	}
}
