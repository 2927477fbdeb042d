/*
 * Collects unresolved ridge-and-valley portions and logs one message per run of adjacent pieces.
 * Pieces merge when they share curve, side, pass, guide segment and reason. Messages reach the
 * logger only when the system property is true, but count works either way. close must be called
 * to emit the last pending portion.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Logger;

final class RidgeValleyDiagnostics implements AutoCloseable {
    static final String ENABLE_PROPERTY = "cnc.ridgeValley.diagnostics";
    private static final Logger LOG =
            Logger.getLogger(RidgeValleyDiagnostics.class.getName());

    private final Consumer<String> log;
    private Portion pending;
    private int count;

    private record Portion(int curve, int side, int pass, int guide,
                           double from, double to, RidgeValleyGeometry.V start,
                           RidgeValleyGeometry.V end, String reason) {}

    RidgeValleyDiagnostics() {
        // Boolean.getBoolean reads a system property, so logging stays off unless that property is
        // set to true.
        this(Boolean.getBoolean(ENABLE_PROPERTY) ? LOG::info : null);
    }

    RidgeValleyDiagnostics(Consumer<String> log) {
        this.log = log;
    }

    void record(int curve, int side, int pass, int guide, double from, double to,
                RidgeValleyGeometry.V start, RidgeValleyGeometry.V end, String reason) {
        boolean merge = pending != null && pending.curve == curve && pending.side == side
                && pending.pass == pass && pending.guide == guide
                && pending.reason.equals(reason) && Math.abs(pending.to - from) < 1e-10;
        if (merge) {
            from = pending.from;
        } else {
            flush();
            count++;
        }
        pending = new Portion(curve, side, pass, guide, from, to, start, end, reason);
    }

    int count() {
        return count;
    }

    private void flush() {
        if (log == null || pending == null) return;
        Portion p = pending;
        // from and to are fractions between start and end, and the midpoint of the span is
        // reported.
        RidgeValleyGeometry.V location = p.start.lerp(p.end, (p.from + p.to) / 2.0);
        log.accept(String.format(Locale.ROOT,
                "Ridge & Valley unresolved: curve %d, side %d, extra pass %d, guide segment %d "
                        + "[%.6f, %.6f], stock XYZ (%.6f, %.6f, %.6f) mm: %s",
                p.curve, p.side, p.pass, p.guide, p.from, p.to,
                location.x(), location.y(), location.z(), p.reason));
    }

    @Override
    public void close() {
        flush();
        pending = null;
    }
}
