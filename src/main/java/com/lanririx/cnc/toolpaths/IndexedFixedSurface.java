/*
 * Answers how high the tip must be over an XY span at one fixed rotary angle, taking the larger of
 * the STL surface contact and the fixture requirement. The constructor builds the contact from
 * transformed triangles produced by original. fork gives another instance with its own forked
 * contact but the same span cache and counter, so results computed by any fork are reused by all
 * of them.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.ui.FixtureGeometry;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Fixed STL and fixture surface height query with a shared, bounded span cache. */
final class IndexedFixedSurface {
    // Upper bound on the number of cached span heights; further spans are computed but not stored.
    static final int MAX_CACHED_SPANS = 2_000_000;
    private final ScallopContact contact;
    private final List<FixtureGeometry.Section> fixtures;
    private final double radius;
    private final double padding;
    private final ConcurrentHashMap<Span, Double> spans;
    private final LongAdder computed;

    /** Builds the surface contact for the commanded (machine-rounded) form of the given rotary angle. */
    IndexedFixedSurface(double[][] originalTriangles, double angleDeg, BitGeometry bit,
                        double allowance, List<FixtureGeometry.Section> fixtures) {
        // Allowance plus 1e-3 is used for both the surface view and the fixture query.
        this.padding = allowance + 1e-3;
        ToolPosition pose = new ToolPosition();
        pose.axisRot = angleDeg;
        // Uses the angle the machine will actually command; IEEEremainder then folds it into
        // [-180, 180] for the surface view.
        double commandAngle = SnapmakerMotionModel.commandPosition(pose).axisRot;
        this.contact = ScallopSurface.view(originalTriangles, Math.IEEEremainder(commandAngle, 360.0), bit, padding, true).contact();
        this.fixtures = fixtures;
        this.radius = bit.getMaxRadiusMm();
        this.spans = new ConcurrentHashMap<>();
        this.computed = new LongAdder();
    }

    private IndexedFixedSurface(IndexedFixedSurface source) {
        this.contact = source.contact.fork();
        this.fixtures = source.fixtures;
        this.radius = source.radius;
        this.padding = source.padding;
        // Cache and counter are shared between forks, not copied.
        this.spans = source.spans;
        this.computed = source.computed;
    }

    IndexedFixedSurface fork() { return new IndexedFixedSurface(this); }

    double height(ToolPosition a, ToolPosition b) {
        // Keys are direction-sensitive: (a, b) and (b, a) are cached separately, and the double
        // values must match exactly.
        Span key = new Span(a.x, a.y, b.x, b.y);
        Double cached = spans.get(key);
        if (cached != null) return cached;
        double value = Math.max(contact.height(a.x, a.y, b.x, b.y),
                FixtureGeometry.requiredTipZ(fixtures, a.x, b.x, a.y, b.y, radius, padding));
        // Counts every computation, including those whose result is not stored.
        computed.increment();
        // Once the cache reaches MAX_CACHED_SPANS, new results are returned but not kept;
        // putIfAbsent keeps the first value if another thread already stored the same span.
        if (spans.size() < MAX_CACHED_SPANS) spans.putIfAbsent(key, value);
        return value;
    }

    long computedSpans() { return computed.sum(); }

    int cachedSpans() { return spans.size(); }

    private record Span(double x0, double y0, double x1, double y1) {}

    static double[][] original(PlanningContextV2 context) {
        List<float[]> vertices = context.getStl().getVertices();
        // Three consecutive vertices form one triangle row of nine doubles.
        double[][] out = new double[vertices.size() / 3][9];
        // The tail offset is computed once and applied to every vertex.
        double bed = StlAlignmentUtil.computeTailOffsetY(context.getStl(), context.getTransformSettings());
        for (int i = 0; i < vertices.size(); i++) {
            ScallopSurface.check();
            float[] v = vertices.get(i);
            double[] p = StlAlignmentUtil.apply(new double[]{v[0], v[1], v[2]},
                    context.getTransformSettings(), bed);
            for (double value : p) {
                // Any NaN or infinite transformed coordinate rejects the whole model.
                if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite STL coordinate");
            }
            // Vertex i goes to triangle i / 3 at offset (i % 3) * 3; e.g. vertex 4 fills
            // out[1][3..5].
            System.arraycopy(p, 0, out[i / 3], (i % 3) * 3, 3);
        }
        return out;
    }

}
