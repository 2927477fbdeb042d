/*
 * Command-line harness that qualifies the adaptive simulation engine in four modes chosen by main.
 * freeze processes a project headlessly, builds an adaptive request and writes it as a gzip binary
 * file, plus a JSON sidecar of hashes and sizes. run reads that file back through readFrozen and
 * simulates it with the adaptive or the uniform backend under a wall-clock deadline; it writes a
 * JSON report and, for adaptive runs, a dump of the occupied leaves. verify-windows reloads the
 * frozen request and that dump and compares occupancy near four cut frontiers against an
 * independent distance model built from OracleSegment. oracles checks a synthetic groove against a
 * closed-form expectation. writeFrozen and readFrozen must stay field-for-field in step, and so
 * must writeMaterial and the reader inside verifyWindows.
 */
package com.lanririx.cnc.testing;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.BitSetting;
import com.lanririx.cnc.ui.FixtureConnection;
import com.lanririx.cnc.ui.FixtureDefinition;
import com.lanririx.cnc.ui.FixtureSettings;
import com.lanririx.cnc.ui.MachiningToolGeometry;
import com.lanririx.cnc.ui.MainWindowState;
import com.lanririx.cnc.ui.ProjectFileCodec;
import com.lanririx.cnc.ui.ProjectPersistenceService;
import com.lanririx.cnc.ui.SettingsStore;
import com.lanririx.cnc.ui.StockDefinition;
import com.lanririx.cnc.ui.StrategySlotConfig;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.ui.simulation.SimulationAlgorithm;
import com.lanririx.cnc.ui.simulation.SimulationBackendRequest;
import com.lanririx.cnc.ui.simulation.SimulationTarget;
import com.lanririx.cnc.ui.simulation.SimulationToolpathSpec;
import com.lanririx.cnc.ui.simulation.UniformSimulationSnapshot;
import com.lanririx.cnc.ui.simulation.VoxelSimulationBackend;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveProfile;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveSimulationBackend;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveSnapshot;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.VBitProfile;
import com.lanririx.cnc.voxels.VoxelSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryType;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Headless freeze/run/verify tool for adaptive simulation qualification. */
public final class AdaptiveSimulationHarness {
    /**
     * Mapper reads and writes fields of any visibility and ignores getters and setters, so report
     * values such as profiles and metrics are serialised from their fields.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    /**
     * Tag that starts every material dump written by writeMaterial and checked by verifyWindows.
     * It is also the oldest frozen layout readFrozen accepts, which has no profile, tip diameter
     * or tip shape.
     */
    private static final int MAGIC = 0x43_4E_43_01;
    /**
     * Frozen layout tags, each adding fields to the one before. FROZEN_MAGIC adds tip diameter,
     * PROFILE_MAGIC adds profile version, band and allowance, and RESOLUTION_MAGIC adds root size.
     * TIP_SHAPE_MAGIC adds the tip shape name, CONNECTION_MAGIC the fixture connection,
     * SIDES_MAGIC per-fixture enabled flags, and ATTACHMENT_MAGIC the explicit cone and cylinder
     * profile.
     */
    private static final int FROZEN_MAGIC = 0x43_4E_43_02;
    private static final int PROFILE_MAGIC = 0x43_4E_43_03;
    private static final int RESOLUTION_MAGIC = 0x43_4E_43_04;
    private static final int TIP_SHAPE_MAGIC = 0x43_4E_43_05;
    private static final int CONNECTION_MAGIC = 0x43_4E_43_06;
    private static final int SIDES_MAGIC = 0x43_4E_43_07;
    private static final int ATTACHMENT_MAGIC = 0x43_4E_43_08;
    /**
     * Newest tag and the only one writeFrozen emits, so files this harness produces always carry
     * every optional field readFrozen knows.
     */
    private static final int DERIVED_CONE_MAGIC = 0x43_4E_43_09;

    /**
     * Dispatches on the first argument plus an exact argument count. run takes an optional fifth
     * argument as its budget in seconds, defaulting to 900; any other shape throws with a usage
     * string.
     */
    public static void main(String[] args) throws Exception {
        // Fixes the default locale so that any locale-sensitive formatting reached from here
        // behaves the same on every host.
        Locale.setDefault(Locale.ROOT);
        if (args.length == 3 && args[0].equals("freeze")) freeze(Path.of(args[1]), Path.of(args[2]));
        else if (args.length >= 4 && args[0].equals("run"))
            run(Path.of(args[1]), Path.of(args[2]), args[3], args.length > 4 ? Integer.parseInt(args[4]) : 900);
        else if (args.length == 4 && args[0].equals("verify-windows"))
            verifyWindows(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        else if (args.length == 2 && args[0].equals("oracles")) oracles(Path.of(args[1]));
        else throw new IllegalArgumentException("freeze <project> <frozen.gz> | "
                + "run <frozen.gz> <report.json> adaptive|uniform [seconds] | "
                + "oracles <report.json>");
    }

    private static void freeze(Path project, Path output) throws Exception {
        // Elapsed time from here, covering processing, reading and writing, is stored in the
        // sidecar so it is kept apart from simulation time in run reports.
        long start = System.nanoTime();
        HeadlessProcessingRunner.ProcessingResult processed = new HeadlessProcessingRunner().process(project);
        MainWindowState state = new MainWindowState();
        // The project file is decoded a second time into a fresh window state; below it is used
        // only for its fixture settings.
        new ProjectPersistenceService().applyProjectData(state, new ProjectFileCodec().read(project));
        ArrayList<SimulationToolpathSpec> paths = new ArrayList<>();
        // Toolpaths and strategy slots are paired by index, so the i-th slot must describe the
        // i-th toolpath.
        for (int i = 0; i < processed.getToolpaths().size(); i++) {
            StrategySlotConfig slot = processed.getStrategySlots().get(i);
            // The slot's bit is matched by label. The first match wins when labels repeat, and an
            // unmatched label aborts the whole freeze.
            BitSetting bit = processed.getBitSettings().stream()
                    .filter(b -> Objects.equals(b.getLabel(), slot.getBitLabel())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unresolved project tool " + slot.getBitLabel()));
            BitGeometry geometry = MachiningToolGeometry.of(bit, slot, processed.getStockDefinition().getLengthMm());
            // A slot with no rotaryAxis parameter defaults to 1.0 and so uses the B axis; only an
            // explicit 0.0 turns it off.
            boolean useB = slot.getParameters().getOrDefault("rotaryAxis", 1.0).doubleValue() != 0.0;
            paths.add(SimulationToolpathSpec.fromToolpath(processed.getToolpaths().get(i), geometry,
                    useB, slot.getApproachAllowanceMm()));
        }
        StockDefinition stock = processed.getStockDefinition();
        SimulationTarget target = SimulationTarget.capture(processed.getStlModel(),
                processed.getStlTransformSettings());
        // Resolution comes from the current user settings, which is why the settings file hash is
        // recorded in the sidecar.
        SimulationBackendRequest request = SimulationBackendRequest.adaptiveForStrategies(
                stock.getRadiusMm() * 2.0, stock.getLengthMm(), paths, state.getFixtureSettings(), target,
                new SettingsStore().load().getSimulationAdaptiveResolution());
        // Written before its hash is taken, so frozenSha256 matches the file that run later
        // hashes.
        writeFrozen(output, request);
        LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
        meta.put("project", project.toAbsolutePath().toString());
        meta.put("projectSha256", sha256(project));
        meta.put("frozenSha256", sha256(output));
        meta.put("processSecondsExcludedFromSimulation", (System.nanoTime() - start) / 1_000_000_000.0);
        meta.put("toolpaths", paths.size());
        meta.put("segments", request.totalSegments());
        // Triangles are stored as nine doubles each (three x, y, z vertices), so a 900-element
        // array reports 100 triangles.
        meta.put("triangles", target.triangles().length / 9);
        meta.put("stockDiameterMm", request.stockDiameterMm());
        meta.put("stockLengthMm", request.stockLengthMm());
        meta.put("profile", request.provenance().adaptiveProfile());
        meta.put("settingsSha256", sha256(SettingsStore.getSettingsFolderPath().resolve("settings.txt")));
        // Sidecar path is the output name with ".meta.json" appended, so it sits next to the
        // frozen file.
        JSON.writerWithDefaultPrettyPrinter().writeValue(Path.of(output + ".meta.json").toFile(), meta);
        System.out.println(JSON.writeValueAsString(meta));
    }

    /**
     * Writes the report whether or not the simulation finishes, then throws when it did not, so a
     * timed-out run still leaves its measurements.
     */
    private static void run(Path frozen, Path output, String engine, int seconds) throws Exception {
        if (!engine.equals("adaptive") && !engine.equals("uniform")) throw new IllegalArgumentException("Unknown engine");
        if (seconds <= 0 || seconds > 900) throw new IllegalArgumentException("Budget must be 1..900 seconds");
        SimulationBackendRequest request = readFrozen(frozen);
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("engine", engine);
        report.put("frozenSha256", sha256(frozen));
        report.put("segments", request.totalSegments());
        report.put("toolpaths", request.toolpaths().size());
        report.put("java", System.getProperty("java.runtime.version"));
        report.put("os", System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        report.put("processors", Runtime.getRuntime().availableProcessors());
        report.put("maxHeapBytes", Runtime.getRuntime().maxMemory());
        report.put("timeBudgetSeconds", seconds);
        report.put("uniformResolutionMm", 1);
        long start = System.nanoTime();
        long deadline = start + seconds * 1_000_000_000L;
        try {
            if (engine.equals("adaptive")) {
                // The third argument is the cancel test; the catch below treats a
                // CancellationException as the budget being exceeded.
                AdaptiveSimulationBackend.MeasuredResult measured = new AdaptiveSimulationBackend()
                        .simulateMeasured(request, null, () -> System.nanoTime() > deadline);
                AdaptiveSnapshot snapshot = (AdaptiveSnapshot) measured.result().snapshot();
                report.put("simulationSeconds", (System.nanoTime() - start) / 1_000_000_000.0);
                writeMaterial(Path.of(output + ".material.gz"), snapshot);
                report.put("profile", request.provenance().adaptiveProfile());
                report.put("metrics", measured.metrics());
                report.put("volumeMm3", snapshot.volumeMm3());
                report.put("occupiedLeaves", snapshot.occupiedLeafCount());
                report.put("representedLeaves", snapshot.cellCount());
                // Counts the finest cells in the stock's bounding box. For example, a 20 mm
                // diameter, 100 mm length and 0.05 mm unit give 400² × 2000 = 3.2e8.
                double unit = snapshot.profile().minimumSizeMm();
                report.put("globalFineCellCapacity", Math.pow(Math.ceil(request.stockDiameterMm() / unit), 2)
                        * Math.ceil(request.stockLengthMm() / unit));
                // Hash of every occupied leaf in visiting order, for comparing two runs of the
                // same frozen file.
                report.put("occupancySha256", hashAdaptive(snapshot));
            } else {
                // Rebuilds the request for the uniform engine at 1.0 mm resolution with the
                // REFERENCE algorithm, matching uniformResolutionMm in the report.
                SimulationBackendRequest uniformRequest = new SimulationBackendRequest(
                        request.stockDiameterMm(), request.stockLengthMm(), 1.0, request.toolpaths(),
                        request.fixtureSettings(), 4_000L, SimulationAlgorithm.REFERENCE, request.target());
                UniformSimulationSnapshot snapshot = (UniformSimulationSnapshot) new VoxelSimulationBackend()
                        .simulate(uniformRequest, null, () -> System.nanoTime() > deadline).snapshot();
                report.put("simulationSeconds", (System.nanoTime() - start) / 1_000_000_000.0);
                VoxelSnapshot voxels = snapshot.voxels();
                // One-element array used as a counter the lambda can change, since lambdas cannot
                // assign locals.
                long[] filled = {0};
                for (long key : voxels.chunkKeys()) voxels.forEachFilled(key, (x, y, z) -> filled[0]++);
                // At 1.0 mm resolution each filled cell is one cubic millimetre, so the count is
                // also the volume.
                report.put("volumeMm3", filled[0]);
                report.put("occupiedCells", filled[0]);
                report.put("representedCells", snapshot.cellCount());
                report.put("policyDifferences", "Uniform trims stock to path Y range, uses wall-clock cleanup "
                        + "and pose sampling at 1 mm; adaptive retains full cylinder and cleans whole components "
                        + "deterministically by physical volume. Timing is cost of use, not parity at equal accuracy.");
            }
            report.put("completed", true);
        } catch (CancellationException e) {
            report.put("completed", false);
            report.put("failure", "Time budget exceeded; no final result published");
        }
        report.put("totalSeconds", (System.nanoTime() - start) / 1_000_000_000.0);
        // Adds each heap pool's own peak; the pools can peak at different times, as the next entry
        // states.
        report.put("peakHeapPoolUsageBytes", ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(pool -> pool.getType() == MemoryType.HEAP)
                .mapToLong(pool -> pool.getPeakUsage().getUsed()).sum());
        report.put("heapMeasurementLimit", "Sum of per-pool peaks, not a simultaneous live-heap or RSS measurement; includes frozen input and harness");
        JSON.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), report);
        System.out.println(JSON.writeValueAsString(report));
        // The report is already on disk and stdout, so throwing here only marks the process as
        // failed.
        if (!Boolean.TRUE.equals(report.get("completed"))) throw new IllegalStateException("Qualification incomplete; see report");
    }

    private static void writeMaterial(Path output, AdaptiveSnapshot snapshot) throws IOException {
        // Layout: tag, x origin, unit, leaf count, then four ints x, y, z, size per leaf.
        // verifyWindows reads it in exactly this order and uses the same origin for x and z.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(output))))) {
            out.writeInt(MAGIC);
            out.writeDouble(snapshot.minBounds()[0]);
            out.writeDouble(snapshot.profile().minimumSizeMm());
            out.writeLong(snapshot.occupiedLeafCount());
            // The count written above must equal the number of leaves visited here, or the reader
            // misaligns. IOException is wrapped because the consumer cannot throw checked
            // exceptions.
            snapshot.forEachOccupied(leaf -> {
                try {
                    out.writeInt(leaf.x());
                    out.writeInt(leaf.y());
                    out.writeInt(leaf.z());
                    out.writeInt(leaf.size());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private static void verifyWindows(Path frozen, Path material, Path output) throws Exception {
        SimulationBackendRequest request = readFrozen(frozen);
        // The probe steps, sample spacing and shell widths below are fixed millimetre values, so
        // this check accepts only a frozen request at 0.05 mm resolution.
        if (request.provenance().resolutionMm() != 0.05)
            throw new IllegalArgumentException(
                    "This historical window oracle requires 0.05 mm; use resolution-specific geometric checks for coarser profiles");
        // Lookups below build new Leaf keys, so they depend on Leaf comparing equal by its four
        // values.
        HashSet<AdaptiveSnapshot.Leaf> cells = new HashSet<>();
        double origin;
        double unit;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(material))))) {
            if (in.readInt() != MAGIC) throw new IOException("material format");
            origin = in.readDouble();
            unit = in.readDouble();
            long count = in.readLong();
            // Exact match on unit and on an origin of minus the stock radius ties the dump to the
            // given frozen request and to stock centred on the Y axis.
            if (unit != request.provenance().resolutionMm()
                    || origin != -request.stockDiameterMm() / 2.0)
                throw new IOException("Material scale does not match the frozen request");
            // Caps the leaf count before reading, so a corrupted header cannot drive an endless
            // read.
            if (count < 0 || count > 50_000_000) throw new IOException("material size");
            for (long i = 0; i < count; i++)
                cells.add(new AdaptiveSnapshot.Leaf(in.readInt(), in.readInt(), in.readInt(), in.readInt()));
        }
        double[] triangles = request.target().triangles();
        // Bounding box of the target mesh. Coordinates are interleaved x, y, z, so i % 3 selects
        // the axis.
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < triangles.length; i++) {
            lo[i % 3] = Math.min(lo[i % 3], triangles[i]);
            hi[i % 3] = Math.max(hi[i % 3], triangles[i]);
        }
        // Segments join consecutive poses within one path only; a path with fewer than two poses
        // adds none.
        List<OracleSegment> segments = new ArrayList<>();
        for (SimulationToolpathSpec path : request.toolpaths()) {
            List<ToolPosition> positions = path.positions();
            for (int i = 0; i + 1 < positions.size(); i++)
                segments.add(new OracleSegment(positions.get(i), positions.get(i + 1), path.geometry()));
        }
        long checked = 0, mismatch = 0, boundary = 0, unsupported = 0, removed = 0, retained = 0;
        List<double[]> windowCenters = new ArrayList<>();
        // Four windows on the −X, +X, −Z and +Z faces of the target box; Y is the stock axis and
        // is not probed.
        for (int axis : new int[] {0, 2}) for (boolean positive : new boolean[] {false, true}) {
            double[] center = {(lo[0] + hi[0]) / 2.0, (lo[1] + hi[1]) / 2.0, (lo[2] + hi[2]) / 2.0};
            center[axis] = positive ? hi[axis] : lo[axis];
            double targetFace = center[axis];
            double last = 0;
            boolean found = false;
            // Walks 101 probes 0.05 mm apart across ±2.5 mm of the face and stops at the first
            // sign change of the capped distance. Probes far from every supported cut read the cap
            // of 0.10, and probes inside a sweep read negative.
            for (int step = -50; step <= 50; step++) {
                center[axis] = targetFace + step * 0.05;
                double best = 0.10;
                for (OracleSegment segment : segments)
                    if (segment.supported() && segment.near(center, 0.10))
                        best = Math.min(best, segment.minimumDistance(center));
                // The first probe is skipped because last is not yet set. Math.signum(0) is 0, so
                // an exact zero distance also counts as a change.
                if (step > -50 && Math.signum(best) != Math.signum(last)) {
                    center[axis] -= 0.025; // midpoint between the last two probes
                    found = true;
                    break;
                }
                last = best;
            }
            if (!found) throw new IllegalArgumentException("No analytically cut radial frontier within ±2.5 mm of target face");
            windowCenters.add(center.clone());
            // 41 × 7 × 7 = 2009 samples per window at 0.025 mm spacing, spanning ±0.5 mm along the
            // normal and ±0.075 mm along both tangents.
            for (int normal = -20; normal <= 20; normal++) for (int u = -3; u <= 3; u++) for (int v = -3; v <= 3; v++) {
                double[] p = center.clone();
                p[axis] += normal * 0.025;
                p[1] += u * 0.025;
                // The second tangent is whichever of x or z is not the normal axis; Y is always
                // the first tangent.
                p[axis == 0 ? 2 : 0] += v * 0.025;
                // Signed distance to the stock cylinder's side and end faces (positive inside).
                double stockDistance = Math.min(request.stockDiameterMm() / 2.0 - Math.hypot(p[0], p[2]),
                        Math.min(p[1], request.stockLengthMm() - p[1]));
                // Samples within 0.05 mm of a stock face are counted as boundary and never judged.
                if (Math.abs(stockDistance) <= 0.05) { boundary++; continue; }
                // Distance starts at the 0.10 cap. The scan stops once a supported segment puts
                // the sample more than 0.05 mm inside a cut, because the sample is then removed
                // whatever the other segments say.
                double best = 0.10;
                boolean uncertain = false;
                for (OracleSegment segment : segments) {
                    if (!segment.near(p, 0.10)) continue;
                    if (!segment.supported()) {
                        uncertain = true;
                        continue;
                    }
                    best = Math.min(best, segment.minimumDistance(p));
                    if (best < -0.05) break;
                }
                // A nearby unsupported segment cannot be evaluated, so unless a supported one
                // already proves removal the sample is dropped as unsupported, which alone makes
                // the run fail.
                if (uncertain && best >= -0.05) {
                    unsupported++;
                    continue;
                }
                if (Math.abs(best) <= 0.05) { boundary++; continue; }
                // Material is expected where the sample is inside the stock and outside every
                // modelled sweep.
                boolean expected = stockDistance > 0.0 && best > 0.0;
                // Cell indices: x and z are offset by the origin, minus the radius, and y starts
                // at 0. With radius 10 and unit 0.05, p[0] = −9.99 gives floor(0.2) = 0.
                int x = (int) Math.floor((p[0] - origin) / unit);
                int y = (int) Math.floor(p[1] / unit);
                int z = (int) Math.floor((p[2] - origin) / unit);
                boolean actual = false;
                // Tries leaf sizes 1 to 16 cells, rounding each index down to that size's grid, so
                // x = 13 with size 4 looks up x = 12. Negative indices are skipped because integer
                // division would round them toward zero.
                if (x >= 0 && y >= 0 && z >= 0) for (int size : new int[] {1, 2, 4, 8, 16})
                    if (cells.contains(new AdaptiveSnapshot.Leaf(x / size * size, y / size * size,
                            z / size * size, size))) { actual = true; break; }
                if (actual != expected) mismatch++;
                if (expected) retained++; else removed++;
                checked++;
            }
        }
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("oracle", "Independent continuous fixed-B flat-cylinder sweeps, convex distance minimization (48 iterations), original entire cylinder; final cleanup is observed as an additional difference");
        report.put("frozenSha256", sha256(frozen));
        report.put("materialSha256", sha256(material));
        report.put("sampleStepMm", 0.025);
        report.put("predeclaredShellMm", 0.05);
        report.put("windows", "Four radial cut frontiers located by the independent analytic oracle within ±2.5 mm of target AABB faces, normal ±0.5 mm, tangents ±0.075 mm; not whole-project fine certification");
        report.put("windowCentersMm", windowCenters);
        report.put("checkedOutsideShell", checked);
        report.put("expectedRemoved", removed);
        report.put("expectedRetained", retained);
        report.put("boundaryExcluded", boundary);
        report.put("unsupportedExcluded", unsupported);
        report.put("mismatchesOutsideShell", mismatch);
        // Passing needs over 1000 judged samples, both removed and retained cases present, no
        // mismatches and no unsupported exclusions.
        report.put("passed", checked > 1000 && removed > 0 && retained > 0 && mismatch == 0 && unsupported == 0);
        JSON.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), report);
        System.out.println(JSON.writeValueAsString(report));
        if (!Boolean.TRUE.equals(report.get("passed"))) throw new AssertionError("Project window qualification failed");
    }

    /**
     * A straight move between two poses of one tool, modelled as a flat-end cylinder swept
     * linearly in the tool frame. Its signed distance is negative inside the swept volume.
     */
    private static final class OracleSegment {
        final ToolPosition a;
        final ToolPosition b;
        final BitGeometry tool;
        final double radius;
        final double reach;
        final double minRadial;
        OracleSegment(ToolPosition a, ToolPosition b, BitGeometry tool) {
            this.a = a;
            this.b = b;
            this.tool = tool;
            radius = tool.getDiameterMm() / 2.0;
            // Tip length is the radius for a ball nose, the body start height for a V-bit, and 0
            // otherwise. Reach is the larger of cutting depth and tip plus 5 mm, so a flat tool 10
            // mm deep reaches 15 mm.
            double tip = tool.getType() == BitGeometry.Type.BALL_NOSE ? radius
                    : (tool.getType() == BitGeometry.Type.V_BIT ? tool.bodyStartHeight() : 0.0);
            reach = Math.max(tool.getCuttingDepthMm(), tip) + 5.0;
            double dx = b.x - a.x, dz = b.z - a.z;
            double den = dx * dx + dz * dz;
            // t is the clamped point of the segment nearest the Y axis in XZ. minRadial is that
            // distance less the radius, or less hypot(radius, reach) when a pose has negative z;
            // with den 0 both poses coincide and t stays 0.
            double t = den == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, -(a.x * dx + a.z * dz) / den));
            minRadial = Math.hypot(a.x + t * dx, a.z + t * dz)
                    - (Math.min(a.z, b.z) >= 0.0 ? radius : Math.hypot(radius, reach));
        }
        /**
         * Only a flat end with one unchanging B angle matches the cylinder model in distance().
         */
        boolean supported() {
            return tool.getType() == BitGeometry.Type.FLAT_END && a.axisRot == b.axisRot;
        }
        /**
         * Cheap bounds test padded by pad: the Y span widened by the radius, then the radial lower
         * bound. For supported segments it adds a box in the tool frame from the lower pose z out
         * to reach. Unsupported segments pass once the first test holds, so callers can flag the
         * sample as uncertain.
         */
        boolean near(double[] p, double pad) {
            if (p[1] < Math.min(a.y, b.y) - radius - pad || p[1] > Math.max(a.y, b.y) + radius + pad
                    || Math.hypot(p[0], p[2]) < minRadial - pad) return false;
            if (!supported()) return true;
            // Rotates the point about Y by axisRot degrees into the frame the pose coordinates
            // use; x and z of the poses are compared in that frame.
            double angle = Math.toRadians(a.axisRot);
            double x = p[0] * Math.cos(angle) + p[2] * Math.sin(angle);
            double z = -p[0] * Math.sin(angle) + p[2] * Math.cos(angle);
            return x >= Math.min(a.x, b.x) - radius - pad && x <= Math.max(a.x, b.x) + radius + pad
                    && z >= Math.min(a.z, b.z) - pad && z <= Math.max(a.z, b.z) + reach + pad;
        }
        /**
         * Ternary search over t in [0, 1]; 48 rounds shrink the interval by (2/3)^48, about
         * 3.5e-9. The endpoints are also tried so a clamped minimum at either pose is not missed.
         */
        double minimumDistance(double[] p) {
            double angle = Math.toRadians(a.axisRot);
            double x = p[0] * Math.cos(angle) + p[2] * Math.sin(angle);
            double z = -p[0] * Math.sin(angle) + p[2] * Math.cos(angle);
            double left = 0.0, right = 1.0;
            for (int k = 0; k < 48; k++) {
                double t0 = (2.0 * left + right) / 3.0;
                double t1 = (left + 2.0 * right) / 3.0;
                if (distance(x, p[1], z, t0) < distance(x, p[1], z, t1)) right = t1;
                else left = t0;
            }
            return Math.min(distance(x, p[1], z, (left + right) / 2.0),
                    Math.min(distance(x, p[1], z, 0.0), distance(x, p[1], z, 1.0)));
        }
        /**
         * Signed distance to a cylinder whose axis runs along tool z from the interpolated pose
         * out to reach, radial in x and y. For example, with radius 3 and reach 15, a point on the
         * axis 1 mm beyond the pose has radial −3 and axial −1, giving −1.
         */
        double distance(double x, double y, double z, double t) {
            double dx = x - a.x - t * (b.x - a.x);
            double dy = y - a.y - t * (b.y - a.y);
            double dz = z - a.z - t * (b.z - a.z);
            double radial = Math.hypot(dx, dy) - radius;
            double axial = Math.max(-dz, dz - reach);
            return Math.hypot(Math.max(0.0, radial), Math.max(0.0, axial))
                    + Math.min(0.0, Math.max(radial, axial));
        }
    }

    private static String hashAdaptive(AdaptiveSnapshot snapshot) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Each leaf is hashed as 16 big-endian bytes (x, y, z, size); the buffer is reused and
        // cleared per leaf. The digest depends on visiting order as well as content.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        snapshot.forEachOccupied(leaf -> {
            buffer.clear();
            buffer.putInt(leaf.x()).putInt(leaf.y()).putInt(leaf.z()).putInt(leaf.size());
            digest.update(buffer.array());
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void writeFrozen(Path path, SimulationBackendRequest request) throws IOException {
        // Field order here must match the DERIVED_CONE_MAGIC branches of readFrozen exactly.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeInt(DERIVED_CONE_MAGIC);
            out.writeDouble(request.stockDiameterMm());
            out.writeDouble(request.stockLengthMm());
            // Only version, root size and band are stored; readFrozen supplies the profile's other
            // constructor values itself.
            out.writeUTF(request.provenance().adaptiveProfile().version());
            out.writeDouble(request.provenance().adaptiveProfile().rootSizeMm());
            out.writeDouble(request.provenance().adaptiveProfile().bandMm());
            FixtureSettings f = request.fixtureSettings();
            // Null fixture settings are written as disabled with two EMPTY definitions.
            out.writeBoolean(f != null && f.isEnabled());
            // Tail is written before head, matching the reader's false-then-true loop.
            for (FixtureDefinition fixture : List.of(f == null ? FixtureDefinition.EMPTY : f.getTail(),
                    f == null ? FixtureDefinition.EMPTY : f.getHead())) {
                out.writeDouble(fixture.getLengthMm());
                out.writeDouble(fixture.getRadiusMm());
                out.writeBoolean(fixture.isEnabled());
                FixtureConnection connection = fixture.getConnection();
                out.writeBoolean(connection.isTouchModel());
                out.writeDouble(connection.getEndRadiusMm());
                out.writeDouble(connection.getPenetrationMm());
                out.writeDouble(connection.getLengthMm());
                out.writeBoolean(connection.isExplicitProfile());
                out.writeDouble(connection.getConeLengthMm());
                out.writeDouble(connection.getCylinderLengthMm());
                out.writeBoolean(connection.isDerivedCone());
            }
            double[] triangles = request.target().triangles();
            // Length prefix for the coordinate array; the reader rejects more than 90,000,000.
            out.writeInt(triangles.length);
            for (double coordinate : triangles) out.writeDouble(coordinate);
            out.writeInt(request.toolpaths().size());
            for (SimulationToolpathSpec spec : request.toolpaths()) {
                out.writeUTF(spec.label());
                BitGeometry g = spec.geometry();
                out.writeUTF(g.getType().name());
                out.writeDouble(g.getDiameterMm());
                out.writeDouble(g.getAngleDeg());
                out.writeDouble(g.getFluteLengthMm());
                out.writeDouble(g.getCuttingDepthMm());
                out.writeDouble(g.getTipDiameterMm());
                out.writeUTF(g.getTipShape().name());
                // Presence flag, because allowance is nullable and the reader needs to know
                // whether a double follows.
                out.writeBoolean(spec.allowanceMm() != null);
                if (spec.allowanceMm() != null) out.writeDouble(spec.allowanceMm());
                List<ToolPosition> poses = spec.positions();
                out.writeInt(poses.size());
                for (ToolPosition p : poses) {
                    out.writeDouble(p.x);
                    out.writeDouble(p.y);
                    out.writeDouble(p.z);
                    out.writeDouble(p.axisRot);
                    out.writeBoolean(p.isCutting);
                }
            }
        }
    }

    private static SimulationBackendRequest readFrozen(Path path) throws IOException {
        // Each format version adds fields on top of the previous one; older versions fall back to defaults.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            int version = in.readInt();
            if (version != MAGIC && version != FROZEN_MAGIC && version != PROFILE_MAGIC
                    && version != RESOLUTION_MAGIC && version != TIP_SHAPE_MAGIC
                    && version != CONNECTION_MAGIC && version != SIDES_MAGIC
                    && version != ATTACHMENT_MAGIC && version != DERIVED_CONE_MAGIC)
                throw new IOException("Unsupported frozen simulation format");
            // Diameter and length precede every optional field in all layouts.
            double diameter = in.readDouble(), length = in.readDouble();
            // MAGIC and FROZEN_MAGIC files carry no profile, so they use V1.
            AdaptiveProfile profile = AdaptiveProfile.V1;
            if (version == PROFILE_MAGIC || version == RESOLUTION_MAGIC
                    || version == TIP_SHAPE_MAGIC || version == CONNECTION_MAGIC
                    || version == SIDES_MAGIC || version == ATTACHMENT_MAGIC
                    || version == DERIVED_CONE_MAGIC) {
                String profileVersion = in.readUTF();
                // PROFILE_MAGIC files carry no root size and get 0.80.
                double rootSize = version == RESOLUTION_MAGIC || version == TIP_SHAPE_MAGIC
                        || version == CONNECTION_MAGIC || version == SIDES_MAGIC
                        || version == ATTACHMENT_MAGIC || version == DERIVED_CONE_MAGIC
                        ? in.readDouble() : 0.80;
                try {
                    // The band is read here, after version and root size; the remaining arguments
                    // are fixed. A rejected profile is rethrown as IOException so all format
                    // errors share one type.
                    profile = new AdaptiveProfile(profileVersion, rootSize, 4, in.readDouble(), 0.005, 0.08, 5.0, 0.0);
                } catch (IllegalArgumentException error) {
                    throw new IOException("Unsupported frozen adaptive profile", error);
                }
            }
            FixtureSettings fixtures = FixtureSettings.empty();
            // The global fixture flag is present in every layout.
            fixtures.setEnabled(in.readBoolean());
            for (boolean head : new boolean[] {false, true}) {
                // Length then radius, the order writeFrozen uses.
                FixtureDefinition fixture = new FixtureDefinition(in.readDouble(), in.readDouble());
                if (version == SIDES_MAGIC || version == ATTACHMENT_MAGIC
                        || version == DERIVED_CONE_MAGIC) {
                    fixture.setEnabled(in.readBoolean());
                }
                if (version == CONNECTION_MAGIC || version == SIDES_MAGIC
                        || version == ATTACHMENT_MAGIC || version == DERIVED_CONE_MAGIC) {
                    FixtureConnection connection = fixture.getConnection();
                    connection.setTouchModel(in.readBoolean());
                    connection.setEndRadiusMm(in.readDouble());
                    connection.setPenetrationMm(in.readDouble());
                    // Resolved length is read in stream order but applied last, after the explicit
                    // profile and cone fields are set.
                    double resolvedLength = in.readDouble();
                    if (version == ATTACHMENT_MAGIC || version == DERIVED_CONE_MAGIC) {
                        connection.setExplicitProfile(in.readBoolean());
                        connection.setConeLengthMm(in.readDouble());
                        connection.setCylinderLengthMm(in.readDouble());
                        if (version == DERIVED_CONE_MAGIC) {
                            connection.setDerivedCone(in.readBoolean());
                        }
                    }
                    try {
                        connection.restoreResolvedLength(resolvedLength);
                    } catch (IllegalArgumentException error) {
                        throw new IOException("Invalid frozen fixture connection", error);
                    }
                }
                if (head) fixtures.setHead(fixture);
                else fixtures.setTail(fixture);
            }
            // Bounded counts keep a corrupted header from forcing a huge allocation.
            int count = boundedCount(in.readInt(), 90_000_000, "triangle coordinates");
            double[] triangles = new double[count];
            for (int i = 0; i < count; i++) triangles[i] = in.readDouble();
            ArrayList<SimulationToolpathSpec> paths = new ArrayList<>();
            int pathCount = boundedCount(in.readInt(), 1_000, "toolpaths");
            for (int i = 0; i < pathCount; i++) {
                String label = in.readUTF();
                // An unknown type or shape name makes valueOf throw IllegalArgumentException
                // rather than IOException.
                BitGeometry.Type type = BitGeometry.Type.valueOf(in.readUTF());
                double d = in.readDouble(), angle = in.readDouble(), flute = in.readDouble(), depth = in.readDouble();
                // MAGIC files have no tip diameter; V-bits derive one from the diameter and other
                // tools use 0.
                double tip = version == MAGIC ? (type == BitGeometry.Type.V_BIT
                        ? VBitProfile.initialTipDiameter(d) : 0.0) : in.readDouble();
                VBitProfile.TipShape shape = version == MAGIC || version == FROZEN_MAGIC
                        || version == PROFILE_MAGIC || version == RESOLUTION_MAGIC
                        ? VBitProfile.TipShape.SPHERICAL : VBitProfile.TipShape.valueOf(in.readUTF());
                BitGeometry g = new BitGeometry(type, d, angle, flute, depth, tip, shape);
                // The && short-circuits, so the presence flag is read only for layouts that carry
                // it.
                Double allowance = (version == PROFILE_MAGIC || version == RESOLUTION_MAGIC
                        || version == TIP_SHAPE_MAGIC || version == CONNECTION_MAGIC
                        || version == SIDES_MAGIC || version == ATTACHMENT_MAGIC
                        || version == DERIVED_CONE_MAGIC) && in.readBoolean() ? in.readDouble() : null;
                int poseCount = boundedCount(in.readInt(), 10_000_000, "poses");
                ArrayList<ToolPosition> positions = new ArrayList<>(poseCount);
                for (int j = 0; j < poseCount; j++) {
                    ToolPosition p = new ToolPosition();
                    p.x = in.readDouble(); p.y = in.readDouble(); p.z = in.readDouble();
                    p.axisRot = in.readDouble(); p.isCutting = in.readBoolean();
                    positions.add(p);
                }
                paths.add(new SimulationToolpathSpec(label, positions, g, allowance));
            }
            // Any byte after the last path means a layout mismatch, so the file is rejected rather
            // than partly used.
            if (in.read() != -1) throw new IOException("Trailing frozen simulation data");
            return SimulationBackendRequest.adaptive(diameter, length, paths, fixtures,
                    new SimulationTarget(triangles), profile);
        }
    }

    /**
     * Rejects negative or oversized counts read from the stream before anything is allocated.
     */
    private static int boundedCount(int n, int max, String what) throws IOException {
        if (n < 0 || n > max) throw new IOException("Unsupported " + what + " count");
        return n;
    }

    private static String sha256(Path file) throws Exception {
        // A missing file hashes to "absent" so reports still record the entry instead of failing.
        if (!Files.exists(file)) return "absent";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void oracles(Path output) throws Exception {
        // Synthetic case: stock 1.6 mm in diameter and length, cut by a 0.4 mm flat tool moving
        // along x from −0.6 to 0.6 at y = 0.8, z = 0.
        ToolPosition a = pose(-0.6, 0.8, 0.0), b = pose(0.6, 0.8, 0.0);
        SimulationToolpathSpec spec = new SimulationToolpathSpec("analytic groove", List.of(a, b),
                new BitGeometry(BitGeometry.Type.FLAT_END, 0.4, 0, 10, 1));
        SimulationTarget target = new SimulationTarget(new double[] {-10, -10, 0, 10, -10, 0, 0, 10, 0});
        SimulationBackendRequest request = SimulationBackendRequest.adaptive(1.6, 1.6, List.of(spec), null, target);
        AdaptiveSimulationBackend.MeasuredResult measured = new AdaptiveSimulationBackend()
                .simulateMeasured(request, null, null);
        AdaptiveSnapshot snapshot = (AdaptiveSnapshot) measured.result().snapshot();
        long checked = 0, errors = 0, excluded = 0;
        // 64³ = 262,144 cell-centred samples at 0.025 mm, covering x and z in [−0.8, 0.8] and y in
        // [0, 1.6].
        for (int ix = 0; ix < 64; ix++) for (int iy = 0; iy < 64; iy++) for (int iz = 0; iz < 64; iz++) {
            double x = -0.8 + (ix + 0.5) * 0.025, y = (iy + 0.5) * 0.025, z = -0.8 + (iz + 0.5) * 0.025;
            double cylinder = 0.8 - Math.hypot(x, z);
            // Signed distance to the straight groove swept by the flat tool in the XY plane.
            double groove = Math.hypot(Math.max(0, Math.abs(x) - 0.6), y - 0.8) - 0.2;
            // Samples within 0.05 mm of the cylinder, the groove surface or the plane z = 0 are
            // excluded rather than judged.
            if (Math.abs(cylinder) <= 0.05 || Math.abs(groove) <= 0.05 || Math.abs(z) <= 0.05) { excluded++; continue; }
            // Material is removed only inside the groove on the z ≥ 0 side. For example, (0, 0.8,
            // 0.3) has cylinder 0.5 and groove −0.2, so it is expected to be empty.
            boolean expected = cylinder > 0.0 && !(groove < 0.0 && z >= 0.0);
            if (expected != snapshot.contains(x, y, z)) errors++;
            checked++;
        }
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("oracle", "Independent analytic cylinder minus straight swept flat-tool groove");
        report.put("sampleStepMm", 0.025); report.put("predeclaredShellMm", 0.05);
        report.put("checkedOutsideShell", checked); report.put("excludedBoundarySamples", excluded);
        // Passing needs no mismatches and over 100,000 judged samples out of 262,144.
        report.put("mismatchesOutsideShell", errors); report.put("passed", errors == 0 && checked > 100_000);
        report.put("metrics", measured.metrics());
        JSON.writerWithDefaultPrettyPrinter().writeValue(output.toFile(), report);
        // The report file is written before this check, but stdout gets it only on success.
        if (errors > 0) throw new AssertionError("Adaptive geometric oracle failed");
        System.out.println(JSON.writeValueAsString(report));
    }

    /**
     * Builds a cutting pose with axisRot left at its default.
     */
    private static ToolPosition pose(double x, double y, double z) {
        ToolPosition p = new ToolPosition();
        p.x = x; p.y = y; p.z = z; p.isCutting = true;
        return p;
    }
}
