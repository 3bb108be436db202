package com.quarero.app.common.device.response;

import java.util.Arrays;
import java.util.List;

public class CapabilityResponse extends HisnetResponse {

    public List<String> capabilities;

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on capabilities throws.
     */
    @Override
    public void parseBody(String body) {
        String raw = values.get("capability");
        capabilities = Arrays.asList(raw.split(","));
    }
}
