/*
 * Swing frame that runs one chosen debug test through DebugPipeline and shows the resulting
 * toolpaths, STL model and voxel data in a CncViewport, next to a list of tool positions. Radio
 * buttons pick the test. runPlans, called by the constructor and by the Run Plans button, builds
 * the result and then updates the viewport and the list. Two sliders limit the visible part of the
 * timeline, and selecting a listed position highlights the segment that ends there. Window bounds
 * and the split divider persist in user preferences, saved on close and restored on construction.
 */
package com.lanririx.cnc.debug;

import com.lanririx.cnc.toolpaths.ToolPosition;
import com.lanririx.cnc.ui.ApplicationContext;
import com.lanririx.cnc.ui.CncViewport;
import com.lanririx.cnc.ui.ViewportState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class DebugWindow extends JFrame {
    /**
     * Keys in this class's package preferences node; restoreWindowState reads them and
     * saveWindowState writes them.
     */
    private static final String PREF_X = "debug.window.x";
    private static final String PREF_Y = "debug.window.y";
    private static final String PREF_W = "debug.window.w";
    private static final String PREF_H = "debug.window.h";
    private static final String PREF_DIVIDER = "debug.window.divider";

    private final Preferences prefs = Preferences.userNodeForPackage(DebugWindow.class);
    private final ViewportState viewportState;
    private final CncViewport viewportPanel;

    /**
     * All radio buttons join one ButtonGroup in buildControls, so exactly one test is chosen, and
     * Plan 1 starts selected. Picking a button does not run it; only Run Plans or construction
     * does.
     */
    private final JRadioButton plan1Button = new JRadioButton("Plan 1: pass plane (-10,0,5) to (+10,20,5)", true);
    private final JRadioButton plan2Button = new JRadioButton("Plan 2: same plane at 90°", false);
    private final JRadioButton emitterButton = new JRadioButton("Emitter: cube at (5,5,5)", false);
    private final JRadioButton emitterSafetyButton = new JRadioButton("Emitter: cube + safety filter", false);
    private final JRadioButton emitterSafetyAllowanceButton = new JRadioButton("Emitter: cube + safety (allowance 2mm)", false);
    private final JRadioButton emitterRecentStlButton = new JRadioButton("Emitter: recent STL + safety (allowance 2mm)", false);
    private final JRadioButton emitterRecentStlRest2AnglesButton = new JRadioButton("Emitter: recent STL + safety + rest (0/90, doc=1mm)", false);
    private final JRadioButton emitterSafetyRestButton = new JRadioButton("Emitter: cube + safety + rest", false);
    private final JRadioButton emitterSafetyRest2AnglesButton = new JRadioButton("Emitter: cube + safety + rest (0/90, doc=1mm)", false);
    private final JRadioButton voxelCutButton = new JRadioButton("Voxels: single tool cut", false);
    private final JCheckBox stockFrameToggle = new JCheckBox("Render toolpaths in stock frame", false);
    private final JCheckBox showVoxelsToggle = new JCheckBox("Show voxel points", false);

    private final DefaultListModel<String> positionModel = new DefaultListModel<>();
    private final JList<String> positionList = new JList<>(positionModel);
    /**
     * Percent sliders for the visible timeline range; updateTimelineRange turns them into
     * fractions and tolerates the start passing the end.
     */
    private final JSlider startSlider = new JSlider(0, 100, 0);
    private final JSlider endSlider = new JSlider(0, 100, 100);

    private final DebugPipeline pipeline = new DebugPipeline();
    /**
     * Positions of the last run, never null; updateHighlightForIndex maps list rows to segments
     * against this list.
     */
    private List<ToolPosition> currentPositions = List.of();
    private final JSplitPane splitPane;
    private final JPanel timelinePanel = new JPanel(new GridBagLayout());

    public DebugWindow() {
        this(ApplicationContext.load());
    }

    public DebugWindow(ApplicationContext context) {
        super("Toolpath Debugger");
        // Closing exits the JVM, but the windowClosing listener added below still runs first, so
        // window state gets saved.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(1100, 800));

        viewportState = new ViewportState();
        // The viewport starts showing only toolpaths and axes; updateStlVisibility turns the model
        // on, and the checkbox turns voxels on after a run.
        viewportState.setToolpathFarTransparencyPercent(0.0);
        viewportState.setShowToolpath(true);
        viewportState.setShowAxes(true);
        viewportState.setShowModel(false);
        viewportState.setShowStock(false);
        viewportState.setShowVoxels(false);
        viewportPanel = context.viewports().create(viewportState, "debug.viewport");
        viewportPanel.setShowTool(false);
        viewportPanel.setTimelineMode(true);
        // The listeners and the first updateTimelineRange call come after viewportPanel is
        // assigned, because updateTimelineRange writes to it; that first call pushes the initial 0
        // to 100 percent range.
        startSlider.addChangeListener(e -> updateTimelineRange());
        endSlider.addChangeListener(e -> updateTimelineRange());
        updateTimelineRange();

        JPanel controls = buildControls();
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, controls, viewportPanel.component());
        splitPane.setResizeWeight(0.25);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(splitPane, BorderLayout.CENTER);
        buildTimelinePanel();
        getContentPane().add(timelinePanel, BorderLayout.SOUTH);

        // pack runs first so restoreWindowState can replace the packed size with a saved one;
        // restoring also needs splitPane for the divider.
        pack();
        restoreWindowState();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                saveWindowState();
            }
        });

        // Runs the default Plan 1 at once so the window opens with toolpaths shown.
        runPlans();
    }

    /**
     * Lays out a single row in which the labels keep their natural width while both sliders take
     * weightx 1 and fill horizontally, sharing extra width evenly.
     */
    private void buildTimelinePanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(6, 10, 6, 10);
        gbc.anchor = GridBagConstraints.WEST;
        timelinePanel.add(new JLabel("Visible start (%)"), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        timelinePanel.add(startSlider, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        // gbc is reused, so fill must be reset or the second label would stretch too.
        gbc.fill = GridBagConstraints.NONE;
        timelinePanel.add(new JLabel("Visible end (%)"), gbc);

        gbc.gridx = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        timelinePanel.add(endSlider, gbc);
    }

    /**
     * One column with each control on its own row via row++. Only the position list gets vertical
     * weight and BOTH fill, so it takes the height left below the fixed rows.
     */
    private JPanel buildControls() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setPreferredSize(new Dimension(360, 800));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(8, 10, 8, 10);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        gbc.gridy = row++;
        panel.add(new JLabel("Debug Plans"), gbc);

        ButtonGroup group = new ButtonGroup();
        group.add(plan1Button);
        group.add(plan2Button);
        group.add(emitterButton);
        group.add(emitterSafetyButton);
        group.add(emitterSafetyAllowanceButton);
        group.add(emitterRecentStlButton);
        group.add(emitterRecentStlRest2AnglesButton);
        group.add(emitterSafetyRestButton);
        group.add(emitterSafetyRest2AnglesButton);
        group.add(voxelCutButton);
        gbc.gridy = row++;
        panel.add(plan1Button, gbc);
        gbc.gridy = row++;
        panel.add(plan2Button, gbc);
        gbc.gridy = row++;
        panel.add(emitterButton, gbc);
        gbc.gridy = row++;
        panel.add(emitterSafetyButton, gbc);
        gbc.gridy = row++;
        panel.add(emitterSafetyAllowanceButton, gbc);
        gbc.gridy = row++;
        panel.add(emitterRecentStlButton, gbc);
        gbc.gridy = row++;
        panel.add(emitterRecentStlRest2AnglesButton, gbc);
        gbc.gridy = row++;
        panel.add(emitterSafetyRestButton, gbc);
        gbc.gridy = row++;
        panel.add(emitterSafetyRest2AnglesButton, gbc);
        gbc.gridy = row++;
        panel.add(voxelCutButton, gbc);

        JButton runButton = new JButton("Run Plans");
        runButton.addActionListener(e -> runPlans());
        gbc.gridy = row++;
        panel.add(runButton, gbc);

        // Model visibility depends on this checkbox, so it is recomputed here as well as after
        // each run.
        stockFrameToggle.addActionListener(e -> {
            viewportState.setToolpathRenderInStockFrame(stockFrameToggle.isSelected());
            updateStlVisibility();
            viewportPanel.repaint();
        });
        gbc.gridy = row++;
        panel.add(stockFrameToggle, gbc);

        showVoxelsToggle.addActionListener(e -> {
            viewportState.setShowVoxels(showVoxelsToggle.isSelected());
            viewportPanel.repaint();
        });
        gbc.gridy = row++;
        panel.add(showVoxelsToggle, gbc);

        positionList.addListSelectionListener(this::handleSelection);
        positionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(positionList);
        scroll.setPreferredSize(new Dimension(320, 260));
        gbc.gridy = row++;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(scroll, gbc);

        return panel;
    }

    /**
     * The pipeline runs on the calling thread, which is the event thread when the button is
     * clicked; only the viewport and list updates are deferred with invokeLater.
     */
    private void runPlans() {
        DebugPipeline.DebugTest test = resolveTestSelection();
        DebugPipeline.DebugRunResult result = pipeline.buildToolpaths(test);
        SwingUtilities.invokeLater(() -> {
            viewportPanel.setStlTransformSettings(result.stlTransformSettings);
            viewportPanel.setToolpathsNoFit(result.toolpaths);
            viewportPanel.setStlModelNoFit(result.stlModel);
            viewportPanel.setVoxelRenderDataNoFit(result.voxelData);
            // Voxels show only if this run produced voxel data and the checkbox is ticked, so a
            // run without voxels hides them even with the box checked.
            viewportState.setShowVoxels(result.voxelData != null && showVoxelsToggle.isSelected());
            updateStlVisibility();
            viewportPanel.repaint();
            // Done last because it rebuilds the list and its selection for the new positions.
            updatePositions(result.positions);
        });
    }

    /**
     * Swaps the values when start exceeds end, then maps percent to fraction: start 70 and end 30
     * give a start of 0.3 and a progress of 0.7.
     */
    private void updateTimelineRange() {
        int start = startSlider.getValue();
        int end = endSlider.getValue();
        if (start > end) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        viewportPanel.setTimelineStart(start / 100.0);
        viewportPanel.setTimelineProgress(end / 100.0);
        viewportPanel.repaint();
    }

    /**
     * The group allows one selection, so the check order matters only for the fallback, which
     * returns PLAN1 when Plan 1 is selected.
     */
    private DebugPipeline.DebugTest resolveTestSelection() {
        if (emitterSafetyButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_CUBE_SAFETY;
        }
        if (emitterSafetyAllowanceButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_CUBE_SAFETY_ALLOWANCE_2;
        }
        if (emitterSafetyRestButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_CUBE_SAFETY_REST;
        }
        if (emitterSafetyRest2AnglesButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_CUBE_SAFETY_REST_2ANGLES;
        }
        if (emitterRecentStlButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_RECENT_STL_SAFETY_ALLOWANCE_2;
        }
        if (emitterRecentStlRest2AnglesButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_RECENT_STL_SAFETY_REST_2ANGLES;
        }
        if (voxelCutButton.isSelected()) {
            return DebugPipeline.DebugTest.VOXEL_TOOL_CUT;
        }
        if (emitterButton.isSelected()) {
            return DebugPipeline.DebugTest.EMITTER_CUBE;
        }
        if (plan2Button.isSelected()) {
            return DebugPipeline.DebugTest.PLAN2;
        }
        return DebugPipeline.DebugTest.PLAN1;
    }

    /**
     * The model shows only when the stock-frame checkbox is ticked, the viewport state reports
     * stock-frame rendering, and one of the seven emitter buttons is selected; Plan 1, Plan 2 and
     * the voxel cut never show it. It reads the currently selected button, not the test last run.
     */
    private void updateStlVisibility() {
        boolean emitterSelected = emitterButton.isSelected()
            || emitterSafetyButton.isSelected()
            || emitterSafetyAllowanceButton.isSelected();
        emitterSelected = emitterSelected || emitterRecentStlButton.isSelected();
        emitterSelected = emitterSelected || emitterRecentStlRest2AnglesButton.isSelected();
        emitterSelected = emitterSelected || emitterSafetyRestButton.isSelected();
        emitterSelected = emitterSelected || emitterSafetyRest2AnglesButton.isSelected();
        boolean showModel = stockFrameToggle.isSelected()
            && viewportPanel.getViewportState().isToolpathRenderInStockFrame()
            && emitterSelected;
        viewportState.setShowModel(showModel);
    }

    private void updatePositions(List<ToolPosition> positions) {
        currentPositions = positions == null ? List.of() : positions;
        positionModel.clear();
        if (currentPositions.isEmpty()) {
            // The placeholder row is selectable, but selecting it keeps the highlight cleared
            // because currentPositions is empty.
            positionModel.addElement("No tool positions.");
            viewportPanel.setHighlightedSegment(0, -1);
            return;
        }
        for (ToolPosition p : currentPositions) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
            positionModel.addElement(String.format(Locale.ROOT,
                "(x=%.3f,y=%.3f,z=%.3f,angle=%.3f,isCutting=%b)",
                p.x, p.y, p.z, p.axisRot, p.isCutting
            ));
        }
        // Selecting row 0 always clears the highlight, since position 0 has no segment ending at
        // it.
        positionList.setSelectedIndex(0);
        updateHighlightForIndex(0);
    }

    private void handleSelection(ListSelectionEvent event) {
        // Skips intermediate events so the highlight changes once per settled selection.
        if (event.getValueIsAdjusting()) {
            return;
        }
        int index = positionList.getSelectedIndex();
        updateHighlightForIndex(index);
    }

    /**
     * Selecting position k highlights segment k-1, capped at size-2, the last segment. With five
     * positions, row 0 gives -1 and clears the highlight, row 2 gives segment 1, and row 4 gives
     * segment 3. Fewer than two positions, or no selection, always clears it.
     */
    private void updateHighlightForIndex(int index) {
        if (currentPositions == null || currentPositions.size() < 2 || index < 0) {
            viewportPanel.setHighlightedSegment(0, -1);
            return;
        }
        int maxSegment = currentPositions.size() - 2;
        int segmentIndex = Math.min(index - 1, maxSegment);
        if (segmentIndex < 0) {
            viewportPanel.setHighlightedSegment(0, -1);
            return;
        }
        viewportPanel.setHighlightedSegment(0, segmentIndex);
    }

    /**
     * Missing keys fall back to sentinels. Size applies only when both dimensions are positive,
     * otherwise the packed size stays. Location uses Integer.MIN_VALUE because saved coordinates
     * can be negative on multi-screen setups; without one the window is centred. The divider
     * defaults to 360, the controls' preferred width.
     */
    private void restoreWindowState() {
        int w = prefs.getInt(PREF_W, -1);
        int h = prefs.getInt(PREF_H, -1);
        int x = prefs.getInt(PREF_X, Integer.MIN_VALUE);
        int y = prefs.getInt(PREF_Y, Integer.MIN_VALUE);
        int divider = prefs.getInt(PREF_DIVIDER, 360);
        if (w > 0 && h > 0) {
            setSize(new Dimension(w, h));
        }
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
            setLocation(x, y);
        } else {
            setLocationRelativeTo(null);
        }
        splitPane.setDividerLocation(divider);
    }

    /**
     * Stores the current bounds and divider position for the next restoreWindowState.
     */
    private void saveWindowState() {
        prefs.putInt(PREF_X, getX());
        prefs.putInt(PREF_Y, getY());
        prefs.putInt(PREF_W, getWidth());
        prefs.putInt(PREF_H, getHeight());
        prefs.putInt(PREF_DIVIDER, splitPane.getDividerLocation());
    }
}
