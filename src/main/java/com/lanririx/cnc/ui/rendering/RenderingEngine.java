/*
 * Enumerates the two scene renderers with their display labels; toString returns the label, and
 * DEFAULT names JOGL as the initial choice.
 */
package com.lanririx.cnc.ui.rendering;

/// User-selected scene renderer.
///
/// JOGL is the default but may be unavailable, so callers must use
/// [RenderingSession] rather than treating this enum as the active renderer.
public enum RenderingEngine {
    JAVA2D("Java2D"),
    JOGL("OpenGL");

    public static final RenderingEngine DEFAULT = JOGL;
    private final String label;

    RenderingEngine(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
