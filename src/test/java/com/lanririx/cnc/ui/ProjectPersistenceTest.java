/*
 * File > Save and File > Open without the window: the state goes through
 * ProjectPersistenceService and ProjectFileCodec as MainWindow saves and opens it, and comes back
 * with the same stock, placement, fixtures and strategies.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds a MainWindowState with non-default stock, STL placement, fixtures and three strategy
 * slots, saves it through ProjectPersistenceService into a fresh temporary folder, then opens it
 * into a new state and compares the two. A second test feeds hand-written project lines to
 * ProjectFileCodec.decode and applies them, to check how slots are ordered and how a legacy
 * strategy type is migrated. Both tests share one service instance.
 */
class ProjectPersistenceTest {
    @TempDir Path dir;
    private final ProjectPersistenceService service = new ProjectPersistenceService();

    @Test
    void savedProjectOpensWithTheSameModelStockFixturesAndStrategies() throws Exception {
        MainWindowState state = new MainWindowState();
        // The model itself is null here; only the name and path are set, so the saved project has
        // an STL path to write.
        state.setStlModel(null, "part.stl", dir.resolve("part.stl").toString());
        state.setStockMaterial("Hardwood");
        state.setStockDefinition(new StockDefinition(16, 85, 0.5));
        state.getStlTransformSettings().setFlipY(true);
        state.getStlTransformSettings().setTranslateY(7);
        FixtureSettings fixtures = new FixtureSettings();
        fixtures.setEnabled(true);
        fixtures.setChuckReserveMm(15);
        fixtures.getHead().setEnabled(true);
        fixtures.getHead().setLengthMm(18);
        fixtures.getHead().getConnection().setTouchModel(true);
        fixtures.getTail().setEnabled(true);
        fixtures.getTail().getConnection().setPenetrationMm(2);
        state.setFixtureSettings(fixtures);
        AppSettings settings = new AppSettings();
        // The loop removes the default slots so the saved list is exactly the three added below,
        // and it iterates a copy because it removes from the state's own list.
        for (StrategySlotConfig slot : List.copyOf(state.getStrategySlots())) state.removeStrategySlot(slot);
        state.addStrategySlot(StrategyType.LONGITUDINAL_ROUGHING).setBitLabel("Flat End Mill 3.175 mm");
        state.addStrategySlot(StrategyType.INDEXED_ROUGHING).setEnabled(false);
        StrategySlotConfig finishing = state.addStrategySlot(StrategyType.INDEXED_FINISHING);
        // Defaults go on every slot first, so the bit label and index step set on the finishing
        // slot afterwards are what gets saved.
        state.getStrategySlots().forEach(slot -> slot.applyMachiningDefaults(settings));
        finishing.setBitLabel("Ball Nose Mill 3.175 mm");
        finishing.setIndexStepDeg(90);

        Path file = dir.resolve("part.cncproj");
        service.saveProject(file, service.buildProjectData(state));
        // The written file starts with a header comment line.
        assertTrue(Files.readAllLines(file).contains("# CNC4thAxis project file"));
        ProjectFileCodec.ProjectData data = service.openProject(file);
        MainWindowState opened = new MainWindowState();
        service.applyProjectData(opened, data, settings);
        // Applying the data does not load a mesh, so name and path are set again from the saved
        // path to make both states build comparable data.
        opened.setStlModel(null, "part.stl", data.getStlPath());

        // The opened state remembers the file it was read from.
        assertEquals(file, opened.getProjectFile());
        // Comparing the written text of both states covers every saved field at once; the asserts
        // below check single values by name.
        assertEquals(service.projectContents(service.buildProjectData(state)),
                service.projectContents(service.buildProjectData(opened)));
        assertEquals(List.of(StrategyType.LONGITUDINAL_ROUGHING, StrategyType.INDEXED_ROUGHING,
                StrategyType.INDEXED_FINISHING), opened.getStrategySlots().stream()
                .map(StrategySlotConfig::getStrategyType).toList());
        assertFalse(opened.getStrategySlots().get(1).isEnabled());
        assertEquals(90, opened.getStrategySlots().get(2).getIndexStepDeg());
        assertEquals(15, opened.getFixtureSettings().getChuckReserveMm());
        assertTrue(opened.getFixtureSettings().getHead().getConnection().isTouchModel());
        assertEquals(2, opened.getFixtureSettings().getTail().getConnection().getPenetrationMm());
        assertEquals(7, opened.getStlTransformSettings().getTranslateY());
    }

    @Test
    void openingOrdersSlotsAndMigratesLegacyTypesByBitAndAllowance() {
        AppSettings settings = new AppSettings();
        // Both library bits share a diameter and differ in tool type.
        settings.setBits(List.of(
                new BitSetting("Flat", SimulationSettings.ToolType.FLAT_END, 3.175, 0, 17),
                new BitSetting("Ball", SimulationSettings.ToolType.BALL_NOSE, 3.175, 0, 17)));
        // Slot 2 comes before slot 1 and an unknown key is mixed in, so ordering comes from the
        // slot numbers and stray keys must be skipped.
        ProjectFileCodec.ProjectData data = new ProjectFileCodec().decode(List.of(
                "slot2.strategyType=ROTARY_INDEXED", "slot2.bitLabel=Ball",
                "slot2.param.approachAllowanceMm=0", "unknownKey=1",
                "slot1.strategyType=ROTARY_INDEXED", "slot1.bitLabel=Ball",
                "slot1.param.approachAllowanceMm=0.5", "slot1.param.cuttingSpeed=0"));
        MainWindowState state = new MainWindowState();
        service.applyProjectData(state, data, settings);

        List<StrategySlotConfig> slots = state.getStrategySlots();
        // Slot 1, with allowance 0.5, becomes INDEXED_ROUGHING, and slot 2, with allowance 0,
        // becomes INDEXED_FINISHING, listed by slot number.
        assertEquals(List.of(StrategyType.INDEXED_ROUGHING, StrategyType.INDEXED_FINISHING),
                slots.stream().map(StrategySlotConfig::getStrategyType).toList());
        // The migrated finishing slot gets a 15° index step, which the lines never gave.
        assertEquals(15, slots.get(1).getIndexStepDeg());
        // A saved cuttingSpeed of 0 is replaced by the settings' cutting speed.
        assertEquals(settings.getCuttingSpeed(), slots.get(0).getParameters().get("cuttingSpeed"));
    }
}
