/*
 * Renders scene frames into images on a background SwingWorker, keeping at most one render running
 * and remembering only the newest request that arrives while it runs. request() either starts a
 * worker or stores the frame as pending. done() then runs on the Event Dispatch Thread: it
 * publishes the image, clears the worker, starts the pending frame if it still differs and finally
 * calls the ready callback. A generation counter lets invalidate() and close() make an in-flight
 * result be discarded instead of published. The state has no locking, and done() changes it on the
 * Event Dispatch Thread.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.rendering.geometry.SceneFrame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

final class AnalysisImageRenderer implements AutoCloseable {
    private final BiFunction<SceneFrame, Boolean, BufferedImage> painter;
    private final Runnable ready;
    /**
     * requested is the last accepted request, used to drop duplicates; pending is the newest
     * request that arrived while a worker was busy; rendered is the frame behind image.
     */
    private SceneFrame requested, pending, rendered;
    private SwingWorker<BufferedImage, Void> worker;
    private BufferedImage image;
    private boolean closed;
    private boolean requestedInteractive, pendingInteractive, renderedInteractive;
    /**
     * generation is captured by each worker and compared in done(); completed counts published
     * results and renderMillis is the paint time of the last one.
     */
    private long completed, renderMillis, generation;
    boolean renderedInteractive() { return renderedInteractive; }

    /**
     * The default painter rasterizes at full resolution only for non-interactive requests, so
     * interactive ones get the reduced raster.
     */
    AnalysisImageRenderer(Runnable ready) { this((frame,interactive) -> rasterize(frame,!interactive), ready); }
    /**
     * This adapter ignores the interactive flag, so both modes paint identically.
     */
    AnalysisImageRenderer(Function<SceneFrame,BufferedImage> painter, Runnable ready) {
        this((frame,interactive) -> painter.apply(frame), ready);
    }
    AnalysisImageRenderer(BiFunction<SceneFrame,Boolean,BufferedImage> painter, Runnable ready) {
        this.painter = painter; this.ready = ready;
    }
    void request(SceneFrame frame) { request(frame,false); }
    void request(SceneFrame frame, boolean interactive) {
        // A request for the same frame and mode as the last one is ignored; invalidate() nulls
        // requested so an identical frame is accepted again afterwards. A null frame throws here
        // unless closed.
        if (closed || frame.equals(requested) && interactive == requestedInteractive) return;
        requested = frame; requestedInteractive = interactive;
        // While busy, each new request overwrites pending, so intermediate frames are never
        // painted.
        if (worker != null) { pending = frame; pendingInteractive = interactive; }
        else start(frame,interactive);
    }
    BufferedImage image() { return image; }
    boolean isPending() { return worker != null; }
    SceneFrame rendered() { return rendered; }
    long completed() { return completed; }
    long renderMillis() { return renderMillis; }
    private void start(SceneFrame frame, boolean interactive) {
        // Results from a generation that was invalidated meanwhile are discarded.
        final long token = generation;
        worker = new SwingWorker<>() {
            private long elapsed;
            @Override protected BufferedImage doInBackground() {
                long started = System.nanoTime();
                // elapsed is set in finally, so a failed paint is timed too, but only a published
                // result copies it into renderMillis.
                try { return painter.apply(frame, interactive); }
                finally { elapsed = (System.nanoTime() - started) / 1_000_000L; }
            }
            @Override protected void done() {
                // After close() nothing runs: no publish, no pending restart and no ready
                // callback.
                if (closed) return;
                try {
                    // A painter failure comes back from get() wrapped in an exception, is logged
                    // below, and leaves the previous image in place.
                    BufferedImage result = get();
                    // Example: a worker starts at generation 3 and invalidate() raises it to 4
                    // during the paint, so the result is dropped and image stays null.
                    if (token == generation) {
                        image = result; rendered = frame; renderedInteractive = interactive;
                        completed++; renderMillis = elapsed;
                    }
                } catch (CancellationException ignored) {
                } catch (Exception error) {
                    Logger.getLogger(AnalysisImageRenderer.class.getName()).log(Level.WARNING,
                        "Java2D analysis rendering failed", error);
                }
                AnalysisImageRenderer.this.worker = null;
                SceneFrame next = pending; pending = null;
                // The pending frame is skipped only if it repeats the frame just published in the
                // same mode; after an invalidation even an identical frame is repainted, because
                // the old result was discarded.
                if (next != null && (token != generation || !next.equals(frame)
                        || pendingInteractive != interactive))
                    start(next, pendingInteractive);
                // ready runs after every completion, including failures and discarded results,
                // possibly after a new worker has started, so isPending() may already be true.
                ready.run();
            }
        };
        worker.execute();
    }
    static BufferedImage rasterize(SceneFrame frame) { return rasterize(frame,true); }
    static BufferedImage rasterize(SceneFrame frame, boolean fullResolution) {
        // Example: an interactive 800x600 camera gives min(.5, 0.8) = .5, so 400x300; 2560x1440
        // gives 640/2560 = .25, so 640x360.
        double factor = fullResolution ? 1 : Math.min(.5,640./Math.max(frame.camera().width(),
            frame.camera().height()));
        // The width and height are each at least 1 pixel, because BufferedImage rejects zero
        // sizes.
        int width = Math.max(1,(int)Math.ceil(frame.camera().width()*factor));
        int height = Math.max(1,(int)Math.ceil(frame.camera().height()*factor));
        BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // The scale uses the rounded pixel size rather than factor, so camera coordinates map
            // exactly onto the raster edges.
            graphics.scale((double)width/frame.camera().width(),(double)height/frame.camera().height());
            graphics.setColor(new Color(26,26,31));
            graphics.fillRect(0,0,frame.camera().width(),frame.camera().height());
            SectionFramePainter.paint(graphics,frame, fullResolution?null:new InteractiveLineRaster(
                image, frame.camera().width(), frame.camera().height()));
        } finally { graphics.dispose(); }
        return image;
    }
    /**
     * Clearing pending stops a queued frame from restarting, and the generation bump makes the
     * running worker's result be ignored.
     */
    void invalidate() { generation++; pending = null; requested = null; rendered = null; image = null; }
    @Override public void close() {
        // closed is set before cancel, so the cancelled worker's done() returns at once.
        closed = true; invalidate(); if (worker != null) worker.cancel(true); worker = null;
    }
}
