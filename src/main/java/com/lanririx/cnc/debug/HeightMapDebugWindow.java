/*
 * Shows the PNG files in the heightmap debug directory in a list and draws the selected one scaled
 * to fit the left pane. As the mouse moves it reports the image pixel under the cursor and, when a
 * matching sidecar was read, the world X/Y/Z there. refreshImageList fills the list model and
 * picks an index. The selection listener then calls loadImageSelection, which sets the current*
 * fields. Mouse moves go through ImagePanel.toImagePixel and toolViewToWorld. Window bounds and
 * the split divider are stored in user Preferences on close and restored after pack.
 */
package com.lanririx.cnc.debug;

import com.lanririx.cnc.toolpaths.HeightMapDebugFileCodec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

public class HeightMapDebugWindow extends JFrame {
    /**
     * Read by restoreWindowState and written by saveWindowState, so renaming a key drops the value
     * already stored under it.
     */
    private static final String PREF_X = "debug.image.window.x";
    private static final String PREF_Y = "debug.image.window.y";
    private static final String PREF_W = "debug.image.window.w";
    private static final String PREF_H = "debug.image.window.h";
    private static final String PREF_DIVIDER = "debug.image.window.divider";

    private final Preferences prefs = Preferences.userNodeForPackage(HeightMapDebugWindow.class);

    private final ImagePanel imagePanel = new ImagePanel();
    private final DefaultListModel<Path> imageModel = new DefaultListModel<>();
    private final JList<Path> imageList = new JList<>(imageModel);
    private final JLabel statusLabel = new JLabel("No image selected.");
    private final JSplitPane splitPane;

    /**
     * currentImagePath and currentImage are set and cleared together, while currentDebugData may
     * be null beside them, which means no usable sidecar for the shown image.
     */
    private Path currentImagePath;
    private BufferedImage currentImage;
    private HeightMapDebugFileCodec.DebugData currentDebugData;

    public HeightMapDebugWindow() {
        super("Heightmap Debug Inspector");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(1200, 850));

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, imagePanel, buildRightPanel());
        splitPane.setResizeWeight(0.8);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(splitPane, BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        // Listeners are installed before refreshImageList so the selection it makes fires the
        // listener and loads the first image; restoreWindowState runs after pack so a stored size
        // replaces the packed preferred size.
        installListeners();
        pack();
        restoreWindowState();
        refreshImageList();
    }

    private JPanel buildRightPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(320, 800));

        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(e -> refreshImageList());
        panel.add(refreshButton, BorderLayout.NORTH);

        imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Shows only the file name; getFileName returns null for a root path, so the full path
        // string is used then.
        imageList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                Object display = value;
                if (value instanceof Path path) {
                    Path fileName = path.getFileName();
                    display = (fileName == null) ? path.toString() : fileName.toString();
                }
                return super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
            }
        });
        panel.add(new JScrollPane(imageList), BorderLayout.CENTER);
        return panel;
    }

    private void installListeners() {
        imageList.addListSelectionListener(e -> {
            // Intermediate events fired while the selection changes are skipped. Clearing the
            // model in refreshImageList also fires an event with no selected value, which
            // loadImageSelection ignores.
            if (!e.getValueIsAdjusting()) {
                Path selected = imageList.getSelectedValue();
                loadImageSelection(selected);
            }
        });

        imagePanel.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateMouseStatus(e.getX(), e.getY());
            }
        });

        imagePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                updateBaseStatus();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                saveWindowState();
            }
        });
    }

    private void refreshImageList() {
        // Captured before the model is cleared, since clearing it also clears the selection.
        Path previouslySelected = imageList.getSelectedValue();

        List<Path> paths = new ArrayList<>();
        try {
            Path debugDir = HeightMapDebugFileCodec.getDebugDirectoryPath();
            try (Stream<Path> stream = Files.list(debugDir)) {
                // Keeps regular files whose name ends in .png in any case, sorted by lower-cased
                // name so the order does not depend on letter case or on the order Files.list
                // returns.
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(paths::add);
            }
        } catch (IOException ex) {
            // On a listing failure the old list and the shown image stay as they were.
            statusLabel.setText("Failed to read debug directory: " + ex.getMessage());
            return;
        }

        imageModel.clear();
        for (Path path : paths) {
            imageModel.addElement(path);
        }

        // An empty directory clears all current state and the panel, so mouse moves then report no
        // image.
        if (imageModel.isEmpty()) {
            currentImagePath = null;
            currentImage = null;
            currentDebugData = null;
            imagePanel.setImage(null);
            statusLabel.setText("No debug images found.");
            return;
        }

        // The previous file is reselected if it is still listed, otherwise the first. For example,
        // with b.png selected and a, b, c listed, index 1 is chosen; if b.png was deleted, index 0
        // is chosen. Because clear emptied the selection, this always fires a change and reloads
        // the file from disk.
        int selectedIndex = 0;
        if (previouslySelected != null) {
            for (int i = 0; i < imageModel.getSize(); i++) {
                if (previouslySelected.equals(imageModel.getElementAt(i))) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        imageList.setSelectedIndex(selectedIndex);
    }

    private void loadImageSelection(Path imagePath) {
        if (imagePath == null) {
            return;
        }
        try {
            // ImageIO.read returns null when no installed reader accepts the file; the early
            // return then leaves the previous image and fields in place.
            BufferedImage loaded = ImageIO.read(imagePath.toFile());
            if (loaded == null) {
                statusLabel.setText("Failed to read image: " + imagePath.getFileName());
                return;
            }
            // The image is shown before the sidecar is read, so a missing or bad sidecar still
            // leaves the picture visible.
            currentImagePath = imagePath;
            currentImage = loaded;
            imagePanel.setImage(loaded);

                    try {
                        currentDebugData = HeightMapDebugFileCodec.read(imagePath);
                        // zAt is indexed by image pixel, so the sidecar must have exactly the
                        // image's size. On a mismatch it is discarded, and the warning stays until
                        // the mouse moves over the image, which then reports the sidecar as
                        // missing.
                        if (currentDebugData.width() != loaded.getWidth()
                                || currentDebugData.height() != loaded.getHeight()) {
                            currentDebugData = null;
                            statusLabel.setText("Loaded image but sidecar dimensions do not match: "
                                    + imagePath.getFileName());
                            return;
                        }
                    } catch (IOException ex) {
                        // A failed sidecar read is treated as having no sidecar; updateBaseStatus
                        // then says so.
                        currentDebugData = null;
                    }

            updateBaseStatus();
        } catch (IOException ex) {
            statusLabel.setText("Failed to load image: " + ex.getMessage());
        }
    }

    private void updateBaseStatus() {
        if (currentImagePath == null || currentImage == null) {
            statusLabel.setText("No image selected.");
            return;
        }
        if (currentDebugData == null) {
            statusLabel.setText("Loaded " + currentImagePath.getFileName() + " (sidecar missing).");
            return;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
        statusLabel.setText("Loaded " + currentImagePath.getFileName()
                + " | angle=" + String.format(Locale.ROOT, "%.2f", currentDebugData.angleDeg()) + " deg");
    }

    private void updateMouseStatus(int panelX, int panelY) {
        if (currentImagePath == null || currentImage == null) {
            statusLabel.setText("No image selected.");
            return;
        }
        // Null means the cursor is outside the drawn image, in a letterbox bar, so the summary is
        // shown instead.
        int[] pixel = imagePanel.toImagePixel(panelX, panelY);
        if (pixel == null) {
            updateBaseStatus();
            return;
        }

        int ix = pixel[0];
        int iy = pixel[1];
        if (currentDebugData == null) {
            statusLabel.setText(currentImagePath.getFileName()
                    + " | px(" + ix + "," + iy + ") | sidecar missing");
            return;
        }

        // Uses the centre of the pixel cell: min + (index + 0.5) * resolution. For example minX
        // 10, resolution 0.5 and ix 4 give 10 + 4.5 * 0.5 = 12.25. Columns run along X from minX
        // and rows along Y from minY.
        double v = currentDebugData.minX() + (ix + 0.5) * currentDebugData.resolution();
        double u = currentDebugData.minY() + (iy + 0.5) * currentDebugData.resolution();
        double h = currentDebugData.zAt(ix, iy);
        // A NaN height marks a cell without data, so no world position is computed for it.
        if (Double.isNaN(h)) {
            statusLabel.setText(currentImagePath.getFileName()
                    + " | px(" + ix + "," + iy + ") | world X=NaN Y=NaN Z=NaN (no data)");
            return;
        }
        double[] world = toolViewToWorld(v, u, h, currentDebugData.angleDeg());
        statusLabel.setText(String.format(Locale.ROOT,
                "%s | px(%d,%d) | world X=%.2f Y=%.2f Z=%.2f",
                currentImagePath.getFileName(), ix, iy, world[0], world[1], world[2]));
    }

    /**
     * y is passed through as world Y. (v, h) is first rotated by angleDeg into stock X/Z, then
     * multiplied by the transpose of that same rotation matrix to give world X/Z.
     */
    private static double[] toolViewToWorld(double v, double y, double h, double angleDeg) {
        double rad = Math.toRadians(angleDeg);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double stockX = v * cos - h * sin;
        double stockZ = v * sin + h * cos;
        double worldX = stockX * cos + stockZ * sin;
        double worldZ = -stockX * sin + stockZ * cos;
        return new double[] {worldX, y, worldZ};
    }

    private void restoreWindowState() {
        // -1 and Integer.MIN_VALUE mark values never stored. Size is applied only when both are
        // positive, and location only when both were stored; otherwise the window is centred on
        // screen.
        int w = prefs.getInt(PREF_W, -1);
        int h = prefs.getInt(PREF_H, -1);
        int x = prefs.getInt(PREF_X, Integer.MIN_VALUE);
        int y = prefs.getInt(PREF_Y, Integer.MIN_VALUE);
        // The default divider position is 860 pixels from the left edge.
        int divider = prefs.getInt(PREF_DIVIDER, 860);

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

    private void saveWindowState() {
        // Stores the frame's current bounds and divider position under the keys read back at
        // startup.
        prefs.putInt(PREF_X, getX());
        prefs.putInt(PREF_Y, getY());
        prefs.putInt(PREF_W, getWidth());
        prefs.putInt(PREF_H, getHeight());
        prefs.putInt(PREF_DIVIDER, splitPane.getDividerLocation());
    }

    /**
     * Draws its image scaled to fit with the aspect ratio kept and centred, and maps panel points
     * back to pixels. paintComponent and toImagePixel compute scale and offsets the same way, so a
     * change to one must be made in both.
     */
    private static final class ImagePanel extends JPanel {
        private BufferedImage image;

        private ImagePanel() {
            setPreferredSize(new Dimension(900, 800));
            setBackground(new Color(30, 30, 30));
        }

        private void setImage(BufferedImage image) {
            this.image = image;
            repaint();
        }

        /**
         * For example a 900x800 panel and a 300x200 image give scale min(3, 4) = 3, a 900x600
         * drawing and offsets (0, 100). Panel point (450, 400) then maps to pixel (floor(450 / 3),
         * floor(300 / 3)) = (150, 100).
         */
        private int[] toImagePixel(int panelX, int panelY) {
            if (image == null) {
                return null;
            }
            // Clamped to 1 so a panel not yet laid out still yields a positive scale.
            int panelW = Math.max(1, getWidth());
            int panelH = Math.max(1, getHeight());
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            if (imgW <= 0 || imgH <= 0) {
                return null;
            }

            double scale = Math.min((double) panelW / imgW, (double) panelH / imgH);
            if (scale <= 0.0) {
                return null;
            }
            int drawW = Math.max(1, (int) Math.round(imgW * scale));
            int drawH = Math.max(1, (int) Math.round(imgH * scale));
            int offsetX = (panelW - drawW) / 2;
            int offsetY = (panelH - drawH) / 2;

            // Points in the bars around the drawing lie outside the image and yield null.
            if (panelX < offsetX || panelY < offsetY || panelX >= offsetX + drawW || panelY >= offsetY + drawH) {
                return null;
            }

            int ix = (int) Math.floor((panelX - offsetX) / scale);
            int iy = (int) Math.floor((panelY - offsetY) / scale);
            // Rounding of drawW and drawH can make the last panel column or row divide out to imgW
            // or imgH, so indices are clamped into range.
            ix = Math.max(0, Math.min(imgW - 1, ix));
            iy = Math.max(0, Math.min(imgH - 1, iy));
            return new int[] {ix, iy};
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (image == null) {
                return;
            }

            // Same geometry as toImagePixel, so the picture drawn matches the pixel reported under
            // the cursor.
            int panelW = Math.max(1, getWidth());
            int panelH = Math.max(1, getHeight());
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            if (imgW <= 0 || imgH <= 0) {
                return;
            }

            double scale = Math.min((double) panelW / imgW, (double) panelH / imgH);
            int drawW = Math.max(1, (int) Math.round(imgW * scale));
            int drawH = Math.max(1, (int) Math.round(imgH * scale));
            int offsetX = (panelW - drawW) / 2;
            int offsetY = (panelH - drawH) / 2;

            // The image is drawn scaled into the centred rectangle with no image observer.
            g.drawImage(image, offsetX, offsetY, drawW, drawH, null);
        }
    }
}
