/*
 * Builds the 3D guide for a section band: two translucent faces at the band's limits joined into
 * an outlined slab, plus highlights of model triangles whose span along the band axis reaches into
 * the band. A Source scans the model once for its bounding box and can then make a preview for any
 * band through at. All geometry and highlight items are built in the constructor, and append only
 * adds them to a frame's item list.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

final class SectionPreview {
    final SectionBand band;
    private final Source source;
    private final RenderGeometry planes;
    private final RenderGeometry outlines;

    static final class Source {
        private final RenderGeometry model;
        /**
         * The bounds start at infinities so the first vertex sets them. With no vertices they stay
         * infinite, which is why the constructor skips the planes for an empty model.
         */
        final double[] minimum = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        final double[] maximum = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

        Source(RenderGeometry model) {
            this.model = model;
            for (int v = 0; v < model.vertexCount(); v++) {
                for (int a = 0; a < 3; a++) {
                    minimum[a] = Math.min(minimum[a], model.coordinate(v, a));
                    maximum[a] = Math.max(maximum[a], model.coordinate(v, a));
                }
            }
        }

        SectionPreview at(SectionBand band) {
            return new SectionPreview(this, band);
        }
    }

    private final List<SceneFrame.Item> highlighted = new ArrayList<>();

    private SectionPreview(Source source, SectionBand band) {
        this.source = source;
        this.band = band;
        RenderGeometry.Builder faces = RenderGeometry.builder(RenderGeometry.Topology.TRIANGLES);
        RenderGeometry.Builder edges = RenderGeometry.builder(RenderGeometry.Topology.LINES);
        if (source.model.vertexCount() > 0) {
            int axis = band.axis().ordinal();
            // u and v are the two in-plane axes; for example, axis 2 gives u = 0 and v = 1.
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            // Pads the planes past the model by 8% of the larger in-plane extent, with a floor of
            // 1. Extents of 50 and 20 give max(1, 4) = 4.
            double margin = Math.max(1.0, Math.max(source.maximum[u] - source.minimum[u], source.maximum[v] - source.minimum[v]) * 0.08);
            double[][] previous = null;
            for (double limit : new double[] {band.min(), band.max()}) {
                double[][] corners = new double[4][3];
                for (int i = 0; i < 4; i++) {
                    corners[i][axis] = limit;
                    // Corners go around the rectangle: 0 at (min u, min v), 1 at (max u, min v), 2
                    // at (max u, max v) and 3 at (min u, max v). So triangles 0-1-2 and 0-2-3
                    // cover it, and stepping i to i + 1 traces its border.
                    corners[i][u] = i == 0 || i == 3 ? source.minimum[u] - margin : source.maximum[u] + margin;
                    corners[i][v] = i < 2 ? source.minimum[v] - margin : source.maximum[v] + margin;
                }
                double[] normal = new double[3];
                normal[axis] = 1.0;
                faces.triangle(corners[0], corners[1], corners[2], normal).triangle(corners[0], corners[2], corners[3], normal);
                for (int i = 0; i < 4; i++) {
                    edges.line(corners[i], corners[(i + 1) % 4]);
                    // On the second limit this joins each corner to its match on the first plane,
                    // drawing the slab's side edges.
                    if (previous != null) {
                        edges.line(previous[i], corners[i]);
                    }
                }
                previous = corners;
            }
        }
        planes = faces.build();
        outlines = edges.build();
        ArrayList<SceneFrame.Item> facetEdges = new ArrayList<>();
        int axis = band.axis().ordinal();
        int start = -1;
        // Walks consecutive vertex triples and merges adjacent triangles that overlap the band
        // into runs, so each run becomes one ranged item rather than one item per triangle.
        for (int i = 0; i < source.model.vertexCount(); i += 3) {
            double a = source.model.coordinate(i, axis);
            double b = source.model.coordinate(i + 1, axis);
            double c = source.model.coordinate(i + 2, axis);
            // The overlap test is inclusive, so a triangle that only touches a limit still counts.
            boolean intersects = Math.min(a, Math.min(b, c)) <= band.max()
                    && Math.max(a, Math.max(b, c)) >= band.min();
            if (intersects && start < 0) {
                start = i;
            }
            if (start >= 0 && (!intersects || i + 3 == source.model.vertexCount())) {
                // A run closed by a non-intersecting triangle ends before that triangle, while a
                // run still open at the last triangle includes it. If triangles at vertices 3 and
                // 6 intersect and 9 does not, then start = 3, end = 9 and the count is 6.
                int end = intersects ? i + 3 : i;
                highlighted.add(new SceneFrame.Item("section-preview-facets-" + start,
                        source.model, new Color(255, 170, 35, 155), false, false, false, 1.0F,
                        start, end - start, SceneFrame.Pose.IDENTITY, null, true, false));
                facetEdges.add(new SceneFrame.Item("section-preview-facet-edges-" + start,
                        source.model, new Color(255, 210, 85), false, true, false, 1.6F,
                        start, end - start, SceneFrame.Pose.IDENTITY, null, true, false));
                start = -1;
            }
        }
        // Edge items are placed after all the fill items.
        highlighted.addAll(facetEdges);
    }

    void append(ViewportState state, List<SceneFrame.Item> items) {
        // The model and its highlights depend on the model toggle, but the band guides are always
        // added.
        if (state.isShowModel()) {
            items.add(new SceneFrame.Item("section-preview-stl", source.model,
                    new Color(210, 217, 226), true, state.isShowWireframe(), false, 1.0F));
        }
        items.add(guide("section-preview-planes", planes, new Color(255, 190, 65, 35), 1.0F));
        items.add(guide("section-preview-limits", outlines, new Color(255, 195, 80), 2.0F));
        if (state.isShowModel()) {
            items.addAll(highlighted);
        }
    }

    /**
     * Covers the geometry's whole vertex range, starting at 0.
     */
    private static SceneFrame.Item guide(String id, RenderGeometry geometry, Color color, float width) {
        return new SceneFrame.Item(id, geometry, color, false, false, false, width, 0,
                geometry.vertexCount(), SceneFrame.Pose.IDENTITY, null, true, false);
    }
}
