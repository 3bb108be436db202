/*
 * Reads the text after "record=". "Recording" sets recording true and "Standby" sets it false; any
 * other text, including "" when the key is absent, leaves the field unchanged (false by default).
 */
package com.quarero.app.common.http.model;

public class RecordingStateResponse extends BaseResponse
{
	public boolean recording;
	
	@Override
	public void parseBody(String body)
	{
		String record = extractValue(body, "record=");
		switch (record)
		{
		case "Recording":
			recording = true;
			break;
		case "Standby":
			recording = false;
			break;
		default:
			break;
		}
	}
}
