/*
 * sdAvailable is true only when the text after "Camera.Menu.SDInfo=" on its line is exactly "ON";
 * any other value, or a missing key, gives false.
 */
package com.quarero.app.common.http.model;

public class SdInfoResponse extends BaseResponse
{
    public boolean sdAvailable;
    
    @Override
    public void parseBody(String body)
    {
        String value = extractValue(body, "Camera.Menu.SDInfo=");
        if ("ON".equals(value))
        {
            sdAvailable = true;
        }
        else
        {
            sdAvailable = false;
        }
    }
}
