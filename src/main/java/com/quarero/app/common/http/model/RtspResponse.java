/*
 * Loads the reply as java.util.Properties text (key=value lines) and keeps the
 * Camera.Preview.RTSP.av entry, or "0" when the key is absent.
 */
package com.quarero.app.common.http.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RtspResponse extends BaseResponse
{
	public String rtspAv;

	@Override
	public void parseBody(String body)
	{
		Properties properties = new Properties();

		InputStream inputStream = null;
		try
		{
			inputStream = new ByteArrayInputStream(body.getBytes());
			// A load failure is only logged, and readProperties still runs on whatever entries
			// were loaded.
			properties.load(inputStream);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{}
			}
		}
		readProperties(properties);
	}

	private void readProperties(Properties properties)
	{
		rtspAv = properties.getProperty("Camera.Preview.RTSP.av", "0");
	}
}
