/*
 * Holds an ordered, append-only list of operations; null ops are dropped and callers get a
 * read-only view.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence of V2 operations forming a plan.
 */
public class PlanV2 {
    private final List<OpV2> ops = new ArrayList<>();

    public void add(OpV2 op) {
        if (op != null) this.ops.add(op);
    }

    public List<OpV2> getOps() {
        return Collections.unmodifiableList(ops);
    }

    public boolean isEmpty() {
        return ops.isEmpty();
    }
}
