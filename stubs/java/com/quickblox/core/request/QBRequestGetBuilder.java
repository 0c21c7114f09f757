package com.quickblox.core.request;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: limit, sort and filter of a list request, sent as query parameters. */
public class QBRequestGetBuilder {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void setLimit(int limit) {
        params.put("limit", String.valueOf(limit));
    }

    public void sortDesc(String field) {
        params.put("sort_desc", field);
    }

    public void gte(String field, Object value) {
        params.put(field + "[gte]", String.valueOf(value));
    }

    public Map<String, String> getParams() {
        return params;
    }
}
