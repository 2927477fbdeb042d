/*
 * Creates the viewport for a rendering session, choosing the JOGL panel or the canvas panel from
 * the session's effective engine. It then tags the component through CncUiMetadata and records the
 * engine name as a client property.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.lanririx.cnc.ui.rendering.RenderingEngine;
import com.lanririx.cnc.ui.rendering.RenderingSession;

import java.util.Objects;

/**
 * Builds a JOGL or canvas viewport depending on the session's effective rendering engine.
 */
public final class ViewportFactory {
  private final RenderingSession session;
  private final boolean experimental;

  public ViewportFactory(RenderingSession session) {
    this(session, false);
  }

  private ViewportFactory(RenderingSession session, boolean experimental) {
    this.session = Objects.requireNonNull(session, "session");
    this.experimental = experimental;
  }

  /**
   * Passes JOGL for both engine arguments with ACTIVE status, so create always yields a JOGL
   * panel.
   */
  public static ViewportFactory experimentalJogl() {
    return new ViewportFactory(new RenderingSession(
        RenderingEngine.JOGL, RenderingEngine.JOGL,
        RenderingSession.Status.ACTIVE,
        "Dedicated GPU validation"), true);
  }

  public CncViewport create(ViewportState state, String testId) {
    Objects.requireNonNull(testId, "testId");
    // Only the effective engine decides the panel type, whatever engine was requested.
    CncViewport viewport = session.effective() == RenderingEngine.JOGL
        ? new JoglViewportPanel(state)
        : new CanvasViewportPanel(state);
    CncUiMetadata.tag(viewport.component(), testId, "detailsPanel", "focus");
    // Only the JOGL panel exposes an error label, which is tagged with the test id plus ".error".
    if (viewport instanceof JoglViewportPanel jogl) {
      CncUiMetadata.tag(jogl.errorLabel(), testId + ".error", "errorMessage");
    }
    viewport.component().putClientProperty("ui.renderingEngine", session.effective().name());
    // Set to true only for factories built by experimentalJogl.
    viewport.component().putClientProperty("ui.experimentalRendering", experimental);
    viewport.component().getAccessibleContext().setAccessibleName("CNC viewport");
    return viewport;
  }

}
