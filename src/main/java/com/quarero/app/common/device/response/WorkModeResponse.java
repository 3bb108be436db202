/*
 * Copies the workmode and running entries into fields of matching names, as text; each is null
 * when missing.
 */
package com.quarero.app.common.device.response;

public class WorkModeResponse extends HisnetResponse {

    public String workMode;
    public String running;

    @Override
    public void parseBody(String body) {
        workMode = values.get("workmode");
        running = values.get("running");
        String emrRecord = values.get("emrrecord");
    }
}
