/*
 * Collects string key/value pairs in a HashMap, where a repeated key keeps its last value; toMap
 * returns that same map, so later put calls still change it.
 */
package com.quarero.app.common.api;

import java.util.HashMap;

public class QueryParams {
    private HashMap<String, String> params = new HashMap<>();

    public static HashMap<String, String> of(String key, String value) {
        return new QueryParams().put(key, value)
                .toMap();
    }

    public QueryParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HashMap<String, String> toMap() {
        return params;
    }
}
