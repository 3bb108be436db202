/*
 * Keeps the text after "Camid=" up to the end of that line as camId, or "" when the key is absent.
 */
package com.quarero.app.common.http.model;

public class CameraIdResponse extends BaseResponse
{
	public String camId;
	
	@Override
	public void parseBody(String body)
	{
		camId = extractValue(body, "Camid=");
	}
}
