/*
 * Holds one sampled tool state: linear position, rotary angle, cutting flag, feed class and
 * provenance. Toolpath stages copy and rewrite these states. Each position carries an integer
 * origin code naming the step that produced it, and originLabel turns that code into readable text
 * for toString. The copy constructor lets a stage derive a changed point without altering the
 * source. setLoadedFeed is the one checked way to switch a point to reduced feed.
 */
package com.lanririx.cnc.toolpaths;

public class ToolPosition {
    /**
     * Origin codes are grouped by tens per producing stage. Every value must stay below 100, the
     * size of ORIGIN_LABELS, or it has no label and prints through the numeric fallback.
     */
    public static final int ORIGIN_UNKNOWN = 0;
    public static final int ORIGIN_START_SAFE = 1;
    public static final int ORIGIN_TOOL_CHANGE_RETRACT = 10;
    public static final int ORIGIN_MOVE_SAFE = 11;
    public static final int ORIGIN_RETRACT = 12;
    public static final int ORIGIN_ROTATE = 13;
    public static final int ORIGIN_MOVE_Y = 14;
    public static final int ORIGIN_MOVE_XY = 15;
    public static final int ORIGIN_APPROACH_TO_Z = 16;
    public static final int ORIGIN_RASTER_ZIGZAG_STEPOVER = 20;
    public static final int ORIGIN_RASTER_ZIGZAG_LIFT = 21;
    public static final int ORIGIN_RASTER_ZIGZAG_TRAVERSE = 22;
    public static final int ORIGIN_RASTER_ZIGZAG_APPROACH = 23;
    public static final int ORIGIN_RASTER_NONZZ_LIFT = 24;
    public static final int ORIGIN_RASTER_NONZZ_TRAVERSE = 25;
    public static final int ORIGIN_RASTER_NONZZ_APPROACH = 26;
    public static final int ORIGIN_RASTER_CUT_START = 27;
    public static final int ORIGIN_RASTER_CUT_SAMPLE = 28;
    public static final int ORIGIN_RASTER_EXIT_MICROLIFT = 29;
    public static final int ORIGIN_RASTER_XZ_ANGLE_CORR = 30;
    public static final int ORIGIN_RASTER_XZ_Y_CORR = 31;
    public static final int ORIGIN_RASTER_XZ_TRAVEL = 32;
    public static final int ORIGIN_RASTER_XZ_PLUNGE = 33;
    public static final int ORIGIN_RASTER_XZ_CUT_SAMPLE = 34;
    public static final int ORIGIN_RASTER_XZ_EXIT_MICROLIFT = 35;
    public static final int ORIGIN_RASTER_XZ_AIR_TRAVEL = 36;
    public static final int ORIGIN_SAFE_LINK_LIFT = 40;
    public static final int ORIGIN_SAFE_LINK_TRAVERSE = 41;
    public static final int ORIGIN_SAFETY_CLAMP = 50;
    public static final int ORIGIN_SAFETY_LIFT = 51;
    public static final int ORIGIN_SAFETY_TRAVERSE = 52;
    public static final int ORIGIN_FIXTURE_RADIAL_CLEAR = 60;
    public static final int ORIGIN_FIXTURE_LIFT = 61;
    public static final int ORIGIN_FIXTURE_TRAVERSE = 62;
    public static final int ORIGIN_FIXTURE_DROP = 63;
    public static final int ORIGIN_FIXTURE_INTERPOLATE = 64;
    public static final int ORIGIN_REDUNDANT_RETRACT = 70;
    public static final int ORIGIN_REDUNDANT_RAPID = 71;
    public static final int ORIGIN_REORDER_RETRACT = 72;
    public static final int ORIGIN_REORDER_TRAVERSE = 73;
    public static final int ORIGIN_REORDER_APPROACH = 74;
    public static final int ORIGIN_PIPELINE_COPY = 80;

    /**
     * Indexed directly by origin code. Slots not assigned in the static block stay null, which
     * originLabel treats as having no label. The raster zigzag labels use the shorter ZZ form
     * rather than the constant names.
     */
    private static final String[] ORIGIN_LABELS = new String[100];
    static {
        ORIGIN_LABELS[ORIGIN_UNKNOWN] = "UNKNOWN";
        ORIGIN_LABELS[ORIGIN_START_SAFE] = "START_SAFE";
        ORIGIN_LABELS[ORIGIN_TOOL_CHANGE_RETRACT] = "TOOL_CHANGE_RETRACT";
        ORIGIN_LABELS[ORIGIN_MOVE_SAFE] = "MOVE_SAFE";
        ORIGIN_LABELS[ORIGIN_RETRACT] = "RETRACT";
        ORIGIN_LABELS[ORIGIN_ROTATE] = "ROTATE";
        ORIGIN_LABELS[ORIGIN_MOVE_Y] = "MOVE_Y";
        ORIGIN_LABELS[ORIGIN_MOVE_XY] = "MOVE_XY";
        ORIGIN_LABELS[ORIGIN_APPROACH_TO_Z] = "APPROACH_TO_Z";
        ORIGIN_LABELS[ORIGIN_RASTER_ZIGZAG_STEPOVER] = "RASTER_ZZ_STEPOVER";
        ORIGIN_LABELS[ORIGIN_RASTER_ZIGZAG_LIFT] = "RASTER_ZZ_LIFT";
        ORIGIN_LABELS[ORIGIN_RASTER_ZIGZAG_TRAVERSE] = "RASTER_ZZ_TRAVERSE";
        ORIGIN_LABELS[ORIGIN_RASTER_ZIGZAG_APPROACH] = "RASTER_ZZ_APPROACH";
        ORIGIN_LABELS[ORIGIN_RASTER_NONZZ_LIFT] = "RASTER_NONZZ_LIFT";
        ORIGIN_LABELS[ORIGIN_RASTER_NONZZ_TRAVERSE] = "RASTER_NONZZ_TRAVERSE";
        ORIGIN_LABELS[ORIGIN_RASTER_NONZZ_APPROACH] = "RASTER_NONZZ_APPROACH";
        ORIGIN_LABELS[ORIGIN_RASTER_CUT_START] = "RASTER_CUT_START";
        ORIGIN_LABELS[ORIGIN_RASTER_CUT_SAMPLE] = "RASTER_CUT_SAMPLE";
        ORIGIN_LABELS[ORIGIN_RASTER_EXIT_MICROLIFT] = "RASTER_EXIT_MICROLIFT";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_ANGLE_CORR] = "RASTER_XZ_ANGLE_CORR";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_Y_CORR] = "RASTER_XZ_Y_CORR";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_TRAVEL] = "RASTER_XZ_TRAVEL";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_PLUNGE] = "RASTER_XZ_PLUNGE";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_CUT_SAMPLE] = "RASTER_XZ_CUT_SAMPLE";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_EXIT_MICROLIFT] = "RASTER_XZ_EXIT_MICROLIFT";
        ORIGIN_LABELS[ORIGIN_RASTER_XZ_AIR_TRAVEL] = "RASTER_XZ_AIR_TRAVEL";
        ORIGIN_LABELS[ORIGIN_SAFE_LINK_LIFT] = "SAFE_LINK_LIFT";
        ORIGIN_LABELS[ORIGIN_SAFE_LINK_TRAVERSE] = "SAFE_LINK_TRAVERSE";
        ORIGIN_LABELS[ORIGIN_SAFETY_CLAMP] = "SAFETY_CLAMP";
        ORIGIN_LABELS[ORIGIN_SAFETY_LIFT] = "SAFETY_LIFT";
        ORIGIN_LABELS[ORIGIN_SAFETY_TRAVERSE] = "SAFETY_TRAVERSE";
        ORIGIN_LABELS[ORIGIN_FIXTURE_RADIAL_CLEAR] = "FIXTURE_RADIAL_CLEAR";
        ORIGIN_LABELS[ORIGIN_FIXTURE_LIFT] = "FIXTURE_LIFT";
        ORIGIN_LABELS[ORIGIN_FIXTURE_TRAVERSE] = "FIXTURE_TRAVERSE";
        ORIGIN_LABELS[ORIGIN_FIXTURE_DROP] = "FIXTURE_DROP";
        ORIGIN_LABELS[ORIGIN_FIXTURE_INTERPOLATE] = "FIXTURE_INTERPOLATE";
        ORIGIN_LABELS[ORIGIN_REDUNDANT_RETRACT] = "REDUNDANT_RETRACT";
        ORIGIN_LABELS[ORIGIN_REDUNDANT_RAPID] = "REDUNDANT_RAPID";
        ORIGIN_LABELS[ORIGIN_REORDER_RETRACT] = "REORDER_RETRACT";
        ORIGIN_LABELS[ORIGIN_REORDER_TRAVERSE] = "REORDER_TRAVERSE";
        ORIGIN_LABELS[ORIGIN_REORDER_APPROACH] = "REORDER_APPROACH";
        ORIGIN_LABELS[ORIGIN_PIPELINE_COPY] = "PIPELINE_COPY";
    }

    /**
     * Returns the registered label when the code lies in 0..99 and has one, else "ORIGIN_" plus
     * the number. So 5 gives "ORIGIN_5", 150 gives "ORIGIN_150" and -1 gives "ORIGIN_-1". It never
     * returns null.
     */
    public static String originLabel(int origin) {
        if (origin >= 0 && origin < ORIGIN_LABELS.length && ORIGIN_LABELS[origin] != null) {
            return ORIGIN_LABELS[origin];
        }
        return "ORIGIN_" + origin;
    }

    public double x, y, z;           // Position in mm
    public double axisRot;           // Rotational axis position in degrees

    /**
     * Starts at 0 on a new instance and is carried over unchanged by the copy constructor.
     */
    public double distanceToSTL = 0;

    public boolean isCutting;        // True if actively cutting
    public boolean clamped;
    public int incomingSegmentId;
    /**
     * May be null. The copy constructor clones it, so each copy owns its own array.
     */
    public int[] lineageParentSegmentIds;
    /**
     * Transient, so Java serialization skips it and it comes back null after deserialization.
     * Copies share the same trace object rather than duplicating it.
     */
    public transient SegmentLineageTrace trace;
    public int origin;       // Machine-neutral semantic origin of this motion event.

    // --- Feed classification ---
    public static final byte FEED_CUT    = 0; // material-engaged cutting feed (default)
    public static final byte FEED_AIR    = 1; // non-cutting air feed (full programmed rate)
    public static final byte FEED_LOADED = 2; // on-surface reduced / throttled feed

    /**
     * A new position starts as FEED_CUT with ratio 1.0. loadedFeedRatio only matters once
     * feedClass is FEED_LOADED, and setLoadedFeed sets both fields together.
     */
    public byte  feedClass        = FEED_CUT;
    public float loadedFeedRatio  = 1.0f;

    /**
     * Accepts ratios above 0 up to and including 1. The negated comparison also rejects NaN, since
     * NaN > 0 is false. So 0.5 is stored as 0.5f, while 0, NaN or 1.2 throw and leave both fields
     * unchanged. The accepted value is narrowed to float.
     */
    public void setLoadedFeed(double ratio) {
        if (!(ratio > 0.0) || ratio > 1.0)
            throw new IllegalArgumentException("Loaded feed ratio must be within (0, 1]");
        feedClass       = FEED_LOADED;
        loadedFeedRatio = (float) ratio;
    }

    public ToolPosition() {}

    /**
     * Copies every field. Only lineageParentSegmentIds is cloned, so editing the new array leaves
     * the source's array as it was, while trace stays a shared reference.
     */
    public ToolPosition(ToolPosition copy) {
        this.x = copy.x;
        this.y = copy.y;
        this.z = copy.z;
        this.axisRot = copy.axisRot;
        this.distanceToSTL = copy.distanceToSTL;
        this.isCutting = copy.isCutting;
        this.clamped = copy.clamped;
        this.incomingSegmentId = copy.incomingSegmentId;
        this.lineageParentSegmentIds = copy.lineageParentSegmentIds == null ? null : copy.lineageParentSegmentIds.clone();
        this.trace = copy.trace;
        this.origin = copy.origin;
        this.feedClass        = copy.feedClass;
        this.loadedFeedRatio  = copy.loadedFeedRatio;
    }

    @Override
    public String toString() {
        // Coordinates print to three decimals and the angle to one. The origin goes through
        // originLabel, so a code without a label still prints as a number.
        return String.format("ToolPosition(x=%.3f, y=%.3f, z=%.3f, axisRot=%.1f, origin=%s)",
                x, y, z, axisRot, originLabel(origin));
    }
}
