/*
 * Pairs an operation type with a parameter map keyed by name.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Minimal V2 operation unit.
 */
public class OpV2 {
    private final OpTypeV2 type;
    private final Map<String, Object> params;

    public OpV2(OpTypeV2 type) { this(type, null); }

    public OpV2(OpTypeV2 type, Map<String, Object> params) {
        this.type = type;
        // The caller's map is copied into a new HashMap, so later changes to it do not reach the
        // op; a null map becomes empty.
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public OpTypeV2 getType() { return type; }

    public Map<String, Object> getParams() {
        // Callers get a read-only view, so the only way to set parameters is through the
        // constructor.
        return Collections.unmodifiableMap(params);
    }

    public Object getParam(String key) { return params.get(key); }

    @Override
    public String toString() {
        if (params.isEmpty()) return "OpV2{type=" + type + "}";
        return "OpV2{type=" + type + ", params=" + params + "}";
    }
}
