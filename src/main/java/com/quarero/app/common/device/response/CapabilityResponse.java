package com.quarero.app.common.device.response;

import java.util.Arrays;
import java.util.List;

public class CapabilityResponse extends HisnetResponse {

    public List<String> capabilities;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on capabilities throws. A reply
     * without a capability entry leaves capabilities null.
     */
    @Override
    public void parseBody(String body) {
        String raw = values.get("capability");
        if (raw != null) {
            capabilities = Arrays.asList(raw.split(","));
        }
    }
}
