/*
 * Copies the camnum value into cameraNum as text; it is null when the reply lacks that entry.
 */
package com.quarero.app.common.device.response;

public class CameraNumResponse extends HisnetResponse {
    public String cameraNum;

    @Override
    public void parseBody(String body) {
        cameraNum = values.get("camnum");

    }
}
