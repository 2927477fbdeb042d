/*
 * Turns one operation, within its execution context, into an iterator of emit results.
 */
package com.lanririx.cnc.toolpaths;

import java.util.Iterator;

public interface OpEmitterV2 {
    /**
     * Iterate the ToolPosition states this Op should emit.
     */
    Iterator<EmitResultV2> emit(OpV2 op, ExecContextV2 ctx);
}
