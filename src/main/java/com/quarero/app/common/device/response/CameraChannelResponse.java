/*
 * Copies the camchnl value of the parsed reply into channel, which is null when the entry is
 * missing.
 */
package com.quarero.app.common.device.response;

public class CameraChannelResponse extends HisnetResponse {
    public String channel;
    @Override
    public void parseBody(String body) {
        channel = values.get("camchnl");

    }
}
