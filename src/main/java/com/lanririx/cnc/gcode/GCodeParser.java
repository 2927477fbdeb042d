/*
 * Turns one line of G-Code text into at most one typed instruction. parseLine first extracts the
 * comments and strips them from the line. It tokenises the rest into letter-number words and
 * merges all words into a parameter map. It then takes the first G, M or T word as the command and
 * dispatches on its letter and integer code to the matching instruction class. Lines with no
 * command become a feed-rate or unknown instruction. No state is kept between lines, so one
 * instance can be reused.
 */
package com.lanririx.cnc.gcode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GCodeParser {
    /**
     * A word is one letter followed by an optionally signed number. A number starting with a dot,
     * such as 'X.5', or with an exponent is not matched, and text that doesn't fit is skipped
     * silently.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("([A-Z])([+-]?\\d+(?:\\.\\d+)?)");
    /**
     * The lazy match takes each pair separately, so '(a) X1 (b)' yields two comments instead of
     * one spanning X1.
     */
    private static final Pattern PAREN_COMMENT = Pattern.compile("\\((.*?)\\)");

    public Optional<GCodeInstruction> parseLine(String rawLine, int lineNumber) {
        String comment = extractComment(rawLine);
        String cleaned = stripComments(rawLine);
        // A blank or comment-only line yields empty, so the reader drops it together with its
        // comment.
        if (cleaned.isBlank()) {
            return Optional.empty();
        }
        List<Word> words = tokenize(cleaned);
        // Non-blank text with no recognisable word, such as '%' or 'X.5', also yields nothing.
        if (words.isEmpty()) {
            return Optional.empty();
        }

        // All words go into the map, the command word included. A repeated letter keeps its last
        // value, so 'G1 G0' stores G=0.0 while the command stays G1.
        Map<Character, Double> parameters = collectParameters(words);
        Word command = findPrimaryCommand(words);
        if (command == null) {
            // line contains only modal parameters such as F or aux parameters
            if (parameters.containsKey('F')) {
                return Optional.of(new SetFeedRateInstruction(lineNumber, comment, parameters));
            }
            // Other command-less lines, such as 'X10 Y5', are kept as an unknown instruction named
            // '?' instead of being dropped.
            return Optional.of(new UnknownInstruction("?", lineNumber, comment, parameters));
        }

        if (command.letter == 'G') {
            return Optional.of(parseGCode(command, lineNumber, comment, parameters));
        }
        if (command.letter == 'M') {
            return Optional.of(parseMCode(command, lineNumber, comment, parameters));
        }
        if (command.letter == 'T') {
            // intValue truncates toward zero, so 'T2.7' becomes tool 2 with mnemonic 'T2'.
            int tool = command.value.intValue();
            return Optional.of(new ToolChangeInstruction(lineNumber, comment, parameters, tool, "T" + tool));
        }

        return Optional.of(new UnknownInstruction(command.toString(), lineNumber, comment, parameters));
    }

    /**
     * Dispatch uses only the integer part of the G value, so 'G1.5' is treated as G1. Codes
     * outside the table become an unknown instruction named from that integer, such as 'G64'.
     */
    private GCodeInstruction parseGCode(Word command, int lineNumber, String comment, Map<Character, Double> parameters) {
        int code = command.value.intValue();
        return switch (code) {
            case 0 -> new RapidMoveInstruction(lineNumber, comment, parameters);
            case 1 -> new LinearMoveInstruction(lineNumber, comment, parameters);
            case 2 -> new ArcMoveInstruction(ArcMoveInstruction.Direction.CLOCKWISE, lineNumber, comment, parameters);
            case 3 -> new ArcMoveInstruction(ArcMoveInstruction.Direction.COUNTER_CLOCKWISE, lineNumber, comment, parameters);
            case 20 -> new UnitModeInstruction(UnitModeInstruction.UnitMode.IMPERIAL_INCH, lineNumber, comment, parameters);
            case 21 -> new UnitModeInstruction(UnitModeInstruction.UnitMode.METRIC_MM, lineNumber, comment, parameters);
            case 90 -> new CoordinateModeInstruction(CoordinateModeInstruction.Mode.ABSOLUTE, lineNumber, comment, parameters);
            case 91 -> new CoordinateModeInstruction(CoordinateModeInstruction.Mode.INCREMENTAL, lineNumber, comment, parameters);
            case 92 -> new SetPositionInstruction(lineNumber, comment, parameters);
            default -> new UnknownInstruction("G" + command.value.intValue(), lineNumber, comment, parameters);
        };
    }

    private GCodeInstruction parseMCode(Word command, int lineNumber, String comment, Map<Character, Double> parameters) {
        int code = command.value.intValue();
        return switch (code) {
            case 3 -> new SpindleOnInstruction(SpindleOnInstruction.Direction.CLOCKWISE, lineNumber, comment, parameters);
            case 4 -> new SpindleOnInstruction(SpindleOnInstruction.Direction.COUNTER_CLOCKWISE, lineNumber, comment, parameters);
            case 5 -> new SpindleOffInstruction(lineNumber, comment, parameters);
            // M6 only reaches this branch when M comes before T on the line. 'M6 T3' gives tool 3
            // with mnemonic M6, while 'T3 M6' is caught earlier by the T branch as 'T3'. 'M6'
            // alone names no tool and gives -1.
            case 6 -> {
                int tool = parameters.getOrDefault('T', -1.0).intValue();
                yield new ToolChangeInstruction(lineNumber, comment, parameters, tool, "M6");
            }
            // M2 and M30 share one class and each keeps its own mnemonic.
            case 2, 30 -> new ProgramEndInstruction("M" + code, lineNumber, comment, parameters);
            default -> new UnknownInstruction("M" + code, lineNumber, comment, parameters);
        };
    }

    private String stripComments(String rawLine) {
        // Parenthesised comments are removed before everything after the first semicolon is
        // dropped, so a ';' inside parentheses does not cut off the rest of the line.
        String withoutParen = PAREN_COMMENT.matcher(rawLine).replaceAll(" ");
        String withoutSemicolon = withoutParen.split(";", 2)[0];
        return withoutSemicolon.trim();
    }

    /**
     * Joins every parenthesised comment and then the semicolon tail with single spaces; 'G1 (a) X1
     * ; b' gives 'a b'.
     */
    private String extractComment(String rawLine) {
        StringBuilder comment = new StringBuilder();
        Matcher paren = PAREN_COMMENT.matcher(rawLine);
        while (paren.find()) {
            if (comment.length() > 0) {
                comment.append(' ');
            }
            comment.append(paren.group(1).trim());
        }
        int semicolon = rawLine.indexOf(';');
        if (semicolon >= 0) {
            if (comment.length() > 0) {
                comment.append(' ');
            }
            comment.append(rawLine.substring(semicolon + 1).trim());
        }
        // Returns null rather than an empty string when nothing was found, so an empty '()' or a
        // bare ';' produces no comment.
        return comment.length() == 0 ? null : comment.toString();
    }

    private List<Word> tokenize(String cleaned) {
        // Uppercasing with Locale.ROOT lets 'g1 x10' parse like 'G1 X10' whatever the default
        // locale is.
        Matcher matcher = WORD_PATTERN.matcher(cleaned.toUpperCase(Locale.ROOT));
        List<Word> words = new ArrayList<>();
        while (matcher.find()) {
            // Every value is parsed as a double, so 'G1' is stored as 1.0.
            words.add(new Word(matcher.group(1).charAt(0), Double.parseDouble(matcher.group(2))));
        }
        return words;
    }

    private Map<Character, Double> collectParameters(List<Word> words) {
        Map<Character, Double> params = new LinkedHashMap<>();
        for (Word word : words) {
            params.put(word.letter, word.value);
        }
        return params;
    }

    /**
     * Returns the first G, M or T word in line order. Later command words on the same line survive
     * only as map entries.
     */
    private Word findPrimaryCommand(List<Word> words) {
        for (Word word : words) {
            if (word.letter == 'G' || word.letter == 'M' || word.letter == 'T') {
                return word;
            }
        }
        return null;
    }

    private record Word(char letter, Double value) {
        @Override
        public String toString() {
            return "" + letter + value;
        }
    }
}
