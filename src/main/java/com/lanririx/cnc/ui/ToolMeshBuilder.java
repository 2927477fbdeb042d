/*
 * Turns a BitGeometry into a triangle mesh by stacking surfaces of revolution around the Z axis.
 * `build` uses a fixed-resolution profile for each tool type. `buildFlank` instead follows the
 * bit's radius-at-height profile, with resolution chosen so that no chord deviates from the true
 * circle by more than the flank error bound. Every shape reduces to rings, cylinders and disks,
 * and each triangle's normal comes from its vertex winding in `computeNormal`.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.voxels.BitGeometry;

/**
 * Generates 3D meshes for CNC bit geometries suitable for STL export.
 *
 * <p>Coordinate convention: Z = up, X/Y = horizontal. Tip at Z = 0,
 * flute top at Z = {@code fluteLengthMm}.
 */
public final class ToolMeshBuilder {

    /** Angular steps around the central axis (smooth curved surfaces). */
    private static final int DEFAULT_SLICES = 24;

    /** Latitude steps on a hemisphere (ball-nose). */
    private static final int HEMISPHERE_STACKS = 8;

    /** Maximum sagitta of a flank chord, in millimetres. */
    private static final double FLANK_CHORD_ERROR_MM = 0.0025;

    private ToolMeshBuilder() {
        // static utility
    }

    /**
     * Build a triangle mesh for the given bit geometry, centered at origin with
     * the tip at Z = 0 and the flutes extending upward.
     *
     * @param geometry the physical bit geometry
     * @return an StlModel ready for viewport rendering or STL export, or null
     *         when the geometry is missing or has no positive diameter
     */
    public static StlModel build(BitGeometry geometry) {
        if (geometry == null) {
            return null;
        }

        // A negative diameter clamps to 0, and the method returns null.
        double r = Math.max(0, geometry.getDiameterMm() * 0.5);
        if (r <= 0) return null;
        double L = Math.max(0, geometry.getFluteLengthMm());
        // A missing flute length defaults to four radii, so a 6 mm bit gets a 12 mm flute.
        if (L <= 0) L = r * 4;

        StlModel model = new StlModel();

        switch (geometry.getType()) {
            case FLAT_END -> buildFlat(model, r, L);
            case BALL_NOSE -> buildBallNose(model, r, L);
            case V_BIT -> buildVBit(model, r, L, geometry);
            default -> { /* other tool types get an empty mesh */ }
        }

        return model;
    }

    /** Build the flute flank: rounded or tapered tip profile plus cylindrical body. */
    static StlModel buildFlank(BitGeometry bit) {
        // The flank uses the bit's maximum radius rather than half its diameter.
        double radius = bit.getMaxRadiusMm();
        double length = bit.getFluteLengthMm();
        // There are at least 24 slices around the axis, and more for wide bits. For radius 10,
        // `arcSteps` allows about 0.0447 rad per chord, so 2π needs 141 slices.
        int steps = Math.max(DEFAULT_SLICES, arcSteps(radius, 2 * Math.PI));
        var model = new StlModel();
        double covered = 0;

        if (bit.getType() == BitGeometry.Type.BALL_NOSE) {
            // The ball tip spans one radius of height, cut short if the flute is shorter.
            covered = Math.min(length, radius);
            addRoundedFlank(model, bit, radius, covered, steps);
        } else if (bit.getType() == BitGeometry.Type.V_BIT) {
            // For a V-bit, a rounded tip using the tip radius runs up to the join height, then a
            // ring covers the cone up to the body start, and `covered` moves to the body start.
            double joinHeight = Math.min(length, bit.getVBitProfile()
                    .joinHeightMm());
            if (joinHeight > 0) {
                addRoundedFlank(model, bit, bit.getTipRadiusMm(), joinHeight,
                        steps);
            }
            double bodyStart = Math.min(length, bit.bodyStartHeight());
            if (bodyStart > joinHeight) {
                addRing(model, joinHeight, bit.radiusAtHeight(joinHeight),
                        bodyStart, bit.radiusAtHeight(bodyStart), steps);
            }
            covered = bodyStart;
        }

        // The cylinder fills whatever height the tip profile did not cover; a flat end leaves
        // `covered` at 0, so its flank is all cylinder with no tip disk.
        if (length > covered) {
            addCylinder(model, covered, length, radius, steps);
        }
        return model;
    }

    private static void addRoundedFlank(StlModel model, BitGeometry bit,
                                        double sphereRadius, double top,
                                        int circumferentialSteps) {
        // Subdivide the spherical tip so each chord stays within the flank error bound.
        double halfRevolution = Math.acos(Math.max(-1, 1 - top / sphereRadius));
        int revolutionSteps = arcSteps(sphereRadius, halfRevolution);
        double previous = 0;
        for (int i = 1; i <= revolutionSteps; i++) {
            // The sphere only spaces the ring heights; the radii come from `radiusAtHeight`. The
            // last ring ends exactly at `top` so that rounding leaves no gap.
            double current = (i == revolutionSteps)
                    ? top
                    : sphereRadius * (1 - Math.cos(halfRevolution * i
                    / revolutionSteps));
            addRing(model, previous, bit.radiusAtHeight(previous), current,
                    bit.radiusAtHeight(current), circumferentialSteps);
            previous = current;
        }
    }

    /** Split a circular span so its sagitta never exceeds the flank chord error. */
    private static int arcSteps(double radius, double angularSpan) {
        // A chord spanning angle θ has sagitta 2R·sin²(θ/4), so θ = 4·asin(√(e/2R)) is the widest
        // step within error e. The `min(1)` keeps `asin` defined for radii below e/2, and the step
        // count is clamped to 1..256.
        double maxRadians = 4 * Math.asin(Math.sqrt(Math.min(1,
                FLANK_CHORD_ERROR_MM / (2 * radius))));
        return Math.max(1, Math.min(256, (int) Math.ceil(angularSpan
                / maxRadians)));
    }

    // -------------------------------------------------------------
    // Flat end mill: cylindrical body + disk tip
    // -------------------------------------------------------------

    private static void buildFlat(StlModel model, double r, double fluteL) {
        // Cylindrical body
        addCylinder(model, 0, fluteL, r, DEFAULT_SLICES);

        // Disk at Z=0 (tip face), normal pointing down (-Z)
        addDisk(model, 0, r, DEFAULT_SLICES, true);
    }

    // -------------------------------------------------------------
    // Ball nose: hemisphere tip + cylindrical body
    // -------------------------------------------------------------

    private static void buildBallNose(StlModel model, double r, double fluteL) {
        // Clamping `tipH` cuts the hemisphere off when the flute is shorter than the radius.
        double tipH = Math.min(fluteL, r);

        // Hemisphere from Z=0 up to Z=tipH
        addHemisphere(model, r, tipH, DEFAULT_SLICES, HEMISPHERE_STACKS);

        // Cylindrical body above hemisphere (only if flute extends past tip radius)
        if (fluteL > tipH + 1e-6) {
            addCylinder(model, tipH, fluteL, r, DEFAULT_SLICES);
        }
    }

    // -------------------------------------------------------------
    // V-bit: conical tip + cylindrical body
    // -------------------------------------------------------------

    private static void buildVBit(StlModel model, double r, double fluteL, BitGeometry g) {
        // The join height is clamped to the flute length, so a short flute ends the tip section
        // early.
        double joinH = Math.min(fluteL, g.getVBitProfile().joinHeightMm());

        // Preserve the tapered body rather than representing the V-bit as a cylinder.
        double previousZ = 0.0;
        double previousRadius = g.radiusAtHeight(0);
        // The cap is added only when the profile has a positive radius at Z = 0; a pointed tip
        // needs no disk.
        if (previousRadius > 0) addDisk(model, 0, previousRadius, DEFAULT_SLICES, true);
        // The tip section is split into 8 equal heights, so a join height of 2 mm gives rings
        // every 0.25 mm. When the join height is 0, the loop is skipped.
        for (int index = 1; joinH > 0 && index <= HEMISPHERE_STACKS; index++) {
            double z = joinH * index / HEMISPHERE_STACKS;
            double radius = g.radiusAtHeight(z);
            addRing(model, previousZ, previousRadius, z, radius, DEFAULT_SLICES);
            previousZ = z;
            previousRadius = radius;
        }
        double coneEnd = Math.min(fluteL, g.bodyStartHeight());
        // `previousRadius` still holds the radius at the join height, or the tip radius when the
        // loop did not run.
        if (coneEnd > joinH) {
            addRing(model, joinH, previousRadius, coneEnd, g.radiusAtHeight(coneEnd),
                    DEFAULT_SLICES);
        }

        // Cylindrical body
        if (fluteL > coneEnd) {
            addCylinder(model, coneEnd, fluteL, r, DEFAULT_SLICES);
        }
    }

    // -------------------------------------------------------------
    // Primitive builders
    // -------------------------------------------------------------

    private static void addCylinder(StlModel model, double z0, double z1,
                                    double radius, int slices) {
        // Each slice is a quad split into two triangles. The tube is open, and caps come only from
        // separate disks.
        double step = 2 * Math.PI / slices;
        for (int i = 0; i < slices; i++) {
            double a0 = i * step;
            double a1 = (i + 1) * step;

            float[] v1 = v(radius * Math.cos(a0), radius * Math.sin(a0), z0);
            float[] v2 = v(radius * Math.cos(a1), radius * Math.sin(a1), z0);
            float[] v3 = v(radius * Math.cos(a1), radius * Math.sin(a1), z1);
            float[] v4 = v(radius * Math.cos(a0), radius * Math.sin(a0), z1);

            addTriangle(model, v1, v2, v3);
            addTriangle(model, v1, v3, v4);
        }
    }

    private static void addHemisphere(StlModel model, double R, double maxZ,
                                      int slices, int stacks) {
        // The sphere's centre sits at z = R, so the tip lies at Z = 0 and φ from 0 to π/2 sweeps z
        // from 0 to R.
        double cz = R;
        for (int i = 0; i < stacks; i++) {
            double t0 = (double) i / stacks;
            double t1 = (double) (i + 1) / stacks;
            double phi0 = t0 * (Math.PI / 2);
            double phi1 = t1 * (Math.PI / 2);

            double z0 = cz - R * Math.cos(phi0);
            double z1 = cz - R * Math.cos(phi1);
            // Bands that start above `maxZ` are dropped, and the band crossing `maxZ` is clipped
            // to it.
            if (z0 > maxZ + 1e-6) break;
            if (z1 > maxZ) z1 = maxZ;

            double r0 = R * Math.sin(phi0);
            // The radius is recomputed from the clipped height rather than from sin φ1, so a
            // clipped band ends on the sphere.
            double r1 = Math.sqrt(Math.max(0, R * R - (cz - z1) * (cz - z1)));

            addRing(model, z0, r0, z1, r1, slices);
        }
    }

    private static void addRing(StlModel model,
                                double z0, double r0,
                                double z1, double r1,
                                int slices) {
        // When both ends collapse to the axis, the ring has no area and is skipped.
        if (r0 <= 1e-6 && r1 <= 1e-6) return;
        double step = 2 * Math.PI / slices;

        for (int i = 0; i < slices; i++) {
            double a0 = i * step;
            double a1 = (i + 1) * step;

            float[] v1 = v(r0 * Math.cos(a0), r0 * Math.sin(a0), z0);
            float[] v2 = v(r0 * Math.cos(a1), r0 * Math.sin(a1), z0);
            float[] v3 = v(r1 * Math.cos(a1), r1 * Math.sin(a1), z1);
            float[] v4 = v(r1 * Math.cos(a0), r1 * Math.sin(a0), z1);

            // When one end is a point, each slice is a single triangle, which avoids a zero-area
            // second triangle.
            if (r0 <= 1e-6) {
                addTriangle(model, v1, v3, v4);
            } else if (r1 <= 1e-6) {
                addTriangle(model, v1, v2, v3);
            } else {
                addTriangle(model, v1, v2, v3);
                addTriangle(model, v1, v3, v4);
            }
        }
    }

    private static void addDisk(StlModel model, double z, double radius,
                                int slices, boolean flipNormal) {
        double step = 2 * Math.PI / slices;
        for (int i = 0; i < slices; i++) {
            double a0 = i * step;
            double a1 = (i + 1) * step;

            float[] center = v(0, 0, z);
            float[] p0 = v(radius * Math.cos(a0), radius * Math.sin(a0), z);
            float[] p1 = v(radius * Math.cos(a1), radius * Math.sin(a1), z);

            // Reversing the winding turns the normal from +Z to −Z.
            if (flipNormal) {
                addTriangle(model, center, p1, p0);
            } else {
                addTriangle(model, center, p0, p1);
            }
        }
    }

    // -------------------------------------------------------------
    // Geometry helpers
    // -------------------------------------------------------------

    private static void addTriangle(StlModel model, float[] v1, float[] v2, float[] v3) {
        // Vertices arrive counterclockwise as seen from outside, so ring and cylinder normals
        // point away from the axis.
        float[] n = computeNormal(v1, v2, v3);
        model.addTriangle(n, v1, v2, v3);
    }

    private static float[] computeNormal(float[] v1, float[] v2, float[] v3) {
        float ux = v2[0] - v1[0], uy = v2[1] - v1[1], uz = v2[2] - v1[2];
        float vx = v3[0] - v1[0], vy = v3[1] - v1[1], vz = v3[2] - v1[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate triangles get a +Z normal instead of the NaN that dividing by zero would
        // give.
        if (len <= 1e-6f) return new float[]{0, 0, 1};
        return new float[]{nx / len, ny / len, nz / len};
    }

    private static float[] v(double x, double y, double z) {
        return new float[]{(float) x, (float) y, (float) z};
    }
}
