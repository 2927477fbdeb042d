/*
 * Keeps every started run in a concurrent in-memory map keyed by run id, and never removes any.
 */
package com.lanririx.cnc.testing;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores test runs in memory.
 */
public class TestRunRegistry {
    private final Map<String, TestRunResult> runs = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger(0);

    public TestRunResult startRun() {
        // The id joins the current instant with an incrementing counter, so two runs started in
        // the same instant still get distinct keys, e.g. ending in "-1" and "-2".
        String id = Instant.now().toString() + "-" + counter.incrementAndGet();
        TestRunResult result = new TestRunResult(id);
        runs.put(id, result);
        return result;
    }

    public TestRunResult getRun(String id) {
        return runs.get(id);
    }

    public Collection<TestRunResult> getAllRuns() {
        // A read-only view over the map's values, so runs started later also appear in it.
        return Collections.unmodifiableCollection(runs.values());
    }
}
