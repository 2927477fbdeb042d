/*
 * Models a cutting tool as a solid of revolution around local z, from the tip at z = 0 to the
 * flute length, with its radius taken from BitGeometry at each height. distance() gives a point's
 * gap to that solid, and support()/supportPoint() give its furthest extent along a direction; both
 * use ternary searches over the height. localPoint and localDirection bring stock coordinates into
 * that frame by a rotation of -b, plus a shift to the tip for points.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.voxels.BitGeometry;

final class AnalysisToolShape {
    private static final int SEARCH_STEPS = 56;
    private final BitGeometry bit; private final double length;

    AnalysisToolShape(BitGeometry bit) {
        // A tool needs a positive diameter and flute length, since both bound the profile
        // searches.
        if (bit == null || bit.getDiameterMm() <= 0 || bit.getFluteLengthMm() <= 0)
            throw new IllegalArgumentException("Known tool diameter and cutting length required");
        this.bit = bit; length = bit.getFluteLengthMm();
    }

    double length() { return length; }
    double radius() { return bit.getMaxRadiusMm(); }

    double distance(double[] local) {
        double lateral = Math.hypot(local[0], local[1]), z = local[2];
        // Points inside the profile at their own height are at distance zero.
        if (z >= 0 && z <= length && lateral <= bit.radiusAtHeight(z)) return 0;
        // Flat-end tools are treated as a cylinder of the maximum radius. Example: radius 3,
        // lateral 5 and z = -4 give hypot(2, 4) ≈ 4.47.
        if (bit.getType() == BitGeometry.Type.FLAT_END)
            return Math.hypot(Math.max(0, lateral - radius()), Math.max(0, Math.max(-z, z - length)));
        // Ternary search for the closest height along the tool profile.
        double left = 0, right = length;
        // Fifty-six steps shrink the interval to (2/3)^56 ≈ 1.4e-10 of the length; the search
        // assumes the squared distance has one minimum along the height.
        for (int i = 0; i < SEARCH_STEPS; i++) {
            double oneThird = left + (right - left) / 3;
            double twoThirds = right - (right - left) / 3;
            if (squared(lateral, z, oneThird) <= squared(lateral, z, twoThirds)) right = twoThirds;
            else left = oneThird;
        }
        // Both ends are checked as well, in case the minimum sits at the tip or the top.
        return Math.sqrt(Math.min(Math.min(squared(lateral, z, 0), squared(lateral, z, length)),
            squared(lateral, z, (left + right) / 2)));
    }

    private double squared(double lateral, double z, double profileZ) {
        // The radial gap is clamped to zero when the point lies within the radius at that height.
        double radial = Math.max(0, lateral - bit.radiusAtHeight(profileZ));
        return radial*radial + (profileZ-z)*(profileZ-z);
    }

    double support(double[] direction) {
        double[] point = supportPoint(direction);
        return point[0]*direction[0] + point[1]*direction[1] + point[2]*direction[2] + 1e-9;
    }

    double[] supportPoint(double[] direction) {
        // Only the horizontal magnitude matters, because the profile is symmetric about z.
        double lateral = Math.hypot(direction[0], direction[1]);
        // Ternary search for the profile height with the largest extent along the direction.
        double left = 0, right = length;
        for (int i = 0; i < SEARCH_STEPS; i++) {
            double oneThird = left + (right - left) / 3;
            double twoThirds = right - (right - left) / 3;
            if (extent(oneThird, lateral, direction[2]) >= extent(twoThirds, lateral, direction[2]))
                right = twoThirds;
            else left = oneThird;
        }
        double z = (left + right) / 2;
        // The end heights override the search result when they reach further.
        if (extent(0, lateral, direction[2]) > extent(z, lateral, direction[2])) z = 0;
        if (extent(length, lateral, direction[2]) > extent(z, lateral, direction[2])) z = length;
        double radius = bit.radiusAtHeight(z);
        // For a near-vertical direction the point lies on the axis, which avoids dividing by a
        // zero horizontal length.
        return new double[] { lateral > 1e-14 ? radius*direction[0]/lateral : 0,
            lateral > 1e-14 ? radius*direction[1]/lateral : 0, z };
    }

    private double extent(double z, double lateral, double axial) {
        return lateral*bit.radiusAtHeight(z) + axial*z;
    }

    static double[] localPoint(double[] stockPoint, double[] machineTip, double b) {
        double[] machine = ToolpathUtilities.transformToStock(stockPoint, -b);
        return new double[] { machine[0]-machineTip[0], machine[1]-machineTip[1], machine[2]-machineTip[2] };
    }

    /**
     * stockAxis selects x, y or z as 0, 1 or 2; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static double[] localDirection(int stockAxis, double b) {
        double[] direction = new double[3];
        direction[stockAxis] = 1;
        return ToolpathUtilities.transformToStock(direction, -b);
    }
}
