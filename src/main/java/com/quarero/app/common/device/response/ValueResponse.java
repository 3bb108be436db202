/*
 * Copies the value entry of the reply into value, which is null when the entry is missing.
 */
package com.quarero.app.common.device.response;

public class ValueResponse extends HisnetResponse {

    public String value;

    @Override
    public void parseBody(String body) {
        value = this.values.get("value");
    }

}
