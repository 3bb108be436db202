/*
 * Copies the previewcamid value into previewCamId, which is null when the entry is missing.
 */
package com.quarero.app.common.device.response;

public class PreviewCamResponse extends HisnetResponse {
    public String previewCamId;
    @Override
    public void parseBody(String body) {
        previewCamId = values.get("previewcamid");
    }
}
