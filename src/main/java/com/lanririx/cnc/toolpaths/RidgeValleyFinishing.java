/*
 * Generates finishing toolpaths for a V-bit on a rotary B axis along ridge and valley details, by
 * one of two routes chosen at construction from the slot. The feature route walks each detected
 * curve per side and pass, solves contact poses along each guide segment, bisects intervals until
 * motion stays within PATH_TOLERANCE_MM, and either joins consecutive cuts or inserts lifted
 * links. The envelope route orders the planner's passes by B and nearest end. Both routes emit
 * only through append, which checks every move against a clearance floor, stores that floor in
 * certified, carves the move from a private stock copy and streams batches via flush. finalCheck
 * later re-verifies the finished path using those stored floors.
 */
package com.lanririx.cnc.toolpaths;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.RestMachiningState;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.StlAlignmentUtil;
import com.lanririx.cnc.ui.StlTransformSettings;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

/** Ridge & Valley Finishing toolpaths for a rotary V-bit. */
final class RidgeValleyFinishing {

    /**
     * Cache key for an initial contact; record equality makes the same segment, side and parameter
     * hit one entry across passes.
     */
    private record Initial(RidgeValleyFeatures.Segment segment, int side, double t) { }

    /**
     * Shared limit for clearance lift, midpoint deviation and contact deviation in interval, and
     * for deviation in nearby.
     */
    static final double PATH_TOLERANCE_MM = 0.025;
    /**
     * Guide segments are first cut into intervals no longer than this; a 1.1 mm segment gives
     * ceil(4.4) = 5 intervals.
     */
    static final double SAMPLE_MM = 0.25;
    /**
     * Subdivision stops once an interval's guide length is at or below this.
     */
    static final double MIN_INTERVAL_MM = 0.005;
    /**
     * Per-segment interval count above this throws before any sampling of that segment.
     */
    static final int MAX_GUIDE_INTERVALS = 200_000;
    /**
     * Enforced in append; reaching it throws instead of adding more positions.
     */
    static final int MAX_POSITIONS = 1_000_000;

    private final RidgeValleyFeatures features;
    private final StrategySlotConfig slot;
    private final BitGeometry tool;
    private final RotaryClearanceEnvelope envelope;
    private final RidgeValleyContact contact;
    private final RotaryLinkClearance links;
    private final RestMachiningState shared;
    private final RestMachiningState material;
    private final ToolpathProgressListener progress;
    private final ToolpathSegmentListener listener;
    private final List<ToolPosition> positions = new ArrayList<>();
    private final RidgeValleyDiagnostics diagnostics = new RidgeValleyDiagnostics();
    private final SegmentLineageTrace trace = new SegmentLineageTrace();
    /**
     * Clearance floor used for each appended move, keyed by its normalised Move; handed to
     * ClearanceCheck so verification can reuse it.
     */
    private final Map<Move, Double> certified = new HashMap<>();
    /**
     * Per-side caches, cleared when a side starts; filled only when extra passes exist.
     */
    private final Map<Initial, RidgeValleyContact.Pose> initialContacts = new HashMap<>();
    private final Set<Initial> initialFailures = new HashSet<>();
    private final double safeZ;
    private final boolean envelopeMode;
    private final StlModel model;
    private final StlTransformSettings transform;
    private final BitSetting bit;
    private final StockDefinition stock;
    /**
     * Stays null until generateEnvelope has planned; summary and the probe string fall back when
     * it is null.
     */
    private RidgeValleyEnvelopePlanner.Statistics envelopeStatistics;
    private int envelopePasses, envelopeValleys, envelopeRidges;
    // Sampling counters.
    private long sampleRequests, solverCalls, contactCacheHits, failureCacheHits, failedInitials,
            subdivisions;
    private int peakCachedContacts, peakCachedFailures;
    /**
     * batchStart is the index of the first position not yet sent in a batch; tracks counts passes,
     * cuts counts cutting-to-cutting moves.
     */
    private int cuts, cone, flat, legacy, singular, tracks, batchStart, batchIndex;
    /**
     * Link counters split by whether the link height stayed below safeZ; continuations count cuts
     * joined without a link.
     */
    private int continuations, localLinks, globalLinks; private double maximumLift;

    /** Counters collected while sampling contacts. */
    record SamplingStatistics(long requests, long solverCalls, long contactCacheHits,
                              long failureCacheHits, long initialFailures, long subdivisions,
                              int peakCachedContacts, int peakCachedFailures) { }

    /**
     * Normalised move used as the certified key, so a floor stored in append is found again in
     * verify.
     */
    private record Move(double x, double y, double z, double b, double xx, double yy, double zz,
                        double bb) {
        static Move of(ToolPosition a, ToolPosition b) {
            // Both ends are shifted by the whole turns of the start B; a start of 725 and end of
            // 730 become 5 and 10.
            double phase = 360.0 * Math.floor(a.axisRot / 360.0);
            return new Move(zero(a.x), zero(a.y), zero(a.z), round(a.axisRot - phase), zero(b.x),
                    zero(b.y), zero(b.z), round(b.axisRot - phase));
        }
        /**
         * Maps -0.0 to 0.0, because record equality compares double components with
         * Double.compare, which tells them apart.
         */
        private static double zero(double v) { return v == 0.0 ? 0.0 : v; }
        /**
         * Rounds to 0.0001 and the added 0.0 turns a -0.0 result into 0.0 for the same
         * key-equality reason.
         */
        private static double round(double v) { return Math.rint(v * 10000.0) / 10000.0 + 0.0; }
    }

    /**
     * Validates the tool, builds the clearance envelope, safeZ and contact solver, and sets up the
     * stock that generation carves. The contact solver's radius limit is the stock radius minus
     * the maximum reach depth.
     */
    RidgeValleyFinishing(StlModel model, StlTransformSettings transform, StockDefinition stock,
                         StrategySlotConfig slot, BitSetting bit, FixtureSettings fixtures,
                         RestMachiningState shared, ToolpathProgressListener progress,
                         ToolpathSegmentListener listener) {
        this.slot = slot; this.shared = shared; this.progress = progress; this.listener = listener;
        tool = MachiningToolGeometry.of(bit, slot, stock.getLengthMm());
        if (tool.getType() != BitGeometry.Type.V_BIT) throw new IllegalArgumentException(
                "Ridge & Valley Finishing requires a V-bit");
        if (!Double.isFinite(tool.getFluteLengthMm()) || tool.getFluteLengthMm() <= 0.0)
            throw new IllegalArgumentException("Positive cutting length required");
        this.model = model; this.transform = transform; this.bit = bit; this.stock = stock;
        envelopeMode = slot.isDetailEnvelope();
        // In envelope mode features stays null; generate, summary and finalCheck branch on
        // envelopeMode before touching it.
        if (envelopeMode) features = null;
        else {
            stage("Detecting 3D ridges and valleys");
            features = new RidgeValleyFeatures(model, transform,
                    slot.isDetailDetectSharp(), slot.isDetailDetectRounded());
        }
        envelope = new RotaryClearanceEnvelope(model, transform, bit,
                slot.getApproachAllowanceMm(), stock, fixtures);
        // Rounded up to 0.0001 mm so travel never sits below the envelope's value.
        safeZ = ceil(envelope.safeTravelZ(stock.getRadiusMm()));
        contact = new RidgeValleyContact(tool, envelope, slot.getApproachAllowanceMm(),
                stock.getRadiusMm() - slot.getMaxReachDepthMm());
        // Works on a copy, so the shared state changes only through commitTransferFrom after
        // generation succeeds.
        if (shared != null && shared.getStock() != null) material = shared.copy();
        else {
            // Fresh grid spans the stock diameter by length by diameter, then is filled as a
            // cylinder.
            material = new RestMachiningState(new SparseVoxelGrid(stock.getVoxelSizeMm(),
                    2 * stock.getRadiusMm(), stock.getLengthMm(), 2 * stock.getRadiusMm()));
            material.initializeCylindricalStock(stock.getRadiusMm(), stock.getLengthMm());
        }
        links = new RotaryLinkClearance(material.getStock(), tool, safeZ);
    }

    /**
     * Feature route: for every curve, side and pass, samples poses along each guide segment and
     * emits intervals; on success retracts, flushes, commits stock and returns an immutable copy
     * of the path.
     */
    List<ToolPosition> generate() {
        if (envelopeMode) return generateEnvelope();
        try {
            int curveIndex = 0;
            for (RidgeValleyFeatures.Curve curve : features.curves) {
                RidgeValleyGeometry.check(); curveIndex++;
                stage("Following detail " + curveIndex + " / " + features.curves.size());
                for (int side = 0; side < 2; side++) {
                    // Cache keys omit the pass, so clearing per side lets later passes of the same
                    // side reuse pass-0 initial contacts.
                    initialContacts.clear();
                    initialFailures.clear();
                    for (int pass = 0; pass <= slot.getDetailExtraPasses(); pass++) {
                        tracks++; RidgeValleyContact.Pose previous = null; int guide = 0;
                        for (RidgeValleyFeatures.Segment edge : curve.segments()) {
                            // At least one interval even for a zero-length segment.
                            int count = Math.max(1, (int) Math.ceil(
                                    edge.b().sub(edge.a()).norm() / SAMPLE_MM));
                            if (count > MAX_GUIDE_INTERVALS) throw new IllegalArgumentException(
                                    "Detail guide exceeds the sampling budget");
                            // Continue from the previous segment only if its start is close enough.
                            RidgeValleyContact.Pose first = sample(edge, 0, side, pass, previous);
                            // Continuation needs both poses and nearby; otherwise previous is
                            // dropped so the next interval links instead of joining.
                            boolean connected = previous != null && first != null
                                    && nearby(previous.command(), first.command());
                            if (!connected) previous = null;
                            RidgeValleyContact.Pose a = first;
                            for (int i = 0; i < count; i++) {
                                double from = i / (double) count, to = (i + 1.0) / count;
                                RidgeValleyContact.Pose b = sample(edge, to, side, pass, a);
                                // A missing pose records a diagnostic and resets previous, so the
                                // next good interval starts with a link.
                                if (a == null || b == null) {
                                    diagnose(curveIndex, side, pass, guide, from, to,
                                            "Contact or surface offset unresolved; "
                                                    + "target and fixtures preserved");
                                    previous = null;
                                } else previous = interval(edge, from, to, side, pass, a, b,
                                        previous, curveIndex, guide, 0);
                                // a becomes b even when null, so the interval after a failed
                                // sample also reports unresolved.
                                a = b;
                            }
                            guide++;
                        }
                    }
                }
            }
            // Retract must precede the final flush so the retract move is part of the last batch.
            retract(); flush(true); RidgeValleyGeometry.check();
            stage("Committing generated stock"); RidgeValleyGeometry.check();
            if (shared != null) shared.commitTransferFrom(material);
            return List.copyOf(positions);
        } catch (RuntimeException error) {
            // Streamed batches are withdrawn through onSegmentsCleared before rethrowing, so a
            // listener never keeps a partial path.
            if (listener != null) listener.onSegmentsCleared(); throw error;
        } finally {
            // Runs on success and failure alike, releasing caches and closing diagnostics.
            initialContacts.clear(); initialFailures.clear();
            diagnostics.close();
        }
    }

    /** Envelope route: orders the planner's certified passes by B and nearest end. */
    private List<ToolPosition> generateEnvelope() {
        try {
            stage("Building tool envelopes");
            double tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
            List<float[]> vertices = model.getVertices();
            // Three doubles per vertex, each transformed with the model's tail offset.
            double[] triangles = new double[vertices.size() * 3];
            for (int i = 0; i < vertices.size(); i++) {
                float[] v = vertices.get(i);
                double[] p = StlAlignmentUtil.apply(new double[]{v[0], v[1], v[2]}, transform,
                        tail);
                triangles[3 * i] = p[0]; triangles[3 * i + 1] = p[1]; triangles[3 * i + 2] = p[2];
            }
            // The same flag is passed for both detection switches the planner takes.
            boolean any = slot.isDetailDetectSharp() || slot.isDetailDetectRounded();
            RidgeValleyEnvelopePlanner planner = new RidgeValleyEnvelopePlanner(triangles,
                    envelope, ExactToolClearance.profileOf(bit), bit.getDiameter() / 2.0,
                    stock.getRadiusMm() - slot.getMaxReachDepthMm(), slot.getDetailAngles(),
                    any, any);
            RidgeValleyEnvelopePlanner.Result result = planner.plan();
            envelopeStatistics = result.statistics();
            stage("Ordering certified passes");
            ArrayList<RidgeValleyEnvelopePlanner.Pass> remaining =
                    new ArrayList<>(result.passes());
            remaining.sort(Comparator.comparingDouble(RidgeValleyEnvelopePlanner.Pass::b));
            // End of the last emitted pass, starting at the origin.
            double cx = 0, cy = 0;
            while (!remaining.isEmpty()) {
                RidgeValleyGeometry.check();
                // Among passes at the lowest remaining B, take the one with the nearest end.
                double b = remaining.get(0).b();
                int best = -1; boolean reverse = false; double bestDistance = Double.POSITIVE_INFINITY;
                // Passes are sorted by B, so the scan stops at the first different B; with B
                // values 0, 0, 90 only the first two compete. Equality is exact.
                for (int i = 0; i < remaining.size() && remaining.get(i).b() == b; i++) {
                    RidgeValleyEnvelopePlanner.Pass p = remaining.get(i);
                    int n = p.size() - 1;
                    double d0 = Math.hypot(p.x()[0] - cx, p.y()[0] - cy);
                    double d1 = Math.hypot(p.x()[n] - cx, p.y()[n] - cy);
                    // Strict comparisons keep the earlier pass, and its start over its end, on
                    // ties.
                    if (d0 < bestDistance) { bestDistance = d0; best = i; reverse = false; }
                    if (d1 < bestDistance) { bestDistance = d1; best = i; reverse = true; }
                }
                RidgeValleyEnvelopePlanner.Pass pass = remaining.remove(best);
                int n = pass.size(); tracks++;
                if (pass.ridge()) envelopeRidges++; else envelopeValleys++;
                envelopePasses++;
                // Link to the first point; later points use the lower endpoint as the known floor.
                ToolPosition previous = null;
                for (int k = 0; k < n; k++) {
                    int i = reverse ? n - 1 - k : k;
                    ToolPosition p = pose(pass.x()[i], pass.y()[i], pass.z()[i], pass.b(), true, 0);
                    // The first point is reached by a link with a computed floor; later points
                    // pass the lower endpoint z as floor, so append accepts the planner's points
                    // without recomputing clearance.
                    if (previous == null) { linkTo(p); append(p, Double.NaN); }
                    else append(p, Math.min(previous.z, p.z));
                    previous = p;
                }
                cx = previous.x; cy = previous.y;
                // Non-final flush only sends once 256 positions are pending.
                flush(false);
            }
            retract(); flush(true); RidgeValleyGeometry.check();
            stage("Committing generated stock"); RidgeValleyGeometry.check();
            if (shared != null) shared.commitTransferFrom(material);
            return List.copyOf(positions);
        } catch (RuntimeException error) {
            if (listener != null) listener.onSegmentsCleared(); throw error;
        } finally { diagnostics.close(); }
    }

    /**
     * Resolves the pose for guide parameter t on one side and pass: finds an initial contact at
     * zero offset (from cache, solver or nearby fallbacks), offsets by the pass stepover at that
     * contact's radius, solves again for later passes and aligns B to a phase reference. Returns
     * null when any step fails.
     */
    private RidgeValleyContact.Pose sample(RidgeValleyFeatures.Segment segment, double t, int side,
                                           int pass, RidgeValleyContact.Pose previous) {
        RidgeValleyGeometry.check(); sampleRequests++;
        // Offset zero at the guide point's own radius gives the pass-0 surface point; null returns
        // without caching.
        RidgeValleyFeatures.SurfacePoint base = features.offset(segment, t, side, 0,
                segment.a().lerp(segment.b(), t).radius());
        if (base == null) return null;
        Initial key = new Initial(segment, side, t);
        if (initialFailures.contains(key)) { failureCacheHits++; return null; }
        // Phase reference is the previous pose, else a cone pose built from the last emitted
        // position; null only before anything was emitted.
        RidgeValleyContact.Pose phaseReference = previous != null ? previous
                : positions.isEmpty() ? null : new RidgeValleyContact.Pose(last(),
                        RidgeValleyContact.Mode.CONE, 0, base.point(), base.normal());
        RidgeValleyContact.Pose initial = initialContacts.get(key);
        // Only pass 0 gives the solver the phase reference here; later passes solve the initial
        // contact without it.
        if (initial == null) initial = solve(base.point(), base.normal(),
                pass == 0 ? phaseReference : null);
        else contactCacheHits++;
        // Fall back to points offset by fractions and multiples of the tip diameter.
        if (initial == null) for (double dx : new double[]{
                tool.getTipDiameterMm() * 0.5, tool.getTipDiameterMm(),
                tool.getTipDiameterMm() * 2.0}) {
            RidgeValleyFeatures.SurfacePoint adjacent = features.offset(segment, t, side, dx,
                    base.point().radius());
            if (adjacent != null) { initial = solve(adjacent.point(), adjacent.normal(),
                    pass == 0 ? phaseReference : null); if (initial != null) break; }
        }
        if (initial == null) { failedInitials++;
            // Caches are filled only when extra passes follow, since only those revisit a key.
            if (slot.getDetailExtraPasses() > 0) {
                initialFailures.add(key);
                peakCachedFailures = Math.max(peakCachedFailures, initialFailures.size());
            }
            return null; }
        if (slot.getDetailExtraPasses() > 0) {
            // putIfAbsent keeps the first contact found for a key.
            initialContacts.putIfAbsent(key, initial);
            peakCachedContacts = Math.max(peakCachedContacts, initialContacts.size());
        }
        // Each pass offsets the same guide by its stepover at the initial contact radius.
        double referenceRadius = Math.hypot(initial.command().x, initial.command().z);
        RidgeValleyFeatures.SurfacePoint surface =
                features.offset(segment, t, side, pass * slot.getStepoverMm(), referenceRadius);
        if (surface == null) return null;
        if (surface.singular()) singular++;
        // Pass 0 reuses the initial contact; other passes solve the offset point with the phase
        // reference.
        RidgeValleyContact.Pose solved = pass == 0 ? initial
                : solve(surface.point(), surface.normal(), phaseReference);
        if (solved != null) {
            // B is taken from the command position and unwrapped against the reference's B, then
            // converted back, so the pose's B is chosen relative to the reference.
            if (phaseReference != null) {
                ToolPosition pose = new ToolPosition(solved.command());
                pose.axisRot = SnapmakerMotionModel.commandPosition(pose).axisRot;
                pose.axisRot = RidgeValleyGeometry.unwrap(pose.axisRot, phaseReference.command().axisRot);
                pose = SnapmakerMotionModel.commandPosition(pose);
                solved = new RidgeValleyContact.Pose(pose, solved.mode(), solved.clearanceLiftMm(),
                        solved.contact(), solved.normal());
            }
            // Modes not listed are counted nowhere.
            switch (solved.mode()) {
                case CONE -> cone++; case FLAT_FACE, FLAT_EDGE -> flat++;
                case SPHERICAL_LEGACY -> legacy++; default -> {} }
            maximumLift = Math.max(maximumLift, solved.clearanceLiftMm());
        }
        return solved;
    }

    /** Counters recorded by the adaptive sampler. */
    SamplingStatistics samplingStatistics() {
        return new SamplingStatistics(sampleRequests, solverCalls, contactCacheHits,
                failureCacheHits, failedInitials, subdivisions, peakCachedContacts,
                peakCachedFailures);
    }

    /**
     * Counts every solver call, including fallback attempts.
     */
    private RidgeValleyContact.Pose solve(RidgeValleyGeometry.V point, RidgeValleyGeometry.V normal,
                                          RidgeValleyContact.Pose previous) {
        solverCalls++;
        return contact.solve(point, normal, previous);
    }

    /**
     * Emits one cutting move between poses a and b covering guide range [from, to], bisecting
     * recursively when it leaves tolerance. Returns b when emitted, null when unresolved; previous
     * tells whether the last interval ended in a cut this one may join.
     */
    private RidgeValleyContact.Pose interval(RidgeValleyFeatures.Segment segment, double from,
            double to, int side, int pass, RidgeValleyContact.Pose a, RidgeValleyContact.Pose b,
            RidgeValleyContact.Pose previous, int curve, int guide, int depth) {
        RidgeValleyGeometry.check();
        ToolPosition p = a.command(), q = b.command();
        // Split when lift, midpoint deviation, contact deviation or B step exceeds tolerance.
        double required = contact.required(p, q), lift = Math.max(0, required - Math.min(p.z, q.z)) + 2e-4;
        MachineMotion motion = new MachineMotion(p, q);
        // Deviation of the actual machine motion's midpoint from the straight chord midpoint in
        // stock coordinates.
        RidgeValleyGeometry.V midpoint = new RidgeValleyGeometry.V(
                motion.stockAt(.5)[0], motion.stockAt(.5)[1], motion.stockAt(.5)[2]);
        RidgeValleyGeometry.V pa = stockPoint(p), pb = stockPoint(q);
        double angle = Math.abs(q.axisRot - p.axisRot), theta = Math.toRadians(angle);
        // Deviation estimate grows with B step squared times radius plus tool diagonal, plus B
        // step times XZ travel; a 2 degree step at radius 20 with a 10 by 3 mm tool and no XZ
        // travel gives about 0.0046 mm.
        double contactDeviation = (theta * theta * (motion.maxTipRadius()
                + Math.hypot(tool.getFluteLengthMm(), tool.getMaxRadiusMm())) + 2 * theta
                * Math.hypot(q.x - p.x, q.z - p.z)) / 8.0;
        // A B step above 15 degrees always splits.
        boolean split = lift > PATH_TOLERANCE_MM || midpoint.sub(pa.lerp(pb, .5)).norm()
                > PATH_TOLERANCE_MM || contactDeviation > PATH_TOLERANCE_MM || angle > 15;
        double length = segment.b().sub(segment.a()).norm() * (to - from);
        // Twelve levels can divide an interval by up to 4096, and never below MIN_INTERVAL_MM of
        // guide.
        if (split && depth < 12 && length > MIN_INTERVAL_MM) {
            subdivisions++;
            double mid = (from + to) / 2; RidgeValleyContact.Pose m = sample(segment, mid, side,
                    pass, a);
            // If the midpoint fails, split is still true and the check below reports the interval
            // unresolved.
            if (m != null) {
                // Left half is emitted first so output follows the guide, and its result is the
                // joining context for the right half.
                RidgeValleyContact.Pose last = interval(segment, from, mid, side, pass, a, m,
                        previous, curve, guide, depth + 1);
                return interval(segment, mid, to, side, pass, m, b, last, curve, guide, depth + 1);
            }
        }
        // Also rejects a non-finite floor that made lift non-finite.
        if (split || !Double.isFinite(lift)) {
            diagnose(curve, side, pass, guide, from, to,
                    "Continuous XYZ/B sweep or contact continuation unresolved");
            return null;
        }
        ToolPosition start = new ToolPosition(p), end = new ToolPosition(q);
        // Both ends rise by lift and round up, so the lower end never drops below the floor.
        start.z = ceil(start.z + lift); end.z = ceil(end.z + lift);
        maximumLift = Math.max(maximumLift, lift + a.clearanceLiftMm());
        boolean joined = false;
        // Joining requires the preceding interval to have ended in a cut.
        if (previous != null && !positions.isEmpty() && last().isCutting) {
            // Exact XY and B match joins directly; append computes the floor for any Z change.
            if (sameXYB(last(), start)) joined = true;
            else if (nearby(last(), start)) { double joiningFloor = contact.required(last(), start);
                if (Math.min(last().z, start.z) + 1e-8 >= joiningFloor) {
                    append(start, joiningFloor); continuations++; joined = true; } }
        }
        // Otherwise the cut is reached through a full lift, travel and approach.
        if (!joined) linkTo(start);
        // The end is appended with this interval's floor, which the lifted ends meet by
        // construction.
        append(start, Double.NaN); append(end, required); flush(false); return b;
    }

    /**
     * Adds three non-cutting moves: lift at the current position, travel at link height, then
     * descend to start. The first link ever starts from X, Y and B zero at safeZ.
     */
    private void linkTo(ToolPosition start) {
        if (positions.isEmpty()) append(pose(0, 0, safeZ, 0, false, 1), Double.NaN);
        ToolPosition from = last();
        // Link floor is at least the contact floor and 0.01 above the higher endpoint;
        // links.height turns it into the travel height.
        double floor = Math.max(contact.required(from, start), Math.max(from.z, start.z) + .01);
        double z = links.height(from, start, floor);
        // The 1e-4 margin matches the 0.0001 rounding used for safeZ.
        if (z < safeZ - 1e-4) localLinks++; else globalLinks++;
        ToolPosition lift = new ToolPosition(from); lift.z = z; lift.isCutting = false; lift.origin = 40;
        append(lift, Double.NaN);
        ToolPosition travel = new ToolPosition(start); travel.z = z; travel.isCutting = false; travel.origin = 41;
        append(travel, Double.NaN);
        ToolPosition approach = new ToolPosition(start); approach.isCutting = false; approach.origin = 16;
        append(approach, Double.NaN);
    }

    /**
     * Final non-cutting move to safeZ unless the path already ends there without cutting.
     */
    private void retract() { if (!positions.isEmpty() && (last().z != safeZ || last().isCutting)) {
        ToolPosition r = new ToolPosition(last()); r.z = safeZ; r.isCutting = false; r.origin = 12;
        append(r, Double.NaN); } }

    /**
     * Normalises the position, enforces the position cap, drops exact duplicates with the same
     * cutting flag, and rejects a move whose lower end is below its floor. Accepted moves are
     * traced, certified and carved from material; the first position is only stored.
     */
    private void append(ToolPosition next, double knownFloor) {
        RidgeValleyGeometry.check(); next = SnapmakerMotionModel.commandPosition(next);
        if (positions.size() >= MAX_POSITIONS) throw new IllegalArgumentException(
                "Ridge & Valley exceeds 1,000,000 positions");
        if (!positions.isEmpty()) { ToolPosition a = last();
            if (same(a, next) && a.isCutting == next.isCutting) return;
            // NaN asks for the floor to be computed from the two positions.
            double required = Double.isNaN(knownFloor) ? contact.required(a, next) : knownFloor;
            if (Math.min(a.z, next.z) + 1e-8 < required)
                throw new IllegalStateException("Unprotected Ridge & Valley command");
            next.trace = trace; next.incomingSegmentId = trace.record(a, next, "EMITTER",
                    next.isCutting ? "ridge-valley.cut" : "ridge-valley.link", new int[0]);
            // A repeated normalised move overwrites its earlier floor.
            if (a.isCutting && next.isCutting) cuts++; certified.put(Move.of(a, next), required);
            // Stock is carved only after the floor check, so a rejected move never changes
            // material.
            material.applyMove(a, next, tool); } positions.add(next);
    }

    /**
     * Snapshots the certified floors; the retained-size estimate scales with proof count and with
     * triangle or face count.
     */
    FinalPathCheck finalCheck() { return new ClearanceCheck(Map.copyOf(certified), envelope,
            certified.size() * 176L + (envelopeMode ? model.triangleCount() : features.faces.size()) * 256L); }

    private record ClearanceCheck(Map<Move, Double> proofs, RotaryClearanceEnvelope geometry,
                                  long estimatedRetainedBytes) implements FinalPathCheck {
        /**
         * Re-checks every consecutive pair of commands, streaming progress and throwing an Anomaly
         * at the first failing move.
         */
        @Override public void verify(List<ToolPosition> path, ToolpathProgressListener listener) {
            int total = Math.max(0, path.size() - 1);
            if (listener != null) listener.onOpProcessed(0, total);
            // Positions are normalised as in append so Move keys match the certified ones.
            List<ToolPosition> commands = path.stream()
                    .map(SnapmakerMotionModel::commandPosition).toList();
            // Constant-B clearance gaps are computed in parallel; decisions stay ordered below.
            Thread caller = Thread.currentThread();
            // Range is empty for paths of fewer than two commands; the interrupt flag is read from
            // the caller, since worker threads differ. Entries are NaN where B changes.
            double[] gaps = IntStream.range(1,
                    Math.max(1, commands.size())).parallel().mapToDouble(index -> {
                        if (caller.isInterrupted()) throw new CancellationException(
                                "Ridge & Valley verification cancelled");
                        ToolPosition prev = commands.get(index - 1), next = commands.get(index);
                        if (prev.axisRot == next.axisRot && Double.isFinite(prev.z)
                                && Double.isFinite(next.z)) {
                            double phase = 360.0 * Math.floor(prev.axisRot / 360.0);
                            return geometry.clearanceGap(prev.x, prev.y, prev.z, next.x, next.y,
                                    next.z, prev.axisRot - phase);
                        }
                        return Double.NaN;
                    }).toArray();
            for (int i = 1; i < commands.size(); i++) { RidgeValleyGeometry.check();
                ToolPosition a = commands.get(i - 1), b = commands.get(i);
                // Same B: use the constant-B gap; different B: use the certified floor, or
                // compute the required tip height when the move was not certified.
                boolean safe;
                // Non-finite Z fails outright.
                if (!Double.isFinite(a.z) || !Double.isFinite(b.z)) safe = false;
                else if (a.axisRot == b.axisRot) safe = gaps[i - 1] <= 1e-8;
                else { Move key = Move.of(a, b); Double required = proofs.get(key);
                    if (required == null) { double phase = 360.0 * Math.floor(a.axisRot / 360.0);
                        required = geometry.requiredTipZ(a.x, b.x, a.y, b.y, a.axisRot - phase,
                                b.axisRot - phase); }
                    safe = Math.min(a.z, b.z) + 1e-8 >= required; }
                // The anomaly index is the move's starting command.
                if (!safe) throw new FinalPathCheck.Anomaly(i - 1,
                        "Ridge & Valley continuous clearance", "Unprotected or modified commanded move");
                // Progress is reported every 128 moves and on the last one.
                if (listener != null && (i % 128 == 0 || i == total)) listener.onOpProcessed(i, total); }
        }
    }

    /** Formats the envelope planner statistics, or "none" when there are none. */
    String envelopeStatisticsForProbe() {
        RidgeValleyEnvelopePlanner.Statistics s = envelopeStatistics;
        if (s == null) return "none";
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT,
                "traced=%d tracedMm=%.1f valleyPx=%d ridgePx=%d splits=%d unresolved=%d phases[build,detect,trace,cover,certify]=%s",
                s.tracedLines(), s.tracedLengthMm(), s.detectedPixels()[0], s.detectedPixels()[1],
                s.splits(), s.unresolvedMoves(), Arrays.toString(s.phaseSeconds()));
    }

    /**
     * Envelope mode reports pass counts and planner figures, with feature counters zero; feature
     * mode reports curve, contact-mode and link counters.
     */
    RidgeValleySummary summary() {
        if (envelopeMode) {
            RidgeValleyEnvelopePlanner.Statistics s = envelopeStatistics;
            return new RidgeValleySummary(envelopePasses, envelopeValleys, envelopeRidges,
                    s == null ? slot.getDetailAngles() : s.angles(), cuts, 0, 0, 0, 0, 0, 0, 0,
                    s == null ? 0.0 : s.maximumLiftMm(), s == null ? 0 : s.unresolvedMoves(),
                    slot.isDetailDetectSharp(), slot.isDetailDetectRounded(), 0, 0,
                    continuations, localLinks, globalLinks, "rv-envelope");
        }
        int sharp=0, rounded=0;
        for (RidgeValleyFeatures.Curve curve : features.curves) {
            // Ridge and valley curves count as sharp segments, every other kind as rounded.
            if (curve.kind()==RidgeValleyFeatures.Kind.RIDGE || curve.kind()==RidgeValleyFeatures.Kind.VALLEY)
                sharp += curve.segments().size();
            else rounded += curve.segments().size();
        }
        return new RidgeValleySummary(features.curves.size(), sharp, rounded, tracks, cuts, cone,
                flat, legacy, singular, features.boundaryEdges, features.nonManifoldEdges,
                features.inconsistentEdges, maximumLift, diagnostics.count(),
                slot.isDetailDetectSharp(), slot.isDetailDetectRounded(),
                features.roundedCandidates, features.roundedRejected, continuations,
                localLinks, globalLinks);
    }

    /**
     * Records one unresolved guide range together with its segment endpoints.
     */
    private void diagnose(int curve, int side, int pass, int guide, double from, double to,
                          String reason) {
        // curve is one-based because generate increments curveIndex before use.
        RidgeValleyFeatures.Segment segment = features.curves.get(curve - 1)
                .segments().get(guide);
        diagnostics.record(curve, side, pass, guide, from, to, segment.a(), segment.b(), reason);
    }

    /**
     * Sends positions from batchStart to the end as one batch; needs at least two, and a non-final
     * call waits for 256.
     */
    private void flush(boolean finish) { if (positions.size() - batchStart < 2
            || (!finish && positions.size() - batchStart < 256)) return;
        if (listener != null) { SegmentBatchV2 batch = new SegmentBatchV2(batchIndex);
            batch.addSegment(new LogicalSegmentV2(batchIndex, tracks,
                    positions.subList(batchStart, positions.size()))); listener.onSegmentBatch(batch); }
        // The next batch starts at the last sent position, so consecutive batches share an
        // endpoint and no move is lost between them.
        batchIndex++; batchStart = positions.size() - 1;
        if (progress != null) progress.onSegmentsEmitted(batchIndex, batchIndex); }
    private void stage(String message) { RidgeValleyGeometry.check();
        if (progress != null) progress.onStageChanged(message); }
    private ToolPosition last() { return positions.get(positions.size() - 1); }
    /**
     * A zero-length motion sampled at 0 gives the tool point in stock coordinates.
     */
    private static RidgeValleyGeometry.V stockPoint(ToolPosition p) { double[] q = new MachineMotion(p,p).stockAt(0);
        return new RidgeValleyGeometry.V(q[0],q[1],q[2]); }
    /**
     * Positions count as nearby when their stock points are within 0.3 mm, B differs by at most 15
     * degrees and the deviation estimate from interval, using the larger XZ radius, stays in
     * tolerance.
     */
    private boolean nearby(ToolPosition a, ToolPosition b) { double angle = Math.abs(
            Math.toRadians(b.axisRot-a.axisRot));
        double deviation = (angle*angle*(Math.max(Math.hypot(a.x,a.z),Math.hypot(b.x,b.z))
                + Math.hypot(tool.getFluteLengthMm(), tool.getMaxRadiusMm()))
                + 2*angle*Math.hypot(b.x-a.x,b.z-a.z))/8.0;
        return stockPoint(a).sub(stockPoint(b)).norm()<=.3 && angle<=Math.toRadians(15)
                && deviation<=PATH_TOLERANCE_MM; }
    /**
     * Exact comparisons; any rounding difference makes positions distinct.
     */
    private static boolean sameXYB(ToolPosition a, ToolPosition b) { return a.x==b.x&&a.y==b.y&&a.axisRot==b.axisRot; }
    private static boolean same(ToolPosition a, ToolPosition b) { return sameXYB(a,b)&&a.z==b.z; }
    /**
     * Rounds up to 0.0001; 12.34561 becomes 12.3457.
     */
    private static double ceil(double v) { return Math.ceil(v*10000.0)/10000.0; }
    private static ToolPosition pose(double x, double y, double z, double b, boolean cut, int origin) {
        ToolPosition p = new ToolPosition(); p.x=x; p.y=y; p.z=z; p.axisRot=b; p.isCutting=cut; p.origin=origin; return p; }
}
