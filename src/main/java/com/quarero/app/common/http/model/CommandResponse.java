/*
 * Keeps the raw body, sets code 0 when it begins with "0", "715" or "709" and -1 otherwise, then
 * passes it to parseBody.
 */
package com.quarero.app.common.http.model;

public class CommandResponse extends BaseResponse
{
	@Override
	public void parse(String rawBody)
	{
		this.rawBody = rawBody;
		
		// Unlike BaseResponse.parse, a "709" prefix also counts as success here.
		if (rawBody.startsWith("0") || rawBody.startsWith("715") || rawBody.startsWith("709"))
		{
			this.code = 0;
		}
		else
		{
			this.code = -1;
		}
		parseBody(rawBody);
	}
}
