/*
 * Runs the section band strip of an extra Analysis view. The strip picks the band (axis, centre,
 * thickness) and an optional proximity limit. Every change publishes a SectionPreview of the new
 * band into the viewport scene at once and, after a short pause, builds the SectionViewData on a
 * SwingWorker; SceneFrameBuilder draws the data once it is set and the preview until then. A newer
 * change or clear cancels the running build, and done publishes only the current worker's result.
 * The title naming the band is reported whenever the band or the published section changes.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/** Section band controls that feed ViewportScene.sectionPreview and sectionData. */
final class SectionAnalysis {
    final JComponent panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final CncViewport viewport;
    private final Consumer<String> titleListener;
    private final JComboBox<SectionBand.Axis> axis = new JComboBox<>(SectionBand.Axis.values());
    private final JSpinner center = new JSpinner(new SpinnerNumberModel(
            Double.valueOf(0.0), null, null, Double.valueOf(1.0)));
    private final JSpinner thickness = new JSpinner(new SpinnerNumberModel(2.0, 0.01, 10000.0, 0.5));
    private final JCheckBox proximity = new JCheckBox("Only near model within");
    private final JSpinner distance = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 0.1));
    private final JLabel status = new JLabel("Run Process to build a section.");
    /**
     * Single shot; restarted on every change, so the build starts 200 ms after the last one while
     * the preview already follows each step.
     */
    private final Timer rebuild = new Timer(200, event -> build());
    private RenderGeometry mesh;
    private List<ToolpathData> sources = List.of();
    private List<BitGeometry> tools = List.of();
    /**
     * Made once per mesh; it scans the model bounds that every preview pads its planes by, and
     * recenter centres the band within the same bounds.
     */
    private SectionPreview.Source source;
    /** Last built section, handed to the next build so an unchanged band reuses its clipping. */
    private SectionViewData built;
    private SwingWorker<SectionViewData, Integer> worker;
    /** Set while code moves the centre spinner, so its listener does not update twice. */
    private boolean updating;

    SectionAnalysis(String prefix, CncViewport viewport, Consumer<String> titleListener) {
        this.viewport = viewport;
        this.titleListener = titleListener;
        // This scene belongs to a section view, so it never falls back to the whole analysis.
        viewport.getScene().sectionMode = true;
        rebuild.setRepeats(false);
        axis.setSelectedItem(SectionBand.Axis.Y);
        CncUiMetadata.tag(panel, prefix + ".section-band", "form");
        CncUiMetadata.tag(axis, prefix + ".section-axis", "field", "selectValue", "focus");
        CncUiMetadata.tag(center, prefix + ".section-center-control", "field", "focus");
        CncUiMetadata.tag(editor(center), prefix + ".section-center", "field", "setValue", "focus");
        CncUiMetadata.tag(thickness, prefix + ".section-thickness-control", "field", "focus");
        CncUiMetadata.tag(editor(thickness), prefix + ".section-thickness", "field", "setValue", "focus");
        CncUiMetadata.tag(proximity, prefix + ".section-proximity", "field", "click", "focus");
        CncUiMetadata.tag(distance, prefix + ".section-proximity-distance-control", "field", "focus");
        CncUiMetadata.tag(editor(distance), prefix + ".section-proximity-distance", "field", "setValue", "focus");
        CncUiMetadata.tag(status, prefix + ".section-status", "statusMessage");
        axis.setToolTipText("Workpiece axis the band is perpendicular to; Y is the rotary axis.");
        center.setToolTipText("Middle of the band along the axis, in mm in the workpiece frame.");
        thickness.setToolTipText("Width of the band along the axis, in mm. Only the model, caps and motion inside it are shown.");
        proximity.setToolTipText("Keep only motion whose tool comes within the distance of the model inside the band.");
        distance.setToolTipText("Tool-to-model distance for the proximity filter, in mm.");
        distance.setEnabled(false);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(8, 8, 0, 8),
                BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Section band · mm")));
        add("Axis", axis);
        add("Center", center);
        add("Thickness", thickness);
        panel.add(proximity);
        panel.add(distance);
        panel.add(status);
        // A new axis starts the band at the middle of the model along that axis.
        axis.addActionListener(event -> { recenter(); update(); });
        center.addChangeListener(event -> { if (!updating) update(); });
        thickness.addChangeListener(event -> update());
        proximity.addActionListener(event -> {
            distance.setEnabled(proximity.isSelected());
            if (proximity.isSelected() && mesh != null) SectionTarget.warmUp(mesh);
            update();
        });
        distance.addChangeListener(event -> { if (proximity.isSelected()) update(); });
    }

    private void add(String text, JComponent field) {
        JLabel label = new JLabel(text);
        label.setLabelFor(field);
        panel.add(label);
        panel.add(field);
    }

    private static JComponent editor(JSpinner spinner) {
        return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
    }

    /**
     * Takes a new mesh in display space, toolpath snapshots and their tools by index (entries may
     * be null). The band is centred on the mesh when there was none before; otherwise it stays.
     */
    void inputs(RenderGeometry meshGeometry, List<ToolpathData> toolpathSnapshots,
            List<BitGeometry> bits) {
        boolean first = mesh == null;
        mesh = meshGeometry;
        sources = List.copyOf(toolpathSnapshots);
        tools = bits;
        built = null;
        source = new SectionPreview.Source(meshGeometry);
        if (proximity.isSelected()) SectionTarget.warmUp(meshGeometry);
        if (first) recenter();
        update();
    }

    /** Cancels any build and takes the section out of the scene until new inputs arrive. */
    void clear() {
        stop();
        mesh = null;
        source = null;
        built = null;
        sources = List.of();
        tools = List.of();
        ViewportScene scene = viewport.getScene();
        scene.sectionData = null;
        scene.sectionPreview = null;
        status.setText("Run Process to build a section.");
        viewport.repaint();
        titleListener.accept(title());
    }

    /** Moves keyboard focus to the band centre field. */
    void focusCenter() {
        editor(center).requestFocusInWindow();
    }

    /** Names the band, for example "Section Y 39.00–41.00 mm". */
    String title() {
        SectionBand band = band();
        return "Section " + band.axis() + " " + UiNumbers.decimals(2).format(band.min()) + "–"
                + UiNumbers.decimals(2).format(band.max()) + " mm";
    }

    /** Stops building and leaves the scene without section content. */
    void close() {
        stop();
        rebuild.stop();
        ViewportScene scene = viewport.getScene();
        scene.sectionData = null;
        scene.sectionPreview = null;
        scene.sectionMode = false;
    }

    private SectionBand band() {
        return new SectionBand((SectionBand.Axis) axis.getSelectedItem(),
                ((Number) center.getValue()).doubleValue(),
                ((Number) thickness.getValue()).doubleValue());
    }

    /** Centres the band on the mesh along the chosen axis; without a mesh nothing changes. */
    private void recenter() {
        int a = ((SectionBand.Axis) axis.getSelectedItem()).ordinal();
        if (mesh == null || !(source.maximum[a] >= source.minimum[a])) return;
        updating = true;
        try {
            center.setValue((source.minimum[a] + source.maximum[a]) / 2.0);
        } finally {
            updating = false;
        }
    }

    /**
     * Shows the preview of the current band at once and schedules the build. The old section is
     * removed, since SceneFrameBuilder would otherwise draw it instead of the preview.
     */
    private void update() {
        if (mesh == null) {
            titleListener.accept(title());
            return;
        }
        stop();
        ViewportScene scene = viewport.getScene();
        scene.sectionData = null;
        scene.sectionPreview = source.at(band());
        status.setText("Section pending…");
        rebuild.restart();
        viewport.repaint();
        titleListener.accept(title());
    }

    /** Builds the section of the current band off the EDT and publishes it when still current. */
    private void build() {
        if (mesh == null) return;
        stop();
        RenderGeometry complete = mesh;
        List<ToolpathData> paths = sources;
        List<BitGeometry> bits = tools;
        SectionBand band = band();
        Double threshold = proximity.isSelected() ? ((Number) distance.getValue()).doubleValue() : null;
        SectionViewData previous = built;
        status.setText("Building section… 0 %");
        worker = new SwingWorker<>() {
            @Override
            protected SectionViewData doInBackground() {
                return SectionViewData.build(complete, paths, bits, band, threshold, previous,
                        percent -> publish(percent));
            }

            @Override
            protected void process(List<Integer> chunks) {
                if (worker == this) {
                    status.setText("Building section… " + chunks.get(chunks.size() - 1) + " %");
                }
            }

            @Override
            protected void done() {
                // stop clears worker before cancelling, so superseded builds end here.
                if (worker != this) return;
                worker = null;
                try {
                    built = get();
                    viewport.getScene().sectionData = built;
                    status.setText(summary(built));
                    viewport.repaint();
                    titleListener.accept(title());
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException error) {
                    Logger.getLogger(SectionAnalysis.class.getName()).log(Level.WARNING,
                            "Cannot build section view", error.getCause());
                    status.setText("Section failed; see the log.");
                }
            }
        };
        worker.execute();
    }

    /** For example "Section ready · 3 toolpaths · 1 without a usable tool". */
    private static String summary(SectionViewData data) {
        String text = "Section ready · " + UiNumbers.integer(data.paths.size())
                + (data.paths.size() == 1 ? " toolpath" : " toolpaths");
        return data.missingTools == 0 ? text
                : text + " · " + UiNumbers.integer(data.missingTools) + " without a usable tool";
    }

    private void stop() {
        SwingWorker<SectionViewData, Integer> pending = worker;
        worker = null;
        if (pending != null) pending.cancel(true);
    }
}
