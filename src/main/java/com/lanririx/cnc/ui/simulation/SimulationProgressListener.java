/*
 * Callback that receives each SimulationProgress a backend reports during a run.
 */
package com.lanririx.cnc.ui.simulation;

@FunctionalInterface
public interface SimulationProgressListener {
    void onProgress(SimulationProgress progress);
}
