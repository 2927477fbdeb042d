/*
 * Prints every parsed instruction of a G-Code file, one per line, as line number, mnemonic,
 * parameter map and any comment, so the parser's output can be checked by eye.
 */
package com.lanririx.cnc.gcode;

import java.nio.file.Path;
import java.util.List;

public class Test {

    public static void main(String[] args) throws Exception {
        // Change the path to any file you want to parse
        Path path = args.length > 0 ? Path.of(args[0]) : Path.of("src/test/resources/example.gcode");

        GCodeFileReader reader = new GCodeFileReader();
        List<GCodeInstruction> instructions = reader.read(path);

        for (GCodeInstruction instruction : instructions) {
            System.out.println(format(instruction));
        }
    }

    private static String format(GCodeInstruction instruction) {
        StringBuilder sb = new StringBuilder();
        // Output looks like '12 | G1 {G=1.0, X=10.0, F=1500.0} ; rough'. The map shows every word
        // in line order, the command letter included.
        sb.append(instruction.getLineNumber())
          .append(" | ")
          .append(instruction.getMnemonic())
          .append(" ")
          .append(instruction.getParameters());
        if (instruction.getComment() != null) {
            sb.append(" ; ").append(instruction.getComment());
        }
        return sb.toString();
    }
}
