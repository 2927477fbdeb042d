/*
 * Reads the file named by the first argument, or a default relative path, through GCodeFileReader.
 * It then makes three passes over the instructions: counting UnknownInstruction results,
 * collecting their distinct mnemonics, and tallying every mnemonic. All results go to standard
 * output.
 */
package com.lanririx.cnc.gcode;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Utility entry point that parses a G-Code file and prints a summary
 * highlighting unknown instructions and the most frequent mnemonics.
 */
public class ParserCheck {

    public static void main(String[] args) throws Exception {
        // The default path resolves against the working directory, so running from elsewhere fails
        // with an IOException from the reader.
        Path path = args.length > 0 ? Path.of(args[0]) : Path.of("src/test/resources/example.gcode");

        GCodeFileReader reader = new GCodeFileReader();
        List<GCodeInstruction> instructions = reader.read(path);

        long unknownCount = instructions.stream()
            .filter(instruction -> instruction instanceof UnknownInstruction)
            .count();

        // A TreeSet removes duplicates and sorts the mnemonics in string order, so 'G64' prints
        // before 'M7'.
        Set<String> unknownMnemonics = instructions.stream()
            .filter(instruction -> instruction instanceof UnknownInstruction)
            .map(GCodeInstruction::getMnemonic)
            .collect(Collectors.toCollection(TreeSet::new));

        // The LinkedHashMap keeps first-seen order. The stream sort is stable, so this order
        // decides how mnemonics with equal counts are listed.
        Map<String, Long> counts = new LinkedHashMap<>();
        for (GCodeInstruction instruction : instructions) {
            counts.put(instruction.getMnemonic(), counts.getOrDefault(instruction.getMnemonic(), 0L) + 1);
        }

        System.out.println("File: " + path.toAbsolutePath());
        System.out.println("Total parsed instructions: " + instructions.size());
        System.out.println("Unknown instructions: " + unknownCount);
        if (!unknownMnemonics.isEmpty()) {
            System.out.println("Unknown mnemonics: " + unknownMnemonics);
        }

        System.out.println("Top mnemonics:");
        // Sorts by count, highest first, and keeps at most ten entries.
        counts.entrySet().stream()
            .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
            .limit(10)
            .forEach(entry -> System.out.println("  " + entry.getKey() + ": " + entry.getValue()));
    }
}
