/*
 * Carries one toolpath's label, tool positions, bit geometry and optional allowance in the form
 * the backend consumes. fromToolpath converts each source position through
 * SnapmakerMotionModel.commandPosition before storing it. The constructor and the positions getter
 * both deep-copy, so the stored list cannot be changed from outside. SimulationBackendRequest uses
 * hasMotion for its allowance scan and segmentCount for segment totals.
 */
package com.lanririx.cnc.ui.simulation;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.SnapmakerMotionModel;
import com.lanririx.cnc.ui.ToolpathData;
import com.lanririx.cnc.voxels.BitGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Transport-neutral toolpath slice for backend-owned removal simulation. */
public final class SimulationToolpathSpec {
    private final String label;
    private final List<ToolPosition> positions;
    private final BitGeometry geometry;
    /**
     * Null means no allowance was given; adaptiveForStrategies rejects a moving spec that has
     * none.
     */
    private final Double allowanceMm;

    public SimulationToolpathSpec(String label, List<ToolPosition> positions, BitGeometry geometry) {
        this(label, positions, geometry, null);
    }

    public SimulationToolpathSpec(String label, List<ToolPosition> positions,
                                  BitGeometry geometry, Double allowanceMm) {
        // When present, the allowance must be finite and at least 0.0, so zero is allowed.
        if (allowanceMm != null && (!Double.isFinite(allowanceMm) || allowanceMm < 0.0)) {
            throw new IllegalArgumentException("Simulation allowance must be finite and nonnegative");
        }
        // A null label becomes empty and null positions become an empty list, but geometry is
        // required.
        this.label = label == null ? "" : label;
        this.positions = copyPositions(positions == null ? List.of() : positions);
        this.geometry = Objects.requireNonNull(geometry, "geometry");
        this.allowanceMm = allowanceMm;
    }

    public static SimulationToolpathSpec fromToolpath(ToolpathData toolpath, BitGeometry geometry,
                                                      boolean useB) {
        return fromToolpath(toolpath, geometry, useB, null);
    }

    public static SimulationToolpathSpec fromToolpath(ToolpathData toolpath, BitGeometry geometry,
                                                      boolean useB,
                                                      Double allowanceMm) {
        Objects.requireNonNull(toolpath, "toolpath");
        List<ToolPosition> commands = new ArrayList<>();
        for (ToolPosition source : toolpath.getPositions()) {
            ToolPosition position = SnapmakerMotionModel.commandPosition(source);
            // Every command position is flagged as cutting whatever the source was. When useB is
            // false, the rotary value is forced to 0.0.
            position.isCutting = true;
            if (!useB) position.axisRot = 0.0;
            commands.add(position);
        }
        return new SimulationToolpathSpec(toolpath.getLabel(), commands, geometry, allowanceMm);
    }

    public String label() { return label; }
    /**
     * Returns a new deep copy on every call, so internal loops read the field directly.
     */
    public List<ToolPosition> positions() { return copyPositions(positions); }
    public BitGeometry geometry() { return geometry; }
    public Double allowanceMm() { return allowanceMm; }

    public boolean hasMotion() {
        for (int i = 1; i < positions.size(); i++) {
            ToolPosition a = positions.get(i - 1);
            ToolPosition b = positions.get(i);
            // Uses exact double comparison, so any change in x, y, z or axisRot counts. Two
            // identical positions give no motion but still one segment.
            if (a.x != b.x || a.y != b.y || a.z != b.z || a.axisRot != b.axisRot) return true;
        }
        return false;
    }

    /**
     * Three positions give 2 segments; zero or one position gives 0.
     */
    public int segmentCount() { return Math.max(0, positions.size() - 1); }

    private static List<ToolPosition> copyPositions(List<ToolPosition> source) {
        List<ToolPosition> copy = new ArrayList<>(source.size());
        for (ToolPosition position : source) {
            // A null entry throws NullPointerException. Each position is duplicated and the result
            // is unmodifiable.
            copy.add(new ToolPosition(Objects.requireNonNull(position, "position")));
        }
        return Collections.unmodifiableList(copy);
    }
}
