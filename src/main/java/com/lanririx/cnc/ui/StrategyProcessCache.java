/*
 * Decides how many leading strategy stages of a machining run can reuse earlier results, and keeps
 * the last completed results. Signature.capture turns window state and settings into comparable
 * records: shared inputs, plus one Stage per enabled slot. plan walks that against the stored
 * Snapshot stage by stage and reports the reusable prefix with a reason. Results return through
 * publish or publishCancelled, and both drop work started before the latest clear.
 */
package com.lanririx.cnc.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Immutable input signatures and budgeted completed path/stock snapshots. */
final class StrategyProcessCache {
    /**
     * Takes the smaller of 128 MiB and one eighth of the maximum heap; with a 512 MiB heap this
     * gives 64 MiB.
     */
    static final long DEFAULT_BUDGET = Math.min(128L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8L);
    private Snapshot snapshot;
    /**
     * Incremented by clear; callers record it when work starts and pass it back to publish, which
     * rejects results from an older epoch.
     */
    private long epoch;
    /**
     * Never negative, because the constructor clamps it.
     */
    private final long budget;

    record Common(com.lanririx.cnc.stl.StlModel model, List<Object> stock, List<Object> alignment,
                  List<Object> fixtures, MachineConfiguration machine,
                  com.lanririx.cnc.ui.simulation.adaptive.ProcessStockProfile processStock) { }
    record Stage(SimulationProjectContext.Strategy strategy, SimulationProjectContext.Bit bit,
                 List<Double> speeds) { }
    record Signature(Common common, List<Stage> stages) {
        static Signature capture(MainWindowState state, AppSettings settings) {
            return capture(state, settings, ProcessingInputs.processProfile(state, settings));
        }

        static Signature capture(MainWindowState state, AppSettings settings,
                                 com.lanririx.cnc.ui.simulation.adaptive.ProcessStockProfile processStock) {
            SimulationProjectContext context = SimulationProjectContext.captureInputs(state, settings);
            ArrayList<Stage> stages = new ArrayList<>();
            for (StrategySlotConfig slot : state.getStrategySlots()) {
                if (!slot.isEnabled()) continue;
                // Strategies are taken by position, so context.strategies() must hold one entry
                // per enabled slot in slot order; the number of stages added so far is the index.
                SimulationProjectContext.Strategy strategy = context.strategies().get(stages.size());
                // The first bit whose label equals the slot's bit label is used; with no match the
                // stage holds null, which still equals another null bit.
                SimulationProjectContext.Bit bit = context.bits().stream()
                        .filter(candidate -> Objects.equals(candidate.label(), slot.getBitLabel()))
                        .findFirst().orElse(null);
                SpeedProfile speed = SpeedProfile.resolve(slot, settings);
                // The five speeds take part in stage equality, so changing any feed stops reuse
                // from that stage onward.
                stages.add(new Stage(strategy, bit, List.of(speed.getCuttingSpeed(), speed.getLiftUpSpeed(),
                        speed.getLiftDownSpeed(), speed.getSafeMoveSpeed(), speed.getAirCutSpeed())));
            }
            return new Signature(new Common(context.model(), context.stock(), context.alignment(),
                    context.fixtures(), settings.getMachineConfiguration(), processStock), List.copyOf(stages));
        }
    }
    static final class Entry {
        private final ToolpathData path;
        private final RestMachiningState stock;
        private final long bytes;

        Entry(ToolpathData path, RestMachiningState rest, long bytes) {
            // Stores private copies so later edits to the live path or stock cannot alter the
            // cached result.
            this.path = path.cacheSnapshot();
            this.stock = rest.copy();
            this.bytes = bytes;
        }

        ToolpathData restorePath(StrategySlotConfig slot) {
            // Every restore returns a fresh copy, so relabelling it leaves the cached path
            // untouched; slot 2 with no bit label becomes "2: <type label> — Bit: Unknown Bit".
            ToolpathData copy = path.cacheSnapshot();
            copy.setLabel(slot.getSlotIndex() + ": " + slot.getStrategyType().getLabel()
                    + " — Bit: " + Objects.toString(slot.getBitLabel(), "Unknown Bit"));
            return copy;
        }

        long bytes() { return bytes; }
        /**
         * Returns a new copy each time, made with a check that always answers false.
         */
        RestMachiningState restoreStock() { return stock.copy(() -> false); }
    }
    record Snapshot(Signature signature, List<Entry> entries, long bytes, boolean limited) {
        /**
         * Copies the list so the snapshot cannot be changed through the caller's list.
         */
        Snapshot { entries = List.copyOf(entries); }
    }
    record Plan(int reusable, int total, String reason, boolean enabled) {
        String summary() {
            if (!enabled) return "Cache disabled · full recalculation";
            return reusable + " reusable · " + (total - reusable) + " to calculate";
        }
        String status(int activeIndex) {
            // Stages below the reusable count are reused; the rest read Not calculated only when
            // no snapshot existed, otherwise Recalculate, which also covers a disabled cache.
            return activeIndex < reusable ? "Reusable"
                    : reason.equals("No cached result") ? "Not calculated" : "Recalculate";
        }
    }

    StrategyProcessCache() { this(DEFAULT_BUDGET); }
    StrategyProcessCache(long budget) { this.budget = Math.max(0L, budget); }
    Snapshot snapshot() { return snapshot; }
    long epoch() { return epoch; }
    long budget() { return budget; }
    void clear() { snapshot = null; epoch++; }

    void publish(long capturedEpoch, Snapshot completed, boolean enabled) {
        // Ignored when caching is off, when clear ran after the work started, or when there is no
        // result.
        if (!enabled || capturedEpoch != epoch || completed == null) return;
        snapshot = completed;
    }

    void publishCancelled(long capturedEpoch, ProcessingInputs.CompletedPrefix prefix, boolean enabled) {
        if (!enabled || capturedEpoch != epoch || prefix == null || prefix.cache() == null) return;
        // Keeps the stored snapshot unless the cancelled run finished more stages than the stored
        // one can reuse for the same inputs; 3 reusable stored against 2 cancelled entries leaves
        // it unchanged.
        int existing = plan(prefix.signature(), snapshot, true).reusable();
        if (prefix.cache().entries().size() > existing) snapshot = prefix.cache();
    }

    static int matchingPrefix(Signature current, Signature previous, int completed) {
        // No previous signature or any change to the shared inputs gives 0; otherwise leading
        // equal stages are counted, bounded by completed and by both stage lists.
        if (previous == null || !current.common().equals(previous.common())) return 0;
        int prefix = 0;
        while (prefix < completed && prefix < current.stages().size()
                && prefix < previous.stages().size()
                && current.stages().get(prefix).equals(previous.stages().get(prefix))) {
            prefix++;
        }
        return prefix;
    }

    Plan plan(MainWindowState state, AppSettings settings) {
        return plan(Signature.capture(state, settings), snapshot, settings.isStrategyCacheEnabled());
    }

    static Plan plan(Signature current, Snapshot previous, boolean enabled) {
        int total = current.stages().size();
        if (!enabled) return new Plan(0, total, "Cache disabled", false);
        if (previous == null) return new Plan(0, total, "No cached result", true);
        if (!previous.signature().common().equals(current.common()))
            return new Plan(0, total, "Model, stock, Process precision, fixtures or machine changed", true);
        int prefix = 0;
        // The walk stops at the first differing stage or when cached entries run out, so a limited
        // snapshot still reuses its prefix.
        while (prefix < total && prefix < previous.entries().size()
                && previous.signature().stages().get(prefix).equals(current.stages().get(prefix))) prefix++;
        // The reason describes the first stage that cannot be reused. With 3 cached entries and 4
        // stages whose first 3 match, prefix 3 equals the entry count, giving New or uncached
        // strategy, or Cache memory budget reached if the snapshot was limited. A mismatch inside
        // the cached range is put down to the tool when the bits differ.
        String reason = prefix == total ? "Inputs unchanged"
                : prefix == previous.entries().size() ? (previous.limited()
                ? "Cache memory budget reached" : "New or uncached strategy")
                : !Objects.equals(previous.signature().stages().get(prefix).bit(),
                current.stages().get(prefix).bit()) ? "Tool changed"
                : "Strategy settings, speed or order changed";
        return new Plan(prefix, total, reason, true);
    }

    static long entryBytes(ToolpathData path, RestMachiningState rest) {
        // Sum of the path's own estimate and the estimated cost of copying its stock.
        return path.estimatedCacheBytes() + rest.getStock().estimatedCopyBytes();
    }
}
