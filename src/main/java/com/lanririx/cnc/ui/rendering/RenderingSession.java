/*
 * Records which renderer a session asked for, which one it got, and why. resolve() skips the probe
 * entirely for Java2D. Otherwise it runs the probe once and turns its result or failure into the
 * status and detail text.
 */
package com.lanririx.cnc.ui.rendering;

import java.util.Objects;
import java.util.function.Supplier;

/// The engine actually used after validating JOGL.
public record RenderingSession(RenderingEngine requested, RenderingEngine effective,
                               Status status, String detail) {

    /**
     * DEFAULT means Java2D was requested, ACTIVE that the JOGL probe succeeded, and FALLBACK that
     * it failed and Java2D took over.
     */
    public enum Status {
        DEFAULT,
        ACTIVE,
        FALLBACK
    }

    public RenderingSession {
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(effective, "effective");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(detail, "detail");
    }

    /// Resolves JOGL through the supplied probe, falling back to Java2D when
    /// the probe fails. Only the failure's class name and message are kept.
    public static RenderingSession resolve(RenderingEngine requested, Supplier<String> joglProbe) {
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(joglProbe, "joglProbe");
        if (requested == RenderingEngine.JAVA2D) {
            return new RenderingSession(requested, RenderingEngine.JAVA2D, Status.DEFAULT, "");
        }
        try {
            // A null probe result throws NullPointerException here, and the catch turns it into a
            // fallback like any other failure. LinkageError covers missing classes or native
            // libraries.
            String detail = Objects.requireNonNull(joglProbe.get(), "OpenGL capability");
            return new RenderingSession(requested, RenderingEngine.JOGL, Status.ACTIVE,
                "OpenGL is active (" + detail + ").");
        } catch (RuntimeException | LinkageError exception) {
            String reason = exception.getClass().getSimpleName();
            String message = exception.getMessage();
            // Example: a GLException with message "no GL2" gives "OpenGL could not be initialized:
            // GLException — no GL2".
            return new RenderingSession(requested, RenderingEngine.JAVA2D, Status.FALLBACK,
                "OpenGL could not be initialized: " + reason
                    + (message == null ? "" : " \u2014 " + message));
        }
    }

    public String description() {
        return "CNC rendering this session: "
            + (effective == RenderingEngine.JAVA2D ? "Java2D" : "OpenGL")
            + (status == Status.FALLBACK ? " \u2014 OpenGL unavailable" : "");
    }
}
