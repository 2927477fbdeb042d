/*
 * Converts the main window's state into a ProjectFileCodec.ProjectData and back, and reads and
 * writes that data through a single codec instance. buildProjectData copies stock, STL transform,
 * fixture and strategy-slot values into the data object, skipping any group whose source object is
 * null. applyProjectData goes the other way. It replaces the state's transform, fixture and stock
 * objects with new ones and rebuilds the strategy slots from scratch. After that it migrates
 * legacy strategy types and fills in missing speed parameters. projectContents turns the encoded
 * lines into a set, so two projects can be compared for unsaved changes.
 */
package com.lanririx.cnc.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProjectPersistenceService {
    private final ProjectFileCodec codec = new ProjectFileCodec();

    /**
     * A null path becomes an IOException, so callers handle a missing selection the same way as
     * any other read or write failure.
     */
    public void saveProject(Path path, ProjectFileCodec.ProjectData data) throws IOException {
        if (path == null) throw new IOException("No file path selected.");
        codec.write(path, data);
    }

    public ProjectFileCodec.ProjectData openProject(Path path) throws IOException {
        if (path == null) throw new IOException("No file path selected.");
        return codec.read(path);
    }

    /**
     * 持久化属性的指纹（{@code ProjectFileCodec.encode} 的行集合）。
     * 任一持久化值变化指纹即变。
     */
    Set<String> projectContents(ProjectFileCodec.ProjectData data) {
        // Set.copyOf makes the fingerprint ignore line order and merge duplicate lines, so two
        // data objects that encode to the same lines in a different order count as unchanged.
        return Set.copyOf(codec.encode(data));
    }

    public ProjectFileCodec.ProjectData buildProjectData(MainWindowState state) {
        ProjectFileCodec.ProjectData data = new ProjectFileCodec.ProjectData();
        // A null state gives a fresh ProjectData holding only whatever its constructor sets.
        if (state == null) return data;

        data.setProjectFile(state.getProjectFile());
        data.setSimulationSettings(state.getSimulationSettings());
        // Copies into the data's own StockFitSettings instance instead of sharing the state's
        // object, so later edits to the state don't leak into the snapshot.
        data.getStockFitSettings().copyFrom(state.getStockFitSettings());
        data.setStlPath(state.getStlFilePath());
        data.setStockMaterial(state.getStockMaterial());

        StockDefinition stock = state.getStockDefinition();
        if (stock != null) {
            data.setStockRadius(stock.getRadiusMm());
            data.setStockLength(stock.getLengthMm());
            data.setStockVoxelSize(stock.getVoxelSizeMm());
        }

        StlTransformSettings settings = state.getStlTransformSettings();
        // 轴排列始终持久化，与变换设置是否存在无关。
        data.setAxisPermutation(state.getAxisPermutation());
        if (settings != null) {
            data.setStlUniformScale(settings.getUniformScale());
            data.setStlFlipY(settings.isFlipY());
            data.setStlAlignTail(settings.isAlignTail());
            data.setStlAlignAxis(settings.isAlignAxis());
            data.setStlTranslateY(settings.getTranslateY());
            data.setStlTranslateX(settings.getTranslateX());
            data.setStlTranslateZ(settings.getTranslateZ());
        }

        FixtureSettings fixtureSettings = state.getFixtureSettings();
        if (fixtureSettings != null) {
            data.setFixturesEnabled(fixtureSettings.isEnabled());
            // 只持久化正值的安全间隙
            if (fixtureSettings.getChuckReserveMm() > 0.0) {
                data.setChuckReserveMm(fixtureSettings.getChuckReserveMm());
            }
            FixtureDefinition head = fixtureSettings.getHead();
            FixtureDefinition tail = fixtureSettings.getTail();
            if (head != null) {
                data.setFixtureHeadEnabled(head.isEnabled());
                data.setFixtureHeadLength(head.getLengthMm());
                data.setFixtureHeadRadius(head.getRadiusMm());
                data.setHeadConnection(head.getConnection());
            }
            if (tail != null) {
                data.setFixtureTailEnabled(tail.isEnabled());
                data.setFixtureTailLength(tail.getLengthMm());
                data.setFixtureTailRadius(tail.getRadiusMm());
                data.setTailConnection(tail.getConnection());
            }
        }

        // Strategy slots are always written, even when empty; toSlotData turns a null list into an
        // empty one.
        data.setStrategySlots(toSlotData(state.getStrategySlots()));
        return data;
    }

    public void applyProjectData(MainWindowState state, ProjectFileCodec.ProjectData data) {
        applyProjectData(state, data, null);
    }

    /**
     * 应用项目数据。{@code defaults} 供 legacy 策略迁移的刀具查找与缺失速度回填使用；
     * 可为 null，此时不查刀具，速度回填使用内置兜底值。
     */
    public void applyProjectData(MainWindowState state, ProjectFileCodec.ProjectData data,
                                  AppSettings defaults) {
        // Does nothing if either argument is null, so no partial state is applied.
        if (state == null || data == null) return;

        state.setProjectFile(data.getProjectFile());
        state.setStockMaterial(data.getStockMaterial());
        state.setSimulationSettings(data.getSimulationSettings());

        // A new transform object is always built from the data, so values left over from the
        // previous project can't survive a load.
        StlTransformSettings settings = new StlTransformSettings();
        settings.setAxisPermutation(data.getAxisPermutation());
        settings.setUniformScale(data.getStlUniformScale());
        settings.setFlipY(data.isStlFlipY());
        settings.setAlignTail(data.isStlAlignTail());
        settings.setAlignAxis(data.isStlAlignAxis());
        settings.setTranslateY(data.getStlTranslateY());
        settings.setTranslateX(data.getStlTranslateX());
        settings.setTranslateZ(data.getStlTranslateZ());
        state.setStlTransformSettings(settings);

        FixtureSettings fixtureSettings = new FixtureSettings();
        fixtureSettings.setChuckReserveMm(data.getChuckReserveMm());
        fixtureSettings.setEnabled(data.isFixturesEnabled());
        fixtureSettings.getHead().setEnabled(data.isFixtureHeadEnabled());
        fixtureSettings.getTail().setEnabled(data.isFixtureTailEnabled());
        state.setStockFitSettings(data.getStockFitSettings());
        fixtureSettings.getHead().setLengthMm(data.getFixtureHeadLength());
        fixtureSettings.getHead().setRadiusMm(data.getFixtureHeadRadius());
        fixtureSettings.getTail().setLengthMm(data.getFixtureTailLength());
        fixtureSettings.getTail().setRadiusMm(data.getFixtureTailRadius());
        fixtureSettings.getHead().setConnection(data.getHeadConnection());
        fixtureSettings.getTail().setConnection(data.getTailConnection());
        state.setFixtureSettings(fixtureSettings);

        // The stock definition is always rebuilt from the stored radius, length and voxel size,
        // even if the project never held a stock.
        StockDefinition stock = new StockDefinition(data.getStockRadius(), data.getStockLength(), data.getStockVoxelSize());
        state.setStockDefinition(stock);

        // With no defaults the bit list is empty, so resolveBit returns null and every legacy
        // indexed or parallel slot migrates as roughing.
        applyStrategySlots(state, data.getStrategySlots(), defaults == null ? List.of() : defaults.getBits());

        // 缺失或非正的速度参数回填默认值
        backfillStrategySpeeds(state.getStrategySlots(), defaults);
    }

    /**
     * Skips null slots, and copies each slot's parameter map into the slot data's own map.
     */
    private List<ProjectFileCodec.StrategySlotData> toSlotData(List<StrategySlotConfig> slots) {
        List<ProjectFileCodec.StrategySlotData> data = new ArrayList<>();
        if (slots == null) return data;
        for (StrategySlotConfig slot : slots) {
            if (slot == null) continue;
            ProjectFileCodec.StrategySlotData out = new ProjectFileCodec.StrategySlotData(slot.getSlotIndex());
            out.setEnabled(slot.isEnabled());
            out.setStrategyType(slot.getStrategyType());
            out.setBitLabel(slot.getBitLabel());
            out.getParameters().putAll(slot.getParameters());
            data.add(out);
        }
        return data;
    }

    /**
     * legacy 策略类型迁移（纯函数）：indexed / parallel 类型按刀具（V 刀或球头）且余量为 0
     * 判定为精加工，其余为粗加工；其他类型原样返回。
     */
    static StrategyType migrateLegacyType(StrategyType provisional, BitSetting bit,
                                           double allowanceMm) {
        // Non-indexed, non-parallel types, and null, pass through unchanged. Example: an indexed
        // type with a BALL_NOSE bit and allowance 0.0 maps to fromStored("ROTARY_INDEXED", true).
        // The same slot with allowance 0.5, or with a null bit, maps with finishing false.
        if (provisional == null || (!provisional.isIndexed() && !provisional.isParallel())) {
            return provisional;
        }
        boolean finishingBit = bit != null && (bit.getType() == SimulationSettings.ToolType.V_BIT
                || bit.getType() == SimulationSettings.ToolType.BALL_NOSE);
        boolean finishing = finishingBit && allowanceMm == 0.0;
        return StrategyType.fromStored(provisional.isIndexed() ? "ROTARY_INDEXED" : "ROTARY_PARALLEL", finishing);
    }

    // 按 label 查刀具，未找到时回退首把；列表为空返回 null
    private static BitSetting resolveBit(List<BitSetting> bits, String label) {
        // Entries that are null are skipped while matching. A null or blank label goes straight to
        // the first bit, which may itself be null.
        if (bits == null || bits.isEmpty()) return null;
        if (label != null && !label.isBlank()) {
            for (BitSetting bit : bits) {
                if (bit != null && label.equals(bit.getLabel())) return bit;
            }
        }
        return bits.get(0);
    }

    private void applyStrategySlots(MainWindowState state, List<ProjectFileCodec.StrategySlotData> slots,
                                     List<BitSetting> bits) {
        if (slots == null) return;
        // 加载前清空既有槽位，避免与项目槽位重复。
        for (StrategySlotConfig previous : List.copyOf(state.getStrategySlots())) {
            state.removeStrategySlot(previous);
        }
        for (ProjectFileCodec.StrategySlotData slotData : slots) {
            if (slotData == null) continue;
            // The slot returned by addStrategySlot is then overwritten field by field. Clearing
            // the parameters first means only the stored parameters remain.
            StrategySlotConfig config = state.addStrategySlot(slotData.getStrategyType());
            config.setStrategyType(slotData.getStrategyType());
            config.setEnabled(slotData.isEnabled());
            config.setBitLabel(slotData.getBitLabel());
            config.getParameters().clear();
            config.getParameters().putAll(slotData.getParameters());
            // legacy 类型按解析出的刀具与余量迁移
            if (slotData.isLegacyStrategyType()) {
                // Migration runs only after the bit label and parameters have been restored, so
                // the bit lookup and the allowance are read from the project's values.
                config.setStrategyType(migrateLegacyType(config.getStrategyType(),
                        resolveBit(bits, config.getBitLabel()), config.getApproachAllowanceMm()));
            }
            // 缺省时标记为 v0 版本参数
            if (config.getStrategyType() == StrategyType.ADAPTIVE_SCALLOP_FINISHING) {
                config.getParameters().putIfAbsent("finishingVersion", 0.0);
            }
            // This runs after migration, so a legacy slot that migrates to an indexed type still
            // gets the 15-degree default. putIfAbsent keeps any stored step.
            if (StrategyType.isIndexed(config.getStrategyType())) {
                config.getParameters().putIfAbsent("indexStepDeg", 15.0);
            }
        }
    }

    /**
     * 策略槽缺失的速度参数回填默认值；仅在字段缺失或非正时写入，保留既有值。
     * 无 {@code defaults} 时使用新建的 {@link AppSettings} 并设定抬刀与安全移动速度。
     */
    private void backfillStrategySpeeds(List<StrategySlotConfig> slots, AppSettings defaults) {
        // Example: a stored cuttingSpeed of 0 is replaced by the default, while a stored 500 is
        // kept. Without defaults, cutting and lift-down speeds come from a fresh AppSettings.
        if (slots == null) return;
        AppSettings resolved = defaults;
        if (resolved == null) {
            resolved = new AppSettings();
            resolved.setLiftUpSpeed(900.0);
            resolved.setSafeMoveSpeed(1200.0);
        }
        for (StrategySlotConfig slot : slots) {
            if (slot == null) continue;
            ensureSpeed(slot, "cuttingSpeed", resolved.getCuttingSpeed());
            ensureSpeed(slot, "liftUpSpeed", resolved.getLiftUpSpeed());
            ensureSpeed(slot, "liftDownSpeed", resolved.getLiftDownSpeed());
            ensureSpeed(slot, "safeMoveSpeed", resolved.getSafeMoveSpeed());
        }
    }

    private void ensureSpeed(StrategySlotConfig slot, String key, double defaultValue) {
        if (slot == null || key == null) return;
        // Each speed must be stored as a Double or be absent, because any other type fails the
        // cast. A stored NaN is kept, since the comparison with 0.0 is false for it.
        Double value = slot.getParameters().get(key);
        if (value == null || value <= 0.0) {
            slot.getParameters().put(key, defaultValue);
        }
    }
}
