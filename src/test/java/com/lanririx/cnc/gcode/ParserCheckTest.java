/*
 * Runs ParserCheck and Test, the two G-code command-line tools, on the sample file that the README
 * names, and checks what they print.
 */
package com.lanririx.cnc.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class ParserCheckTest {
    /** Maven runs tests from the repository root, where the tools' own default lies too. */
    private static final String SAMPLE = "src/test/resources/example.gcode";

    @Test
    void summaryCountsUnknownWordsAndListsTheTopTenStably() throws Exception {
        // subList drops the first printed line, which is not checked.
        List<String> lines = run(() -> ParserCheck.main(new String[] {SAMPLE}));
        // The exact list pins both the counts and the order of mnemonics with equal counts; the
        // unknown G64 is reported separately and is not among the ten.
        assertEquals(List.of("Total parsed instructions: 18", "Unknown instructions: 1", "Unknown mnemonics: [G64]",
                "Top mnemonics:", "  G0: 3", "  G1: 3", "  G90: 2", "  G21: 1", "  G92: 1", "  T1: 1", "  M3: 1",
                "  G2: 1", "  G3: 1", "  G91: 1"), lines.subList(1, lines.size()));
    }

    @Test
    void dumpShowsEachInstructionWithItsSourceLine() throws Exception {
        // The class is fully qualified because the simple name Test already refers to the JUnit
        // annotation.
        List<String> lines = run(() -> com.lanririx.cnc.gcode.Test.main(new String[] {SAMPLE}));
        // The dump prints one line per parsed instruction, which matches the 18 in the summary.
        assertEquals(18, lines.size());
        // Each line shows the source line, the mnemonic, its words, then any comment after a
        // semicolon.
        assertEquals("2 | G21 {G=21.0} ; millimetres", lines.get(0));
        assertTrue(lines.contains("11 | G2 {G=2.0, X=25.0, Y=10.0, I=0.0, J=5.0}"), lines.toString());
        assertTrue(lines.contains("16 | G64 {G=64.0, P=0.05} ; path blending: not known to the parser"), lines.toString());
    }

    /**
     * Runnable cannot throw checked exceptions, and both main methods declare them.
     */
    private interface Main {
        void run() throws Exception;
    }

    private static List<String> run(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            // Restoring System.out in finally keeps later output going to the real console even
            // when main throws.
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
