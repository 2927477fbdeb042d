/*
 * Parses a small G-code file, with a G92 set-position line, a line whose comment holds a ';' and
 * M6 tool changes, through GCodeFileReader.
 */
package com.lanririx.cnc.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.List;
import org.junit.jupiter.api.Test;

class GCodeFileReaderTest {
    @Test
    void readsMovesAndSetPositionWithSourceLineNumbers() throws Exception {
        String text = """
                ; header
                G21
                G90
                G0 X1 Y2 Z3
                G1 X4 F300 (cut)
                G92 X0 B10
                M5
                """;
        List<GCodeInstruction> read = new GCodeFileReader().read(new StringReader(text));
        assertEquals(6, read.size());
        assertInstanceOf(RapidMoveInstruction.class, read.get(2));
        LinearMoveInstruction cut = assertInstanceOf(LinearMoveInstruction.class, read.get(3));
        assertEquals("cut", cut.getComment());
        SetPositionInstruction g92 = assertInstanceOf(SetPositionInstruction.class, read.get(4));
        assertEquals("G92", g92.getMnemonic());
        assertEquals(6, g92.getLineNumber());
        assertEquals(0.0, g92.getX());
        assertNull(g92.getY());
        assertEquals(10.0, g92.getParameters().get('B'));

        // A ';' inside a parenthesised comment does not cut off the words after it.
        LinearMoveInstruction commented = assertInstanceOf(LinearMoveInstruction.class,
                new GCodeFileReader().read(new StringReader("G1 X4 (feed; slow) Y5")).get(0));
        assertEquals(5.0, commented.getY());

        // An M6 line without a T word names no tool; it is not a change to tool 6.
        List<GCodeInstruction> changes = new GCodeFileReader().read(new StringReader("M6\nM6 T3\n"));
        assertEquals(-1, assertInstanceOf(ToolChangeInstruction.class, changes.get(0)).getToolNumber());
        assertEquals(3, assertInstanceOf(ToolChangeInstruction.class, changes.get(1)).getToolNumber());
    }
}
