/*
 * Reads G-Code text line by line, numbering lines from one. Each line goes to a single
 * GCodeParser, and the instructions it returns are collected in file order. Lines the parser
 * skips, such as blank or comment-only ones, still advance the count, so line numbers match the
 * source file.
 */
package com.lanririx.cnc.gcode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class GCodeFileReader {
    private final GCodeParser parser;

    public GCodeFileReader() {
        this.parser = new GCodeParser();
    }

    public List<GCodeInstruction> read(Path path) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            return read(reader);
        }
    }

    public List<GCodeInstruction> read(Reader reader) throws IOException {
        List<GCodeInstruction> instructions = new ArrayList<>();
        // Closing this wrapper also closes the reader the caller passed in.
        try (BufferedReader buffered = new BufferedReader(reader)) {
            String line;
            int lineNumber = 0;
            while ((line = buffered.readLine()) != null) {
                lineNumber++;
                parser.parseLine(line, lineNumber).ifPresent(instructions::add);
            }
        }
        return instructions;
    }
}
