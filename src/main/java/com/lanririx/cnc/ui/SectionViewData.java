/*
 * Holds the model, cut caps and toolpath lines clipped to one section band, and draws the visible
 * parts of them into a scene frame. build clips the mesh and caps, then filters each toolpath's
 * motion against the band using the bit at the same index. It turns the resulting fragments into
 * line geometry plus Span lists that tie each drawn line to a fractional segment time, the segment
 * index plus the position along that segment. Later, append maps the scene's timeline window onto
 * each path's local time. It then uses binary searches over those spans to draw whole runs as
 * vertex ranges and to interpolate the lines clipped at the window edges.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.RenderGeometry;
import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;
import com.lanririx.cnc.voxels.BitGeometry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/** Immutable clipped STL and G-code shown only while a section view exists. */
final class SectionViewData {
    /** Maps visible toolpath vertices to their source G-code segment ranges. */
    record Span(double from, double to, int first) {
    }

    /**
     * Line geometry with its spans in build order; the search helpers below assume that both span
     * bounds rise with index and that each span's first vertex starts one two-vertex line.
     */
    record Lines(RenderGeometry geometry, List<Span> spans) {
    }

    /**
     * One toolpath's section result: lines from full fragments, lines from influence-only
     * fragments, and crossing arrow heads; all three are empty when the bit is missing or
     * unusable.
     */
    record Path(
            ToolpathData source,
            BitGeometry bit,
            Lines inner,
            Lines influence,
            Lines arrows) {
    }

    final SectionBand band;
    final RenderGeometry model;
    final RenderGeometry caps;
    final List<Path> paths;
    /**
     * Counts sources that got empty lines because their bit was absent or had a non-positive flute
     * length or diameter.
     */
    final int missingTools;
    /**
     * Kept so that a later build can tell, by identity, whether the model, caps and target can be
     * reused.
     */
    private final RenderGeometry complete;
    /**
     * Null whenever build was given no proximity threshold.
     */
    private final SectionTarget target;

    private SectionViewData(
            SectionBand band,
            RenderGeometry complete,
            RenderGeometry model,
            RenderGeometry caps,
            SectionTarget target,
            List<Path> paths,
            int missingTools
    ) {
        this.band = band;
        this.model = model;
        this.caps = caps;
        // Copied so that later changes to the list the builder filled cannot alter the paths
        // shown.
        this.paths = List.copyOf(paths);
        this.missingTools = missingTools;
        this.complete = complete;
        this.target = target;
    }

    static SectionViewData build(RenderGeometry complete, List<ToolpathData> sources, List<BitGeometry> tools, SectionBand band, Double threshold) {
        // Builds without reuse and without progress reporting.
        return build(complete, sources, tools, band, threshold, null);
    }

    static SectionViewData build(RenderGeometry complete, List<ToolpathData> sources, List<BitGeometry> tools, SectionBand band, Double threshold, SectionViewData previous) {
        return build(complete, sources, tools, band, threshold, previous, ignored -> {});
    }

    static SectionViewData build(
            RenderGeometry complete, List<ToolpathData> sources, List<BitGeometry> tools, SectionBand band, Double threshold, SectionViewData previous, IntConsumer progress) {
        // Reuse needs the very same mesh instance and an equal band; otherwise the clipped model
        // and caps are rebuilt from scratch.
        boolean reusable = previous != null && previous.complete == complete && previous.band.equals(band);
        RenderGeometry model = reusable ? previous.model : band.clip(complete);
        RenderGeometry caps = reusable ? previous.caps : SectionCaps.build(complete, band);
        // No target is made without a proximity threshold; a previous target is reused only if reuse holds
        // and the previous build actually made one.
        SectionTarget target = threshold == null ? null
                : reusable && previous.target != null ? previous.target : new SectionTarget(complete, model, band);
        List<Path> paths = new ArrayList<>();
        int missing = 0;
        // Progress is measured in segments across all sources, so each source's share of the
        // percentage matches its length.
        long totalSegments = sources.stream().mapToLong(ToolpathData::getSegmentCount).sum();
        long processed = 0L;
        // A one-slot array lets the lambda remember the last percent; starting at -1 makes the
        // first value, even 0, get reported, while repeats are dropped.
        int[] lastProgress = {-1};
        for (int index = 0; index < sources.size(); index++) {
            SectionTarget.checkCancelled();
            ToolpathData source = sources.get(index);
            // Tools are matched to sources by position; a source past the end of tools gets no
            // bit.
            BitGeometry bit = index < tools.size() ? tools.get(index) : null;
            if (bit == null || bit.getFluteLengthMm() <= 0.0 || bit.getDiameterMm() <= 0.0) {
                // Skipped segments still count as processed so that later percentages stay on the
                // overall scale.
                processed += source.getSegmentCount();
                missing++;
                // An empty Path keeps paths aligned by index with sources, which containsSegment,
                // visibility checks and palette colours depend on.
                paths.add(new Path(source, bit, lines(List.of(), false), lines(List.of(), true), lines(List.of(), false)));
                continue;
            }
            // Effectively final copy for the lambda. Example: 200 of 400 segments done and count
            // 100 gives 100*300/400 = 75. Math.max avoids division by zero when every source is
            // empty.
            long completed = processed;
            List<SectionMotionFilter.Fragment> filtered = SectionMotionFilter.filter(
                    source, bit, band, target, threshold, count -> {
                        int value = (int) (100L * (completed + count) / Math.max(1L, totalSegments));
                        if (value != lastProgress[0]) {
                            lastProgress[0] = value;
                            progress.accept(value);
                        }
                    });
            processed += source.getSegmentCount();
            // The same fragments feed all three line sets: lines picks full or influence-only
            // ones, and arrows uses only the full ones.
            paths.add(new Path(source, bit, lines(filtered, false), lines(filtered, true), arrows(filtered, band)));
        }
        return new SectionViewData(band, complete, model, caps, target, paths, missing);
    }

    /** Builds arrow heads at the ends of fragments that cross the band boundary. */
    private static Lines arrows(List<SectionMotionFilter.Fragment> fragments, SectionBand band) {
        RenderGeometry.Builder builder = RenderGeometry.builder(RenderGeometry.Topology.LINES);
        List<Span> spans = new ArrayList<>();
        int axis = band.axis().ordinal();
        for (SectionMotionFilter.Fragment fragment : fragments) {
            // Influence-only fragments never get arrow heads.
            if (fragment.influenceOnly()) continue;
            double[] start = fragment.start();
            double[] end = fragment.end();
            double length = ToolpathUtilities.distance(start, end);
            // Drops zero-length fragments and those that do not move along the band axis; this
            // also keeps the division by length below away from zero.
            if (length < 1e-8 || Math.abs(end[axis] - start[axis]) < 1e-8) continue;
            for (int tip = 0; tip < 2; tip++) {
                double[] point = tip == 0 ? start : end;
                double boundary = Math.min(Math.abs(point[axis] - band.min()), Math.abs(point[axis] - band.max()));
                // Only a tip lying within 1e-8 of the band's min or max plane gets a head.
                if (boundary > 1e-8) continue;
                double[] direction = {(end[0] - start[0]) / length, (end[1] - start[1]) / length, (end[2] - start[2]) / length};
                // side is direction crossed with the x axis, or with the y axis when direction is
                // mostly along x; the 0.8 switch keeps its length at least 0.6 before it is
                // normalised. Example: direction (0,0,1) gives side (0,1,0).
                int reference = Math.abs(direction[0]) < 0.8 ? 0 : 1;
                double[] side = reference == 0
                        ? new double[]{0, direction[2], -direction[1]}
                        : new double[]{-direction[2], 0, direction[0]};
                double magnitude = Math.sqrt(side[0] * side[0] + side[1] * side[1] + side[2] * side[2]);
                // A tip's time is its segment index plus the fragment's start or end fraction,
                // e.g. segment 7 ending at 0.25 gives 7.25.
                double time = fragment.segment() + (tip == 0 ? fragment.from() : fragment.to());
                for (int sign : new int[]{-1, 1}) {
                    double[] wing = new double[3];
                    for (int i = 0; i < 3; i++) {
                        // Each wing starts 0.3 back along the direction and 0.12 to one side, so
                        // the two lines form a V pointing the way of travel.
                        wing[i] = point[i] - direction[i] * 0.3 + sign * side[i] / magnitude * 0.12;
                    }
                    // The ±1e-7 span makes the head show only when the drawn window covers that
                    // tip's time.
                    spans.add(new Span(time - 1e-7, time + 1e-7, builder.vertexCount()));
                    builder.line(wing, point);
                }
            }
        }
        return new Lines(builder.build(), List.copyOf(spans));
    }

    private static Lines lines(List<SectionMotionFilter.Fragment> fragments, boolean influence) {
        RenderGeometry.Builder builder = RenderGeometry.builder(RenderGeometry.Topology.LINES);
        List<Span> spans = new ArrayList<>();
        // Consecutive fragments of one segment share one builder.segment call; it is flushed when
        // the segment changes and once more after the loop.
        int currentSegment = -1;
        int firstVertex = 0;
        for (SectionMotionFilter.Fragment fragment : fragments) {
            // Keeps fragments of the requested kind with positive extent; the negated test also
            // drops NaN bounds, and it keeps span widths, used as divisors in partial, non-zero.
            if (fragment.influenceOnly() != influence || !(fragment.to() > fragment.from())) continue;
            if (fragment.segment() != currentSegment) {
                if (currentSegment >= 0) {
                    builder.segment(firstVertex, currentSegment, "SECTION");
                }
                currentSegment = fragment.segment();
                firstVertex = builder.vertexCount();
            }
            // Records the fragment's time range and the first vertex of the line about to be
            // added.
            spans.add(new Span(
                    fragment.segment() + fragment.from(),
                    fragment.segment() + fragment.to(),
                    builder.vertexCount()));
            builder.line(fragment.start(), fragment.end());
        }
        if (currentSegment >= 0) {
            builder.segment(firstVertex, currentSegment, "SECTION");
        }
        return new Lines(builder.build(), List.copyOf(spans));
    }

    /** Returns whether a section segment intersects a full or influence fragment. */
    boolean containsSegment(int segment) {
        // segment is global over all paths in order and is shifted into the owning path's range.
        // Example: with paths of 100 and 50 segments, 120 becomes local 20 of the second path. An
        // index out of range returns false.
        int first = 0;
        for (Path path : paths) {
            int local = segment - first;
            if (local >= 0 && local < path.source.getSegmentCount()) {
                return overlaps(path.inner, local, local + 1) || overlaps(path.influence, local, local + 1);
            }
            first += path.source.getSegmentCount();
        }
        return false;
    }

    /**
     * Since spans are ordered, any overlap must start with the first span ending after from, so
     * testing its start is enough.
     */
    private static boolean overlaps(Lines lines, double from, double to) {
        int index = lower(lines.spans, from);
        return index < lines.spans.size() && lines.spans.get(index).from < to;
    }

    void append(ViewportScene scene, ViewportState state, List<SceneFrame.Item> items) {
        if (state.isShowModel()) {
            items.add(new SceneFrame.Item("section-stl", model, new Color(210, 217, 226), true, state.isShowWireframe(), false, 1.0f));
            items.add(new SceneFrame.Item("section-caps", caps, new Color(158, 177, 194), true, false, false, 1.0f));
        }
        // Summed as a double so that multiplying by the timeline fractions below keeps fractional
        // segment times.
        double totalSegments = paths.stream().mapToInt(path -> path.source.getSegmentCount()).sum();
        int offset = 0;
        for (int index = 0; index < paths.size(); index++) {
            Path path = paths.get(index);
            int segments = path.source.getSegmentCount();
            // Timeline fractions cover all paths together, and subtracting this path's offset
            // gives its local window. Example: with 300 segments in all, a 100-segment path at
            // offset 100, start 0.1 and progress 0.5 gives from 0 and to 50. A path lying wholly
            // past the progress point gets to <= from and draws only base items.
            double from = scene.getTimelineMode() ? Math.max(0.0, totalSegments * scene.getTimelineStart() - offset) : 0.0;
            double to = scene.getTimelineMode()
                    ? Math.min(segments, totalSegments * scene.getTimelineProgress() - offset)
                    : segments;
            if (state.isShowToolpath() && scene.isToolpathVisible(index)) {
                // A centered timeline replaces the normal window with bands placed around its
                // current segment.
                if (scene.centeredTimeline != null) {
                    appendCentered(items, index, path, offset, scene.centeredTimeline);
                } else {
                    // Motion colouring applies only in analysis mode when toolpaths are not
                    // coloured by strategy.
                    if (!scene.colorToolpathsByStrategy && scene.analysisMode) {
                        appendMotion(items, "section-path-" + index, path.inner, path.source, from, to);
                    } else {
                        append(items, "section-path-" + index, path.inner, from, to, ToolpathRenderer.paletteColor(index), 1.5f);
                    }
                    append(items, "section-influence-" + index, path.influence, from, to, new Color(175, 186, 201, 90), 1.0f);
                    append(items, "section-crossing-" + index, path.arrows, from, to, new Color(255, 195, 80), 1.5f);
                }
            }
            offset += segments;
        }
    }

    private static void appendCentered(List<SceneFrame.Item> items, int index, Path path, int offset, CenteredTimeline timeline) {
        // current is made local to this path; each band's offsets are applied around it and
        // clipped to the path's segment count.
        int current = timeline.current() - offset;
        for (CenteredTimeline.Band band : timeline.bands()) {
            int from = Math.max(0, current + band.from());
            int to = Math.min(path.source.getSegmentCount(), current + band.to());
            if (to <= from) continue;
            // The band's start index in the id keeps each band's items distinct.
            String prefix = index + "-" + from;
            Color color = band.color();
            // Influence lines reuse the band colour with its alpha capped at 90.
            Color influence = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(color.getAlpha(), 90));
            append(items, "section-path-" + prefix, path.inner, from, to, color, 1.5f);
            append(items, "section-influence-" + prefix, path.influence, from, to, influence, 1.0f);
            append(items, "section-crossing-" + prefix, path.arrows, from, to, color, 1.5f);
        }
    }

    private static void appendMotion(List<SceneFrame.Item> items, String id, Lines lines, ToolpathData source, double from, double to) {
        // Walks the spans in the window in runs whose source segment, taken as the floor of the
        // span start, either is or is not a CUT; each run is drawn once, blue for cuts and green
        // otherwise.
        int index = lower(lines.spans, from);
        while (index < lines.spans.size() && lines.spans.get(index).from < to) {
            boolean cut = source.getSegmentKind((int) Math.floor(lines.spans.get(index).from)) == ToolpathData.SegmentKind.CUT;
            int end = index + 1;
            while (end < lines.spans.size() && lines.spans.get(end).from < to
                    && (source.getSegmentKind((int) Math.floor(lines.spans.get(end).from)) == ToolpathData.SegmentKind.CUT) == cut) {
                end++;
            }
            // Run bounds are clamped to the window so that append can still clip the first and
            // last spans.
            append(items, id + "-motion-" + index, lines, Math.max(from, lines.spans.get(index).from), Math.min(to, lines.spans.get(end - 1).to), cut ? new Color(70, 140, 255) : new Color(60, 180, 90), 1.5f);
            index = end;
        }
    }

    /**
     * Binary search for the first span whose end lies after time, or size if there is none; spans
     * ending exactly at time are skipped. Example: spans ending 1, 2, 3 with time 2 give index 2.
     */
    private static int lower(List<Span> spans, double time) {
        int low = 0;
        int high = spans.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (spans.get(middle).to <= time) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private static void append(List<SceneFrame.Item> items, String id, Lines lines, double from, double to, Color color, float width) {
        // A base item for the whole geometry is always added, with zero in the two arguments that
        // the range item fills with a start vertex and a vertex count.
        items.add(new SceneFrame.Item(id, lines.geometry, color, false, false, false, width, 0, 0, SceneFrame.Pose.IDENTITY, null, false, false));
        if (to <= from) return;
        // Spans in [first, last) are those that end after from and start before to.
        int first = lower(lines.spans, from);
        int last = first;
        int high = lines.spans.size();
        // Second binary search: last becomes the first span that starts at or after to.
        while (last < high) {
            int middle = (last + high) >>> 1;
            if (lines.spans.get(middle).from < to) {
                last = middle + 1;
            } else {
                high = middle;
            }
        }
        if (first == last) return;
        // Edge spans sticking out of the window are drawn clipped by partial; the spans between
        // them form one vertex range of two vertices per span.
        boolean partialFirst = lines.spans.get(first).from < from;
        boolean partialLast = lines.spans.get(last - 1).to > to;
        int fullFirst = first + (partialFirst ? 1 : 0);
        int fullLast = last - (partialLast ? 1 : 0);
        if (fullLast > fullFirst) {
            items.add(new SceneFrame.Item(id + "-range", lines.geometry, color, false, false, false, width, lines.spans.get(fullFirst).first, (fullLast - fullFirst) * 2, SceneFrame.Pose.IDENTITY, null, false, false));
        }
        if (partialFirst) {
            partial(items, id + "-start", lines, first, from, to, color, width);
        }
        // When a single span is partial at both ends, the start call already clips both sides, so
        // no end piece is added. Example: window 3.3–3.5 inside span 3.2–3.6.
        if (partialLast && (!partialFirst || last - 1 != first)) {
            partial(items, id + "-end", lines, last - 1, from, to, color, width);
        }
    }

    private static void partial(List<SceneFrame.Item> items, String id, Lines lines, int index, double from, double to, Color color, float width) {
        Span span = lines.spans.get(index);
        // left and right are fractions along the span's line. Example: span 3.2–3.6 with window
        // 3.3–3.5 gives 0.25 and 0.75.
        double left = (Math.max(from, span.from) - span.from) / (span.to - span.from);
        double right = (Math.min(to, span.to) - span.from) / (span.to - span.from);
        RenderGeometry interpolated = RenderGeometry.builder(RenderGeometry.Topology.LINES)
                .line(
                        ToolpathUtilities.lerp(lines.geometry.point(span.first), lines.geometry.point(span.first + 1), left),
                        ToolpathUtilities.lerp(lines.geometry.point(span.first), lines.geometry.point(span.first + 1), right))
                .segment(0, (int) Math.floor(span.from), "SECTION")
                .build();
        items.add(new SceneFrame.Item(id, interpolated, color, false, false, false, width));
    }
}
