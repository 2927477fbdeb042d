/*
 * Snapshots a project and its settings by value, then computes toolpaths for every enabled
 * strategy slot against a simulated remaining-stock model. A caller first captures inputs with one
 * of the capture methods, then runs calculate, usually on a thread that may be interrupted, and
 * finally may call retain to store the result in the snapshot project. During calculate, leading
 * strategies whose cached checkpoints still match the current signature are restored instead of
 * recomputed. After each strategy, the completed prefix is published so another thread can pick it
 * up. Once all strategies are done, moves are grouped and the final stock is replayed when needed.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.toolpaths.ParallelMoveGrouper;
import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.toolpaths.ToolpathConnections;
import com.lanririx.cnc.toolpaths.ToolpathProgressListener;
import com.lanririx.cnc.ui.simulation.SimulationTarget;
import com.lanririx.cnc.ui.simulation.adaptive.AdaptiveProcessStock;
import com.lanririx.cnc.ui.simulation.adaptive.ProcessStockProfile;
import com.lanririx.cnc.voxels.BitGeometry;
import com.lanririx.cnc.voxels.SparseVoxelGrid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

final class ProcessingInputs {
    /**
     * Identifies the inputs that affect a calculation through record equality; speeds holds five
     * values per enabled slot and slots holds the enabled slot indices, both in slot order.
     */
    record Key(SimulationProjectContext geometry, List<Double> speeds,
               MachineConfiguration machine, List<Integer> slots,
               ProcessStockProfile processStock,
                ProcessStockMode stockMode) {}
    record Result(Key key, List<ToolpathData> paths, List<Integer> slots,
            RestMachiningState rest, StrategyProcessCache.Snapshot cache,
            int reusedStrategies) {
        /**
         * Builds a result with no cache snapshot and zero reused strategies.
         */
        Result(Key key, List<ToolpathData> paths, List<Integer> slots,
               RestMachiningState rest) {
            this(key, paths, slots, rest, null, 0);
        }
    }
    private long cacheBudget = StrategyProcessCache.DEFAULT_BUDGET;
    private boolean cacheEnabled;
    /**
     * Written by the calculating thread after each strategy and read from other threads, hence
     * volatile; null until the first strategy completes and again after retain or a new calculate.
     */
    private volatile CompletedPrefix completedPrefix;
    record CompletedPrefix(StrategyProcessCache.Signature signature, int count,
            StrategyProcessCache.Snapshot cache) {}
    CompletedPrefix completedPrefix() { return completedPrefix; }
    /**
     * Returns the current prefix and clears the field, so a second call returns null until another
     * strategy completes.
     */
    CompletedPrefix takeCompletedPrefix() {
        CompletedPrefix prefix = completedPrefix;
        completedPrefix = null;
        return prefix;
    }
    private long cacheEpoch;
    /**
     * Set only when the cache is enabled; calculate consumes it once and clears it, so a second
     * calculate on the same instance plans with no previous snapshot and reuses nothing.
     */
    private StrategyProcessCache.Snapshot previousCache;
    long cacheEpoch() { return cacheEpoch; }

    private final MainWindowState project; private final AppSettings settings;
    private final Key key; private ProcessStockProfile processStockProfile;
    Key key() { return key; }
    private ProcessingInputs(MainWindowState project, AppSettings settings,
                             Key key) {
        this.project=project; this.settings=settings; this.key=key;
    }
    /**
     * Appends five speeds per enabled slot in a fixed order, so two enabled slots yield ten
     * entries; a change to any speed of any enabled slot changes the key.
     */
    static Key key(MainWindowState state, AppSettings settings) {
        List<Double> speeds = new ArrayList<>();
        for (StrategySlotConfig slot : state.getStrategySlots())
            if (slot.isEnabled()) {
                SpeedProfile speed = SpeedProfile.resolve(slot, settings);
                speeds.addAll(List.of(speed.getCuttingSpeed(),
                        speed.getLiftUpSpeed(), speed.getLiftDownSpeed(),
                        speed.getSafeMoveSpeed(), speed.getAirCutSpeed()));
            }
        return new Key(SimulationProjectContext.captureInputs(
                state, settings),
                List.copyOf(speeds), settings.getMachineConfiguration(),
                state.getStrategySlots().stream()
                .filter(StrategySlotConfig::isEnabled)
                .map(StrategySlotConfig::getSlotIndex).toList(),
                processProfile(state, settings), settings.getProcessStockMode());
    }
    /**
     * The plain capture has already set cacheEnabled from the settings, so a cache snapshot is
     * taken only when caching is enabled.
     */
    static ProcessingInputs capture(MainWindowState source,
            AppSettings settings, StrategyProcessCache cache) {
        ProcessingInputs inputs = capture(source, settings);
        inputs.cacheBudget = cache.budget();
        inputs.cacheEpoch = cache.epoch();
        inputs.previousCache = inputs.cacheEnabled ? cache.snapshot() : null;
        return inputs;
    }
    static ProcessingInputs captureAdaptive(MainWindowState source,
            AppSettings settings, StrategyProcessCache cache,
            int subdivisions) {
        // A null cache is allowed here and leaves the default budget, a zero epoch and no previous
        // snapshot.
        ProcessingInputs inputs = cache == null
                ? capture(source, settings) : capture(source, settings, cache);
        var stock = inputs.project.getStockDefinition();
        var profile = new ProcessStockProfile(stock.getVoxelSizeMm(),
                subdivisions, Math.max(0,
                        AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM));
        // These setters change the frozen settings copy made by capture, not the caller's
        // settings, so the adaptive mode applies only to this calculation.
        inputs.settings.setProcessStockMode(ProcessStockMode.ADAPTIVE);
        inputs.settings.setProcessStockSubdivisions(subdivisions);
        var k = inputs.key;
        var adaptive = new ProcessingInputs(inputs.project, inputs.settings,
                new Key(k.geometry(), k.speeds(), k.machine(), k.slots(),
                        profile, ProcessStockMode.ADAPTIVE));
        // The constructor sets only project, settings and key, so the profile and every cache
        // field must be copied by hand; completedPrefix starts out null.
        adaptive.processStockProfile = profile;
        adaptive.cacheBudget = inputs.cacheBudget;
        adaptive.cacheEpoch = inputs.cacheEpoch;
        adaptive.cacheEnabled = inputs.cacheEnabled;
        adaptive.previousCache = inputs.previousCache;
        return adaptive;
    }
    static String precisionError(MainWindowState state,
            AppSettings settings) {
        // Only adaptive mode with a stock definition is checked; the size must be finite and
        // between 0.1 and 1000 mm inclusive, so NaN and infinities fail too.
        if (settings.getProcessStockMode()==ProcessStockMode.ADAPTIVE
                && state.getStockDefinition()!=null) {
            double size=state.getStockDefinition().getVoxelSizeMm();
            return Double.isFinite(size)&&size>=.1&&size<=1000
                    ? null : "Adaptive Process voxel size must be between 0.1 and 1000 mm. Change Preferences or select Uniform.";
        }
        return null;
    }
    static ProcessStockProfile processProfile(MainWindowState state,
            AppSettings settings) {
        // A null profile means uniform stock; it is also returned when the voxel size is out of
        // range, so an invalid size never reaches ProcessStockProfile.
        if(settings.getProcessStockMode()!=ProcessStockMode.ADAPTIVE
                || state.getStockDefinition()==null || precisionError(state,settings)!=null)
            return null;
        return new ProcessStockProfile(
                state.getStockDefinition().getVoxelSizeMm(),
                settings.getProcessStockSubdivisions(),
                Math.max(0, AppLauncher.REST_MACHINING_SAFETY_MARGIN_MM));
    }
    static ProcessingInputs capture(MainWindowState source,
                                    AppSettings settings) {
        // The source must have a stock definition, because it is dereferenced below without a null
        // check.
        String error=precisionError(source, settings);
        if(error!=null) throw new IllegalArgumentException(error);
        MainWindowState copy = new MainWindowState();
        copy.setStockFitSettings(source.getStockFitSettings());
        copy.setProjectFile(source.getProjectFile());
        copy.setStlModel(source.getStlModel(), source.getStlFileName(),
                source.getStlFilePath());
        var stock = source.getStockDefinition();
        copy.setStockDefinition(new StockDefinition(stock.getRadiusMm(),
                stock.getLengthMm(), stock.getVoxelSizeMm()));
        copy.setStockMaterial(source.getStockMaterial());
        copy.setStlTransformSettings(source.getStlTransformSettings().copy());
        copy.setFixtureSettings(source.getFixtureSettings().copy());
        // Iterates over a copy because removing slots changes the list being walked; this clears
        // the slots the new state starts with, so the copy ends up with exactly the source's
        // slots.
        for (StrategySlotConfig slot : List.copyOf(copy.getStrategySlots()))
            copy.removeStrategySlot(slot);
        // All slots are copied, disabled ones included, in source order, with slot index and
        // parameters preserved; the filtering happens later in key and calculate.
        for (StrategySlotConfig slot : source.getStrategySlots()) {
            StrategySlotConfig target = copy.addStrategySlot(
                    slot.getStrategyType());
            target.setEnabled(slot.isEnabled());
            target.setBitLabel(slot.getBitLabel());
            target.setSlotIndex(slot.getSlotIndex());
            target.getParameters().clear();
            target.getParameters().putAll(slot.getParameters());
        }
        // Capture by value so later UI edits, reloads, or bit-library
        // changes cannot alter an already-snapshotted calculation.
        AppSettings defaults = new AppSettings();
        // Only the fields set below carry over; any other setting keeps the value a new
        // AppSettings starts with.
        defaults.setCuttingSpeed(settings.getCuttingSpeed());
        defaults.setLiftUpSpeed(settings.getLiftUpSpeed());
        defaults.setLiftDownSpeed(settings.getLiftDownSpeed());
        defaults.setSafeMoveSpeed(settings.getSafeMoveSpeed());
        defaults.setMachineConfiguration(settings.getMachineConfiguration());
        defaults.setStrategyCacheEnabled(settings.isStrategyCacheEnabled());
        defaults.setProcessWorkers(settings.getProcessWorkers());
        defaults.setProcessStockMode(settings.getProcessStockMode());
        defaults.setProcessStockSubdivisions(
                settings.getProcessStockSubdivisions());
        defaults.setBits(settings.getBits().stream().map(bit -> {
            var frozen = new BitSetting(bit.getLabel(), bit.getType(),
                    bit.getDiameter(), bit.getAngleDeg(),
                    bit.getFluteLength(), bit.getSafeLengthAboveFlute(),
                    bit.getRecommendedCuttingSpeedMmPerMin(),
                    bit.getMakerName(), bit.getProductId());
            // The tip diameter is copied only for V-bits; other types keep whatever value the
            // constructor gives them.
            if (bit.getType() == SimulationSettings.ToolType.V_BIT)
                frozen.setTipDiameterMm(bit.getTipDiameterMm());
            frozen.setTipShape(bit.getTipShape());
            frozen.setFluteCount(bit.getFluteCount());
            return frozen;
        }).toList());
        ProcessingInputs inputs = new ProcessingInputs(copy, defaults,
                key(source, settings));
        inputs.processStockProfile=inputs.key.processStock();
        inputs.cacheEnabled = settings.isStrategyCacheEnabled();
        return inputs;
    }
    String precisionDescription() {
        // For example, a minimum cell of 1.0 is printed as "1" and 0.25 as "0.25", because the
        // BigDecimal strips trailing zeros; a worker count of 0 is printed as "disabled".
        return (processStockProfile == null
                ? "Process stock: Uniform (historical)."
                : "Process stock: Adaptive, "
                + processStockProfile.subdivisions() + " subdivisions, minimum cell "
                + BigDecimal.valueOf(processStockProfile.minimumSizeMm())
                .stripTrailingZeros().toPlainString() + " mm.")
                + " Indexed/Scallop worker limit: "
                + (settings.getProcessWorkers() == 0 ? "disabled"
                : settings.getProcessWorkers()) + ".";
    }
    MainWindowState project(){return project;}AppSettings settings(){return settings;}

    /**
     * Stores the result in the snapshot project, not in the live source state, and drops the
     * published prefix.
     */
    void retain(Result result) {
        completedPrefix = null;
        project.setToolpaths(result.paths());
        project.setProcessedSlotIndices(result.slots());
    }
    Result calculate(ToolpathProgressListener progress,
                     Consumer<List<ToolpathData>> partial) {
        completedPrefix = null;
        // The previous snapshot is taken and cleared in one step so it is used by at most one
        // calculation.
        var previous = previousCache; previousCache = null;
        StockDefinition stock=project.getStockDefinition();
        // The voxel resolution is clamped to at least 0.1 mm, so a size of 0.05 builds a 0.1 mm
        // grid.
        double resolution=Math.max(stock.getVoxelSizeMm(),0.1);
        checkCancelled();
        var signature = StrategyProcessCache.Signature.capture(
                project, settings, processStockProfile);
        // plan.reusable() is the count of leading strategies whose cached entries can be restored;
        // it is zero when caching is disabled or there is no previous snapshot.
        var plan = StrategyProcessCache.plan(signature, previous,
                cacheEnabled);
        List<StrategySlotConfig> slots=project.getStrategySlots().stream()
                .filter(StrategySlotConfig::isEnabled).toList();
        List<ToolpathData> paths=new ArrayList<>();
        List<StrategyProcessCache.Entry> checkpoints = new ArrayList<>();
        long retainedBytes = 0;
        boolean limited = false;
        if (processStockProfile != null)
            progress.onStageChanged("Preparing adaptive Process stock");
        // For adaptive stock the initial state is built once and copied later, both for the first
        // pass and for the final replay, instead of being rebuilt each time.
        RestMachiningState replayInitial = processStockProfile == null
                ? null : initialStock(stock, resolution), rest;
        if (plan.reusable() > 0) {
            progress.onStageChanged("Restoring cached stock · after strategy "
                    + plan.reusable());
            // The stock after the last reused strategy already contains the material removed by
            // every earlier strategy, so only that single entry is restored.
            rest = previous.entries().get(plan.reusable() - 1)
                    .restoreStock();
            for (int i = 0; i < plan.reusable(); i++) {
                checkCancelled();
                progress.onStageChanged("Reusing strategy "
                        + (i + 1) + "/" + slots.size());
                var entry = previous.entries().get(i);
                // Reused entries are paired with enabled slots by position, which holds because
                // the signature match covers that prefix.
                paths.add(entry.restorePath(slots.get(i)));
                checkpoints.add(entry);
                retainedBytes += entry.bytes();
                checkCancelled();
                retainPrefix(signature, i + 1, checkpoints, retainedBytes, false);
                progress.onStrategyCompleted(i + 1, slots.size());
            }
            // Consumers receive all reused paths at once rather than one per strategy.
            partial.accept(List.copyOf(paths));
        } else {
            progress.onStageChanged("Initializing Process stock");
            rest = replayInitial == null ? initialStock(stock, resolution)
                    : replayInitial.copy();
        }

        StrategyExecutor executor=new StrategyExecutor();
        executor.setSpeedDefaults(settings);
        for(int i=plan.reusable();i<slots.size();i++){
            checkCancelled();
            StrategySlotConfig slot=slots.get(i);
            progress.onStageChanged("Strategy " + (i+1) + "/"+slots.size()+": "
                    +slot.getStrategyType().getLabel());
            // The bit is matched by label; if no bit has that label, null is passed on to the
            // executor.
            BitSetting bit=settings.getBits().stream()
                    .filter(b->java.util.Objects.equals(b.getLabel(),
                            slot.getBitLabel())).findFirst().orElse(null);
            ToolpathData path=new ToolpathData();
            // The still-empty path object is published before it is filled, so listeners see the
            // new strategy as soon as it starts.
            List<ToolpathData> live = new ArrayList<>(paths);
            live.add(path);
            partial.accept(List.copyOf(live));
            executor.populateToolpath(path,slot,stock,project.getStlModel(),
                    project.getStlTransformSettings(),bit,rest,
                    strategyProgress(progress, "Strategy " + (i + 1)
                            + "/" + slots.size() + ": "
                            + slot.getStrategyType().getLabel()),
                    project.getFixtureSettings());
            checkCancelled();
            double safeZ= ToolpathConnections.clearanceZ(project.getStlModel(),
                    project.getStlTransformSettings(), stock,
                    project.getFixtureSettings(),slot.getApproachAllowanceMm());
            // The connection step may return a different object; the returned one is the one
            // stored.
            path=ToolpathConnections.connectPrevious(slots,paths,slot, path,
                                                     safeZ);
            paths.add(path);
            if (cacheEnabled && !limited) {
                progress.onStageChanged("Saving strategy checkpoint "
                        + (i + 1) + "/" + slots.size());
                long bytes = StrategyProcessCache.entryBytes(path, rest);
                // Once one entry does not fit in the remaining budget, limited stays true and no
                // later checkpoints are saved, even small ones, so the checkpoints always form a
                // contiguous prefix; for example, with a budget of 100, 70 retained and an entry
                // of 40, the entry is dropped and caching stops.
                if (bytes <= cacheBudget - retainedBytes) {
                    checkpoints.add(new StrategyProcessCache.Entry(
                            path, rest, bytes));
                    retainedBytes += bytes;
                } else limited = true;
            }
            partial.accept(List.copyOf(paths));
            checkCancelled();
            // Publishing after every strategy lets a cancelled run still leave a reusable prefix
            // for the next calculation.
            retainPrefix(signature, i + 1, checkpoints, retainedBytes, limited);
            progress.onStrategyCompleted(i + 1, slots.size());
        }
        // Group parallel moves; the final stock is replayed when the grouping
        // changed the paths or adaptive stock is in use.
        progress.onStageChanged("Grouping final toolpath moves");
        List<ToolpathData> grouped = ParallelMoveGrouper.group(slots, paths);
        // The stock is rebuilt from the initial state and every grouped path is applied again,
        // because the stock built while generating no longer matches changed paths; adaptive stock
        // is always replayed.
        if (processStockProfile != null || !grouped.equals(paths)) {
            progress.onStageChanged("Replaying grouped toolpaths");
            rest = replayInitial == null ? initialStock(stock, resolution)
                    : replayInitial.copy();
            // grouped is indexed alongside the enabled slots, so it must hold one entry per slot
            // in the same order.
            for (int i = 0; i < grouped.size(); i++) {
                checkCancelled();
                StrategySlotConfig slot = slots.get(i);
                BitSetting bit = settings.getBits().stream()
                        .filter(b -> java.util.Objects.equals(
                                b.getLabel(), slot.getBitLabel())).findFirst().orElse(null);
                progress.onStageChanged("Replaying final stock · strategy "
                        + (i + 1) + "/" + grouped.size());
                BitGeometry geometry = MachiningToolGeometry.of(bit, slot, stock.getLengthMm());
                List<ToolPosition> poses = grouped.get(i).getPositions();
                // Longitudinal finishing paths are applied as a whole; all other strategies are
                // applied in runs of fixed B angle.
                if (slot.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING)
                    rest.applyFinalPath(poses, geometry, progress);
                else
                    rest.applyFinalPathByFixedBRuns(poses, geometry, progress);
            }
            partial.accept(grouped);
        }
        checkCancelled();
        // The reported slot indices are those of the enabled slots, and the reuse count is the
        // number of strategies restored from the cache.
        return new Result(key, grouped,
                slots.stream().map(StrategySlotConfig::getSlotIndex).toList(),
                rest, cacheEnabled ? new StrategyProcessCache.Snapshot(signature,
                        checkpoints, retainedBytes, limited) : null,
                plan.reusable());
    }
    /**
     * Without caching, the prefix still records the signature and count but carries no snapshot.
     */
    private void retainPrefix(StrategyProcessCache.Signature signature,
            int count, List<StrategyProcessCache.Entry> checkpoints,
            long bytes, boolean limited) {
        completedPrefix = new CompletedPrefix(signature, count,
                cacheEnabled ? new StrategyProcessCache.Snapshot(
                signature, checkpoints, bytes, limited) : null);
    }
    private RestMachiningState initialStock(StockDefinition stock,
            double resolution) {
        checkCancelled();
        if (processStockProfile != null) {
            SimulationTarget target = SimulationTarget.capture(
                    project.getStlModel(), project.getStlTransformSettings());
            // Adaptive stock is given the diameter, twice the radius, and polls the thread's
            // interrupt flag so long builds can stop.
            return RestMachiningState.fromStock(new AdaptiveProcessStock(
                    stock.getRadiusMm() * 2, stock.getLengthMm(),
                    processStockProfile, target, () -> Thread.currentThread().isInterrupted()));
        }
        // The uniform grid spans the full diameter in two axes and the stock length in the other,
        // for example 50 by 100 by 50 mm for a radius of 25 and a length of 100, and is then
        // carved to a cylinder.
        RestMachiningState rest = new RestMachiningState(new SparseVoxelGrid(
                resolution, stock.getRadiusMm() * 2, stock.getLengthMm(),
                stock.getRadiusMm() * 2));
        rest.initializeCylindricalStock(stock.getRadiusMm(), stock.getLengthMm());
        return rest;
    }

        static ToolpathProgressListener strategyProgress(
            ToolpathProgressListener target, String strategy) {
        // Maps internal stage keys to readable labels and prefixes them with the strategy name and
        // " · "; unknown stages pass through unchanged, and all other callbacks are forwarded as
        // they are.
        return new ToolpathProgressListener() {
            @Override public void onStageChanged(String stage) {
                String phase = switch (stage) {
                    case "planning" -> "Planning passes";
                    case "emitting" -> "Generating toolpath moves";
                    case "longitudinal.crests" -> "Measuring crests and applying half-steps";
                    case "checking" -> "Checking toolpath clearance";
                    case "committing" -> "Publishing remaining stock";
                    case "surface.planning" -> "Planning surface risk bands";
                    case "surface.longitudinal" -> "Generating surface-guided longitudinal passes";
                    case "surface.indexed" -> "Generating surface-guided indexed passes";
                    case "scallop.contact-mesh" -> "Subdividing contact triangles";
                    case "scallop.longitudinal" -> "Following longitudinal surface passes";
                    case "scallop.local-refinement" -> "Refining local contact bands";
                    case "scallop.indexed.0" -> "Finishing remaining contact areas · B 0°";
                    case "scallop.indexed.90" -> "Finishing remaining contact areas · B 90°";
                    case "scallop.indexed.180" -> "Finishing remaining contact areas · B 180°";
                    case "scallop.indexed.270" -> "Finishing remaining contact areas · B 270°";
                    case "scallop.checking" -> "Checking final finishing moves";
                    case "Rotary parallel: STL and fixture envelope" ->
                            "Building STL / fixture clearance envelope";
                    case "Rotary parallel: continuous XYZ/B moves" ->
                            "Planning continuous XYZ/B passes";
                    default -> stage;
                };
                target.onStageChanged(strategy + " · " + phase);
            }
            @Override public void onPlanBuilt(int count) {
                target.onPlanBuilt(count);
            }
            @Override public void onOpProcessed(int index, int count) {
                target.onOpProcessed(index, count);
            }
            @Override public void onSegmentsEmitted(int count, int total) {
                target.onSegmentsEmitted(count, total);
            }
        };
    }


    /**
     * isInterrupted leaves the interrupt flag set, so every later check in the same run also
     * throws.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("Processing cancelled");
    }
}
