/*
 * Reads the SD card's total and remaining lifetime by taking the text after each key prefix with
 * BaseResponse.extractValue.
 */
package com.quarero.app.dashcam.protocol.model;

import com.quarero.app.common.http.model.BaseResponse;

public class CardInfo extends BaseResponse {
    public String lifeTimeTotal;
    public String remainLifeTime;

    @Override
    public void parseBody(String data) {
        lifeTimeTotal = BaseResponse.extractValue(data, "Camera.Menu.CardInfo.LifeTimeTotal=");
        remainLifeTime = BaseResponse.extractValue(data, "Camera.Menu.CardInfo.RemainLifeTime=");
    }
}
