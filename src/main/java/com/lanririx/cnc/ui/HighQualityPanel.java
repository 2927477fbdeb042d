/*
 * Shows the last completed simulation as a smoothed, shaded surface in the Rendering workspace.
 * setSource hands the render data to a SwingWorker that runs HighQualitySurfaceBuilder off the
 * event dispatch thread; a newer source cancels the older worker, and done() only publishes the
 * worker that is still current. The finished parts go to a JoglViewportPanel together with the
 * material chosen in controls, the settings panel MainWindow docks beside the view. In a Java2D
 * session no viewport is created: the panel shows an OpenGL-required notice, paints the result
 * warning itself, and ignores sources.
 */
package com.lanririx.cnc.ui;

import static com.lanririx.cnc.ui.agent.CncUiMetadata.tag;

import com.lanririx.cnc.ui.rendering.HighQualityMaterial;
import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Rendering workspace: the high-quality view of the finished stock and its settings panel.
 * EDT-only.
 */
final class HighQualityPanel extends JPanel {
    /** Settings dock content: the material choice and the preparation status. */
    final JPanel controls = tag(new JPanel(new GridBagLayout()), "high-quality.settings", "form");
    private final JComboBox<HighQualityMaterial> materialBox = tag(
            new JComboBox<>(HighQualityMaterial.values()),
            "high-quality.material", "field", "selectValue", "focus");
    private final JLabel status = tag(new JLabel(), "high-quality.status", "statusMessage");
    /** Null in a Java2D session, where only the notice is shown. */
    private final JoglViewportPanel viewport;
    private final JLabel notice;
    private String warning = "";
    /** Render data currently shown or being prepared; null when there is no result. */
    private VoxelRenderData source;
    /** Parts of source once prepared; null while preparing, without a source or after a failure. */
    private List<RenderGeometry> parts;
    private SwingWorker<HighQualitySurfaceBuilder.Result, String> worker;
    private boolean closed;

    HighQualityPanel(ApplicationContext context) {
        super(new BorderLayout());
        tag(this, "high-quality.view", "section");
        if (context.rendering().effective() == RenderingEngine.JOGL) {
            viewport = (JoglViewportPanel) context.viewports().create(
                    new ViewportState(), "high-quality.viewport");
            // An empty surface list replaces the scene items, so the view stays blank until a
            // result has been prepared.
            viewport.setHighQualitySurfaces(List.of(), material());
            add(viewport, BorderLayout.CENTER);
            notice = null;
            status.setText("Run Simulate; the last completed result appears here.");
        } else {
            viewport = null;
            notice = tag(new JLabel("""
                    <html><center>High-quality rendering requires OpenGL.<br>\
                    Choose OpenGL in Preferences, then restart the application.</center></html>""",
                    SwingConstants.CENTER) {
                @Override protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // The same framed banner the Java2D simulation viewport paints.
                    ResultWarning.paint((Graphics2D) g, warning, getWidth(), getHeight());
                }
            }, "high-quality.opengl-required", "emptyState");
            add(notice, BorderLayout.CENTER);
            materialBox.setEnabled(false);
            status.setText("OpenGL is not active in this session.");
        }
        materialBox.addActionListener(e -> {
            if (viewport != null && parts != null) viewport.setHighQualitySurfaces(parts, material());
        });
        buildControls();
    }

    /**
     * Follows SimulationWorkspace's forms: a bold section title, then a fixed-width label beside
     * a stretching field, then the full-width status, with glue taking the spare height.
     */
    private void buildControls() {
        controls.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0; c.gridwidth = 2; c.weightx = 1;
        c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 12, 0);
        JLabel title = new JLabel("Finished stock");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        controls.add(title, c);
        c.gridy++; c.gridwidth = 1; c.weightx = 0; c.insets = new Insets(0, 0, 10, 12);
        JLabel label = new JLabel("Material");
        label.setLabelFor(materialBox);
        label.setPreferredSize(new Dimension(120, 28));
        controls.add(label, c);
        c.gridx = 1; c.weightx = 1; c.insets = new Insets(0, 0, 10, 0);
        materialBox.setPreferredSize(new Dimension(100, 28));
        controls.add(materialBox, c);
        c.gridx = 0; c.gridy++; c.gridwidth = 2;
        controls.add(status, c);
        c.gridy++; c.weighty = 1; c.fill = GridBagConstraints.BOTH;
        controls.add(Box.createGlue(), c);
    }

    /**
     * Takes the last completed simulation result, or null to clear it, and prepares its surface in
     * the background; a newer call cancels preparation still running for an older one.
     */
    void setSource(VoxelRenderData data) {
        if (closed || viewport == null || data == source) return;
        cancelWork();
        source = data;
        parts = null;
        if (data == null) {
            viewport.setVoxelRenderData(null);
            viewport.setHighQualitySurfaces(List.of(), material());
            setStatus("Run Simulate; the last completed result appears here.", null);
            return;
        }
        setStatus("Preparing the surface…", null);
        worker = new SwingWorker<>() {
            @Override protected HighQualitySurfaceBuilder.Result doInBackground() {
                return new HighQualitySurfaceBuilder().build(data, this::isCancelled, this::publish);
            }
            @Override protected void process(List<String> messages) {
                if (worker == this) setStatus(messages.get(messages.size() - 1), null);
            }
            @Override protected void done() {
                // A superseded or cancelled worker leaves the panel to the current one.
                if (worker != this || isCancelled()) return;
                worker = null;
                HighQualitySurfaceBuilder.Result result;
                try {
                    result = get();
                } catch (CancellationException | InterruptedException ignored) {
                    return;
                } catch (Exception error) {
                    Throwable cause = error.getCause() == null ? error : error.getCause();
                    viewport.setHighQualitySurfaces(List.of(), material());
                    setStatus("Cannot prepare the surface", cause.getMessage());
                    return;
                }
                parts = result.geometries();
                // The voxel data only frames the camera; the prepared parts replace its items.
                viewport.setVoxelRenderData(data);
                viewport.setHighQualitySurfaces(parts, material());
                setStatus("Surface: " + UiNumbers.integer(result.vertexCount() / 3) + " triangles in "
                        + UiNumbers.integer(parts.size()) + (parts.size() == 1 ? " part" : " parts"),
                        null);
            }
        };
        worker.execute();
    }

    /** Shows the same warning banner as the simulation viewport; "" for none. */
    void setResultWarning(String message) {
        warning = message == null ? "" : message;
        if (viewport != null) viewport.setResultWarning(warning);
        else {
            notice.putClientProperty("ui.resultWarning", warning);
            notice.repaint();
        }
    }

    void focusControls() {
        materialBox.requestFocusInWindow();
    }

    /** Stops pending preparation and frees the OpenGL viewport; later sources are ignored. */
    void close() {
        closed = true;
        cancelWork();
        source = null;
        parts = null;
        if (viewport != null) viewport.close();
    }

    private void cancelWork() {
        if (worker != null) worker.cancel(true);
        worker = null;
    }

    private HighQualityMaterial material() {
        return (HighQualityMaterial) materialBox.getSelectedItem();
    }

    private void setStatus(String text, String detail) {
        status.setText(text);
        status.setToolTipText(detail);
    }
}
