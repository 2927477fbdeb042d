/*
 * Measures a positioned STL along the Y axis and radially around it, then either sizes the stock
 * an assembly needs or checks an assembly against a given stock. minimum() widens the model bounds
 * by reserve margins and, for each enabled tail and head fixture, pushes the low or high end
 * outward by contact point, neck or attachment extension and fixture length. The resulting Need
 * carries a placement shifted so the assembly's low end sits at Y zero. check() tests stock
 * diameter, stock length, fixture resolution, fixture size, then radial and axial reserve,
 * returning the first failure.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlModel;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * Computes the mounted-model envelope that must fit the physical stock.
 */
final class PhysicalStockFitting {
    /**
     * Tolerance in millimetres so a model or mounting that matches a limit exactly is not rejected
     * by rounding.
     */
    private static final double EPS = 1.0e-7;

    record Need(double radius, double length,
                StlTransformSettings placement) {
        boolean fitsLength(double stockLength) {
            return stockLength + EPS >= length;
        }

        /**
         * Subtracts EPS before rounding up to three decimals, so 12.0000000001 prints 12.000 while
         * 12.0004 prints 12.001.
         */
        String requiredLengthMm() {
            return String.format(Locale.ROOT, "%.3f",
                    Math.ceil((length - EPS) * 1000.0) / 1000.0);
        }
    }

    /**
     * geometryFits false means the model or mounting exceeds the stock; reserveFits is only true
     * when geometry also fits.
     */
    record Check(boolean geometryFits, boolean reserveFits, String message) {}

    /**
     * Extra support length at the tail and chuck ends.  The tail extension
     * also shifts the model placement; both ends grow the needed length.
     */
    record EndExtensions(double tail, double chuck) {
        static final EndExtensions NONE = new EndExtensions(0.0, 0.0);

        boolean isEmpty() { return tail == 0.0 && chuck == 0.0; }
        /**
         * The head end is the chuck end; any other end is the tail.
         */
        double at(boolean head) { return head ? chuck : tail; }

        EndExtensions extend(boolean head, double delta) {
            return head ? new EndExtensions(tail, chuck + delta)
                    : new EndExtensions(tail + delta, chuck);
        }

        /** Applies the extensions to a minimum need. */
        Need applyTo(Need minimum) {
            // Only the tail extension shifts the placement, since it adds length below the model;
            // tail 5 and chuck 3 on a 100 mm need give 108 mm and translateY raised by 5, applied
            // to placement().copy().
            if (isEmpty()) return minimum;
            StlTransformSettings placed = minimum.placement().copy();
            placed.setTranslateY(placed.getTranslateY() + tail);
            return new Need(minimum.radius(),
                    minimum.length() + tail + chuck, placed);
        }
    }

    static boolean hasChuckAttachment(FixtureSettings fixtures) {
        FixtureDefinition chuck = fixtures.getHead();
        // A chuck attachment exists only when fixtures are enabled overall, the head fixture is
        // enabled and its connection touches the model.
        return fixtures.isEnabled() && chuck.isEnabled()
                && chuck.getConnection().isTouchModel();
    }

    /**
     * Changes the chuck attachment length by {@code delta} when the result
     * stays finite, positive and not below the chuck reserve.  Returns the
     * applied change, or zero when nothing was changed.
     */
    static double resizeChuckCylinder(FixtureSettings fixtures, double delta) {
        FixtureDefinition chuck = fixtures.getHead();
        double next = chuck.getLengthMm() + delta;
        // Rejects a zero delta and any non-finite, non-positive or below-reserve result; length
        // 20, reserve 15 and delta -6 give 14, so nothing changes and 0 is returned.
        if (!hasChuckAttachment(fixtures) || !Double.isFinite(next)
                || next <= 0.0 || next < fixtures.getChuckReserveMm()
                || delta == 0.0) return 0.0;
        chuck.setLengthMm(next);
        return delta;
    }

    /** Axis measurements independent of any one user-selected stock/reserve check. */
    private record Bounds(double radius, double minY, double maxY) {}

    static Need minimum(StlModel model, StlTransformSettings transform,
                        FixtureSettings fixtures, double reserve) {
        // A single reserve value serves as the radial, head and tail margin.
        StockFitSettings margins = new StockFitSettings();
        margins.setRadialMarginMm(reserve);
        margins.setHeadMarginMm(reserve);
        margins.setTailMarginMm(reserve);
        return minimum(model, transform, fixtures, margins);
    }

    static Need minimum(StlModel model, StlTransformSettings transform,
                        FixtureSettings fixtures, StockFitSettings margins) {
        // Margins are validated before measuring, so a negative or non-finite margin fails even
        // for a valid model.
        requireReserve(margins.getRadialMarginMm());
        requireReserve(margins.getTailMarginMm());
        requireReserve(margins.getHeadMarginMm());
        // Passes true so fixture support radii widen the radius, and resolves contact points
        // against the positioned STL.
        return minimum(measure(model, transform), transform, fixtures, margins,
                true, (radius, head) -> FixtureContactResolver.contact(
                        model, transform, radius, head));
    }

    /**
     * Minimum need for a design section geometry, without any reserve
     * margins and without the support radius of the fixtures.
     */
    static Need minimumForDesign(FixtureSectionGeometry geometry,
                                 StlTransformSettings transform,
                                 FixtureSettings fixtures) {
        FixtureSectionGeometry.Envelope envelope = geometry.envelope();
        // An envelope without radius samples has nothing to measure.
        if (envelope.radius().length == 0) {
            throw new IllegalArgumentException("The STL has no measurable dimensions.");
        }
        // Envelope Y values and, below, contact points are shifted by the transform's Y
        // translation so both use the same axis coordinates.
        Bounds bounds = new Bounds(envelope.maxRadius(),
                envelope.minY() + transform.getTranslateY(),
                envelope.maxY() + transform.getTranslateY());
        StockFitSettings margins = new StockFitSettings();
        margins.setRadialMarginMm(0.0);
        margins.setTailMarginMm(0.0);
        margins.setHeadMarginMm(0.0);
        // Passes false so fixture support radii are left out of the design envelope.
        return minimum(bounds, transform, fixtures, margins,
                false, (radius, head) -> {
                    double contact = geometry.contact(radius, head);
                    // A non-finite contact means the attachment diameter never meets the model.
                    if (!Double.isFinite(contact)) {
                        throw new IllegalArgumentException("No contact with the model for this attachment diameter.");
                    }
                    return contact + transform.getTranslateY();
                });
    }

    private static Need minimum(Bounds bounds,
                                StlTransformSettings transform,
                                FixtureSettings fixtures,
                                StockFitSettings margins,
                                boolean includeSupportRadius,
                                BiFunction<Double, Boolean, Double> contactAt) {
        // The tail end lies at low Y and the head end at high Y; both start from the model bounds
        // plus margins.
        double lo = bounds.minY - margins.getTailMarginMm();
        double hi = bounds.maxY + margins.getHeadMarginMm();
        double radius = bounds.radius + margins.getRadialMarginMm();
        for (boolean head : new boolean[]{false, true}) {
            FixtureDefinition f = head ? fixtures.getHead() : fixtures.getTail();
            // Disabled fixtures, individually or overall, add neither length nor radius.
            if (!fixtures.isEnabled() || !f.isEnabled()) continue;
            if (includeSupportRadius) radius = Math.max(radius,
                    FixtureGeometry.maxRadius(f));
            FixtureConnection c = f.getConnection();
            // Derived cone: the neck reaches beyond the contact, then fixture length is added
            // after the max; hi 100, contact 95, neck 10, length 20 gives max(100, 105) + 20 =
            // 125.
            if (c.isTouchModel() && c.isDerivedCone()) {
                double neck = c.getNeckLengthMm();
                if (!Double.isFinite(neck) || neck < 0.0) {
                    throw new IllegalArgumentException("Use a finite non-negative neck length.");
                }
                radius = Math.max(radius, c.getEndRadiusMm());
                double contact = contactAt.apply(c.getEndRadiusMm(), head);
                if (head) hi = Math.max(hi, contact + neck) + f.getLengthMm();
                else lo = Math.min(lo, contact - neck) - f.getLengthMm();
            } else if (c.isTouchModel() && c.isFixedProfile()) {
                // Fixed profile: with no cone or cylinder the contact uses the fixture radius and
                // the radius is not widened; contact 95, extension 8, length 20 gives an outer end
                // of 123, which only moves hi if it exceeds it.
                double extension = c.getConeLengthMm() + c.getCylinderLengthMm();
                if (!Double.isFinite(extension) || extension < 0.0) {
                    throw new IllegalArgumentException("Use finite non-negative attachment lengths.");
                }
                if (extension > 0.0) radius = Math.max(radius, c.getEndRadiusMm());
                double contactRadius = extension > 0.0 ? c.getEndRadiusMm() : f.getRadiusMm();
                double contact = contactAt.apply(contactRadius, head);
                double outer = head ? contact + extension + f.getLengthMm()
                        : contact - extension - f.getLengthMm();
                if (head) hi = Math.max(hi, outer);
                else lo = Math.min(lo, outer);
            } else {
                // Other connections stack fixture length onto the current end; without support
                // radii, a model-touching end radius still widens the envelope.
                if (!includeSupportRadius && c.isTouchModel()) {
                    radius = Math.max(radius, c.getEndRadiusMm());
                }
                if (head) hi += f.getLengthMm();
                else lo -= f.getLengthMm();
            }
        }
        // Shifting by -lo puts the assembly's low end at Y zero; lo = -30 raises translateY by 30.
        StlTransformSettings placed = transform.copy();
        placed.setTranslateY(placed.getTranslateY() - lo);
        // Written as negated comparisons so NaN radius or bounds also fail.
        if (!Double.isFinite(radius) || radius <= 0.0
                || !Double.isFinite(hi - lo) || hi <= lo) {
            throw new IllegalArgumentException("The assembly dimensions must be finite and positive.");
        }
        return new Need(radius, hi - lo, placed);
    }

    static Check check(StlModel model, StlTransformSettings transform,
                       FixtureSettings fixtures, StockDefinition stock,
                       double reserve) {
        requireReserve(reserve);
        Bounds b = measure(model, transform);
        // Radius is the distance from the Y axis, compared against the stock radius.
        if (b.radius > stock.getRadiusMm() + EPS) {
            return new Check(false, false,
                    "Model exceeds the physical stock diameter. Reduce scale or use a larger stock.");
        }
        // The model must lie within Y 0 to stock length, so the placement already has to start the
        // assembly at zero.
        if (b.minY < -EPS || b.maxY > stock.getLengthMm() + EPS) {
            return new Check(false, false,
                    "Model exceeds the physical stock length. Position the model or reduce scale.");
        }
        // Resolution runs on fixtures.copy() rather than on the argument, and any resolution error
        // becomes a mounting message.
        FixtureSettings copy = fixtures.copy();
        copy.resolve(model, transform, stock);
        try {
            copy.requireResolved();
        } catch (IllegalArgumentException e) {
            return new Check(false, false, "Mounting: " + e.getMessage());
        }
        if (copy.isEnabled()) {
            // Each enabled fixture alone must be no longer and no wider than the stock.
            for (FixtureDefinition f : List.of(copy.getTail(), copy.getHead())) {
                if (!f.isEnabled()) continue;
                if (f.getLengthMm() > stock.getLengthMm() + EPS
                        || FixtureGeometry.maxRadius(f)
                                > stock.getRadiusMm() + EPS) {
                    return new Check(false, false,
                            "Mounting exceeds the physical stock. Check support and attachment dimensions.");
                }
            }
        }
        // Reserve checks only run once geometry fits; model radius 24, reserve 2 and stock radius
        // 25 give 26 > 25, a radial reserve failure.
        if (b.radius + reserve > stock.getRadiusMm() + EPS) {
            return new Check(true, false,
                    "Fits geometrically; radial reserve is insufficient. Reduce scale or increase stock diameter.");
        }
        // Requires minY at least the reserve and maxY plus the reserve within the stock length.
        if (b.minY < reserve - EPS
                || b.maxY + reserve > stock.getLengthMm() + EPS) {
            return new Check(true, false,
                    "Fits geometrically; axial reserve is insufficient. Adjust model position, scale or stock length.");
        }
        return new Check(true, true,
                "Model and mounting fit with the requested reserve.");
    }

    /**
     * Checks a planned placement against the physical stock, first requiring
     * that the planned length fits the stock length.
     */
    static Check checkMountingPlan(StlModel model, Need plan,
                                   FixtureSettings fixtures,
                                   StockDefinition stock, double reserve) {
        // The whole planned length is checked first; otherwise the full check runs on the plan's
        // placement.
        if (!plan.fitsLength(stock.getLengthMm())) {
            return new Check(false, false,
                    "The mounting needs " + plan.requiredLengthMm()
                            + " mm of stock. Use a longer stock or shorten the "
                            + "mounting at step 2.");
        }
        return check(model, plan.placement(), fixtures, stock, reserve);
    }

    private static Bounds measure(StlModel model, StlTransformSettings transform) {
        if (model == null || model.triangleCount() == 0) {
            throw new IllegalArgumentException("Select an STL model first.");
        }
        // The tail offset is computed once and passed to every vertex transform.
        double tail = StlAlignmentUtil.computeTailOffsetY(model, transform);
        double radius = 0.0, lo = Double.POSITIVE_INFINITY,
                hi = Double.NEGATIVE_INFINITY;
        for (float[] v : model.getVertices()) {
            double[] p = StlAlignmentUtil.apply(
                    new double[]{v[0], v[1], v[2]}, transform, tail);
            // Any non-finite coordinate fails, since it would otherwise corrupt the max and min
            // bounds.
            for (double value : p) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException(
                            "The positioned STL contains a non-finite coordinate.");
                }
            }
            radius = Math.max(radius, Math.hypot(p[0], p[2]));
            lo = Math.min(lo, p[1]);
            hi = Math.max(hi, p[1]);
        }
        return new Bounds(radius, lo, hi);
    }

    private static void requireReserve(double value) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException("Minimum reserve must be finite and zero or greater.");
        }
    }
}
