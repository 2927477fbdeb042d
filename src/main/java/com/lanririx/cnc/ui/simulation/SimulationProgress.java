/*
 * Progress update with status text, processed segment count, average empty percentage and the
 * current snapshot.
 */
package com.lanririx.cnc.ui.simulation;

public record SimulationProgress(String status, int processedSegments,
                                 double avgEmptyPercent, SimulationSnapshot snapshot) {}
