/*
 * A slider over 0..1000 that starts at 1000 and always swaps its UI delegate for a subclass that
 * can report the pixel x-coordinates of its track ends. `updateUI` runs again whenever the look
 * and feel changes and picks a FlatLaf, Metal or Basic subclass to match the delegate just
 * installed. `trackEnds` asks that delegate through TrackGeometry.
 */
package com.lanririx.cnc.ui;

import com.formdev.flatlaf.ui.FlatSliderUI;

import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.metal.MetalSliderUI;

final class TimelineSlider extends JSlider {
    TimelineSlider() {
        super(0, 1000, 1000);
    }

    @Override public void updateUI() {
        super.updateUI();
        try {
            if (getUI().getClass().getName().startsWith("com.formdev.flatlaf.")) {
                // FlatTrackUI is loaded and built reflectively, so a failure to load or construct
                // it lands in the catch below and falls back to BasicTrackUI. `setAccessible` is
                // needed because both the class and its constructor are private.
                var constructor = Class.forName(TimelineSlider.class.getName() + "$FlatTrackUI")
                        .getDeclaredConstructor();
                constructor.setAccessible(true);
                setUI((SliderUI) constructor.newInstance());
            } else if (getUI() instanceof MetalSliderUI) {
                setUI(new MetalTrackUI());
            } else {
                setUI(new BasicTrackUI(this));
            }
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            setUI(new BasicTrackUI(this));
        }
    }

    /**
     * This cast holds only because `updateUI` always installs a TrackGeometry delegate; a delegate
     * set directly through `setUI` would cause a ClassCastException here.
     */
    int[] trackEnds() {
        return ((TrackGeometry) getUI()).ends();
    }

    private interface TrackGeometry { int[] ends(); }

    private static final class FlatTrackUI extends FlatSliderUI implements TrackGeometry {
        @Override public int[] ends() {
            // `calculateGeometry` refreshes `trackRect` from the current size and insets before it
            // is read. The pair is ordered from the minimum value to the maximum: with x=10 and
            // width=200 it returns {10, 209}, or {209, 10} when inverted.
            calculateGeometry();
            return drawInverted()
                    ? new int[]{trackRect.x + trackRect.width - 1, trackRect.x}
                    : new int[]{trackRect.x, trackRect.x + trackRect.width - 1};
        }
    }

    private static final class MetalTrackUI extends MetalSliderUI implements TrackGeometry {
        @Override public int[] ends() {
            calculateGeometry();
            return drawInverted()
                    ? new int[]{trackRect.x + trackRect.width - 1, trackRect.x}
                    : new int[]{trackRect.x, trackRect.x + trackRect.width - 1};
        }
    }

    private static final class BasicTrackUI extends BasicSliderUI implements TrackGeometry {
        BasicTrackUI(JSlider slider) { super(slider); }

        @Override public int[] ends() {
            calculateGeometry();
            return drawInverted()
                    ? new int[]{trackRect.x + trackRect.width - 1, trackRect.x}
                    : new int[]{trackRect.x, trackRect.x + trackRect.width - 1};
        }
    }
}
