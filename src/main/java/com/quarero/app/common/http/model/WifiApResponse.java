/*
 * Parses the reply as java.util.Properties key=value text and keeps the access point's SSID and
 * crypto key. It uses the same approach as RtspResponse, but with no defaults.
 */
package com.quarero.app.common.http.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class WifiApResponse extends BaseResponse
{
    public String ssid;
    public String cryptoKey;

    @Override
    public void parseBody(String body)
    {
        Properties properties = new Properties();

        InputStream inputStream = null;
        try
        {
            inputStream = new ByteArrayInputStream(body.getBytes());
            // An IOException here is only logged; the fields are then read from an empty or partly
            // filled set.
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
                {
                }
            }
        }

        readProperties(properties);
    }

    private void readProperties(Properties properties)
    {
        // No default value is given, so a missing key leaves ssid or cryptoKey null, unlike the
        // "0" default RtspResponse uses.
        ssid = properties.getProperty("Net.WIFI_AP.SSID");
        cryptoKey = properties.getProperty("Net.WIFI_AP.CryptoKey");
    }
}
