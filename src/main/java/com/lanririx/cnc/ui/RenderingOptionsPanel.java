/*
 * Mirrors the display flags held in a ViewportState as Swing controls and writes every user change
 * back to that state, then repaints the CncViewport so the change shows at once. The constructor
 * reads the current state into each control before attaching its listener, so building the panel
 * changes nothing. It lays the controls out in a two-column GridBagLayout and embeds a nested
 * toolpaths section with a transparency slider and the caller's per-path list inside a scroll
 * pane. The STL combo box folds two boolean flags, model shown and wireframe, into three exclusive
 * modes.
 */
package com.lanririx.cnc.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;

/**
 * Panel with viewport rendering toggles (STL display, toolpaths, stock bounds, axes) and the
 * embedded toolpaths section (transparency slider and the per-path list).
 * The per-path list panel and its empty label are supplied by the caller.
 */
@SuppressWarnings("serial")
public class RenderingOptionsPanel extends JPanel {
    /**
     * Each mode stands for one combination of the showModel and showWireframe flags.
     * getDisplayModeFromState reads a mode from that pair, and applyDisplayMode writes a mode back
     * to it.
     */
    private static enum StlDisplayMode {
        SOLID("Solid"),
        WIREFRAME("Wireframe"),
        HIDDEN("Hidden");

        private final String label;

        private StlDisplayMode(String label) {
            this.label = label;
        }

        /**
         * JComboBox renders its items with toString by default, so returning the label makes the
         * box show "Wireframe" rather than the constant name.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private final ViewportState viewportState;
    private final CncViewport viewportPanel;
    // Supplied by the caller; shown inside the embedded toolpaths section.
    private final JPanel toolpathListPanel;
    /**
     * This is a placeholder that is added to the list only when the list has no children at build
     * time.
     */
    private final JLabel toolpathEmptyLabel;
    private final JComboBox<StlDisplayMode> stlDisplayModeBox;
    private final JCheckBox toolpathsCheckBox;
    private final JCheckBox stockBoundsCheckBox;
    private final JCheckBox axesCheckBox;
    private final JLabel transparencyValueLabel = new JLabel();
    /**
     * The 0..100 range matches the percent scale that the viewport state stores.
     */
    private final JSlider transparencySlider = new JSlider(0, 100);

    public RenderingOptionsPanel(
        ViewportState viewportState,
        CncViewport viewportPanel,
        JPanel toolpathListPanel,
        JLabel toolpathEmptyLabel
    ) {
        this.viewportState = viewportState;
        this.viewportPanel = viewportPanel;
        this.toolpathListPanel = toolpathListPanel;
        this.toolpathEmptyLabel = toolpathEmptyLabel;

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Rendering Options"));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;

        stlDisplayModeBox = new JComboBox<>(StlDisplayMode.values());
        // The selection is set before the listener exists. The ActionEvent that setSelectedItem
        // fires therefore reaches no one, and building the panel does not call applyDisplayMode or
        // repaint.
        stlDisplayModeBox.setSelectedItem(getDisplayModeFromState());
        stlDisplayModeBox.addActionListener(e -> {
            StlDisplayMode selected = (StlDisplayMode) stlDisplayModeBox.getSelectedItem();
            // getSelectedItem may return null when nothing is selected, and that case is ignored
            // rather than cast into a mode switch.
            if (selected != null) {
                applyDisplayMode(selected);
            }
        });
        FormHelp.set(stlDisplayModeBox, "Display the target STL as solid, wireframe or hidden; does not change machining geometry.");

        toolpathsCheckBox = new JCheckBox("Toolpaths");
        // As with the combo box, the initial value is copied from state before the listener is
        // attached, so construction writes nothing back.
        toolpathsCheckBox.setSelected(viewportState.isShowToolpath());
        toolpathsCheckBox.addActionListener(e -> {
            viewportState.setShowToolpath(toolpathsCheckBox.isSelected());
            viewportPanel.repaint();
        });

        stockBoundsCheckBox = new JCheckBox("Stock Bounds");
        stockBoundsCheckBox.setSelected(viewportState.isShowStock());
        stockBoundsCheckBox.addActionListener(e -> {
            viewportState.setShowStock(stockBoundsCheckBox.isSelected());
            viewportPanel.repaint();
        });

        axesCheckBox = new JCheckBox("Axes");
        axesCheckBox.setSelected(viewportState.isShowAxes());
        axesCheckBox.addActionListener(e -> {
            viewportState.setShowAxes(axesCheckBox.isSelected());
            viewportPanel.repaint();
        });
        FormHelp.set(toolpathsCheckBox, "Show calculated toolpaths; individual paths can be toggled below.");
        FormHelp.set(stockBoundsCheckBox, "Show the cylindrical stock envelope and fixtures without changing dimensions.");
        FormHelp.set(axesCheckBox, "Show the machine coordinate axes in this viewport.");

        // Row 0 holds the label in column 0 and the combo box in column 1. Fill NONE keeps the box
        // at its preferred width.
        add(new JLabel("STL Display"), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        add(stlDisplayModeBox, c);

        c.gridx = 0;
        c.gridy++;
        // Every later row spans both columns with weightx 1, so the checkboxes and the toolpaths
        // section stretch across the panel.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        add(toolpathsCheckBox, c);

        c.gridy++;
        add(buildToolpathsPanel(), c);

        c.gridy++;
        add(stockBoundsCheckBox, c);

        c.gridy++;
        add(axesCheckBox, c);

        // Horizontal glue in column 2 spans all rows (REMAINDER) with weightx 1 and takes a share
        // of any extra width.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 2;
        filler.gridy = 0;
        filler.gridheight = GridBagConstraints.REMAINDER;
        filler.weightx = 1.0;
        filler.fill = GridBagConstraints.HORIZONTAL;
        add(Box.createHorizontalGlue(), filler);
    }

    /**
     * Width is unbounded but height is capped at the preferred height. A layout that honours
     * maximum size can therefore widen this panel but never stretch it vertically.
     */
    @Override
    public Dimension getMaximumSize() {
        Dimension preferred = getPreferredSize();
        return new Dimension(Integer.MAX_VALUE, preferred.height);
    }

    /**
     * The caller's list panel gets a left-aligned FlowLayout with an 8 px horizontal and 2 px
     * vertical gap, replacing whatever layout it had. The empty label is added only if the list
     * has no children, so building the panel while entries exist does not insert it. The scroll
     * pane never shows a horizontal bar.
     */
    private JPanel buildToolpathsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Toolpaths"));

        panel.add(buildToolpathSettingsPanel());

        toolpathListPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 2));
        toolpathEmptyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (toolpathListPanel.getComponentCount() == 0) {
            toolpathListPanel.add(toolpathEmptyLabel);
        }

        JScrollPane scroll = new JScrollPane(toolpathListPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scroll);
        return panel;
    }

    private JPanel buildToolpathSettingsPanel() {
        JPanel settings = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;

        // The stored percent is a double and is rounded to the slider's int, so 37.6 becomes 38.
        // The value is set before the listener is added, so this does not write back to the state.
        transparencySlider.setValue((int) Math.round(viewportState.getToolpathFarTransparencyPercent()));
        transparencySlider.addChangeListener(e -> {
            // Every change event, including those during a drag, stores the integer percent,
            // refreshes the text and repaints.
            viewportState.setToolpathFarTransparencyPercent(transparencySlider.getValue());
            updateTransparencyLabel();
            viewportPanel.repaint();
        });
        // No change event was delivered for the initial value, so the label text is filled here
        // explicitly.
        updateTransparencyLabel();
        FormHelp.set(transparencySlider, "Transparency of toolpath portions away from the model, from 0 (opaque) to 100 percent (transparent). Display only.");

        settings.add(new JLabel("Transparency"), c);
        c.gridx = 1;
        settings.add(transparencySlider, c);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;
        settings.add(transparencyValueLabel, c);

        // Glue in column 3 absorbs extra width, so the label, slider and value stay packed at the
        // left.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 3;
        filler.gridy = 0;
        filler.gridheight = GridBagConstraints.REMAINDER;
        filler.weightx = 1.0;
        filler.fill = GridBagConstraints.HORIZONTAL;
        settings.add(Box.createHorizontalGlue(), filler);
        return settings;
    }

    private void updateTransparencyLabel() {
        // For example, a slider value of 40 renders as "40%", where %% is the literal percent
        // sign.
        transparencyValueLabel.setText(String.format("%d%%", transparencySlider.getValue()));
    }

    /**
     * HIDDEN takes precedence: when the model is not shown, the wireframe flag is ignored.
     */
    private StlDisplayMode getDisplayModeFromState() {
        if (!viewportState.isShowModel()) {
            return StlDisplayMode.HIDDEN;
        }
        return viewportState.isShowWireframe()
            ? StlDisplayMode.WIREFRAME
            : StlDisplayMode.SOLID;
    }

    /**
     * Both flags are always written. HIDDEN also clears wireframe, so reading the state back with
     * getDisplayModeFromState yields the same mode.
     */
    private void applyDisplayMode(StlDisplayMode mode) {
        switch (mode) {
            case SOLID:
                viewportState.setShowModel(true);
                viewportState.setShowWireframe(false);
                break;
            case WIREFRAME:
                viewportState.setShowModel(true);
                viewportState.setShowWireframe(true);
                break;
            case HIDDEN:
                viewportState.setShowModel(false);
                viewportState.setShowWireframe(false);
                break;
        }
        viewportPanel.repaint();
    }

}
