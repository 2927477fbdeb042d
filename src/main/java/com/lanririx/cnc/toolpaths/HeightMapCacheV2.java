/*
 * Memoizes height maps by string key in a HashMap and calls the builder only on a miss. A null key
 * always builds without caching, and a null result is not stored, so it is rebuilt on the next
 * call.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.geom.HeightMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for height maps keyed by string; a null key bypasses the cache.
 */
public class HeightMapCacheV2 {

    private final Map<String, HeightMap> cache = new HashMap<>();

    public interface Builder {
        HeightMap build();
    }

    public HeightMap getOrBuild(String key, Builder builder) {
        if (key == null) {
            return builder.build();
        }
        HeightMap existing = cache.get(key);
        if (existing != null) {
            return existing;
        }
        HeightMap created = builder.build();
        if (created != null) {
            cache.put(key, created);
        }
        return created;
    }
}
