/*
 * Formats and parses UI numbers that group thousands with a narrow no-break space and use a point
 * as the decimal separator. decimals and integer produce display text, and parseGrouped accepts
 * user text grouped with spaces, no-break spaces or narrow no-break spaces. groupFieldText and
 * strategyFields restore that grouping in strategy-editor text fields when they lose focus.
 */
package com.lanririx.cnc.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** UI number formatting using narrow no-break space thousands groups and a decimal point. */
public final class UiNumbers {
    private UiNumbers() {}

    /** Creates a fixed-precision decimal format with a narrow no-break group separator. */
    public static DecimalFormat decimals(int places) {
        // Locale.ROOT fixes the point as the decimal separator whatever the user's locale. places
        // must be non-negative because String.repeat throws on a negative count; for example, 3
        // gives the pattern #,##0.000.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        symbols.setGroupingSeparator('\u202F');
        return new DecimalFormat("#,##0" + (places == 0 ? "" : "." + "0".repeat(places)), symbols);
    }

    public static String integer(long value) { return decimals(0).format(value); }

    /** Right-aligns the field and sets its minimum width to fit a grouped sample value. */
    public static JTextField rightAligned(JTextField field) {
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        Insets insets = field.getInsets();
        // Sizing from a sample value such as 12 345.678 keeps the field wide enough for it; the
        // current minimum height is kept.
        int valueWidth = field.getFontMetrics(field.getFont()).stringWidth("00\u202F000.000");
        field.setMinimumSize(new Dimension(valueWidth + insets.left + insets.right,
                field.getMinimumSize().height));
        return field;
    }

    public static void rightAlign(JTextField... fields) {
        for (JTextField field : fields) rightAligned(field);
    }

    /** Parses a number that may use space-separated thousands groups. */
    public static double parseGrouped(String raw) {
        // Trims ASCII whitespace, no-break spaces and narrow no-break spaces from both ends before
        // any checks; a null raw throws.
        String text = raw.replaceAll("^[\\s\\u00A0\\u202F]+|[\\s\\u00A0\\u202F]+$", "");
        // Inner separators are accepted only in strict groups of 1 to 3 leading digits followed by
        // groups of exactly 3. For example, 12 345.6 parses to 12345.6, while 1234 567 throws.
        // Text with no inner separator goes straight to Double.parseDouble.
        if (text.matches(".*[ \\u00A0\\u202F].*")) {
            if (!text.matches("[+-]?[0-9]{1,3}(?:[ \\u00A0\\u202F][0-9]{3})+(?:\\.[0-9]*)?(?:[eE][+-]?[0-9]+)?")) {
                throw new NumberFormatException("Invalid thousands grouping: " + raw);
            }
            text = text.replace(" ", "").replace("\u00A0", "").replace("\u202F", "");
        }
        return Double.parseDouble(text);
    }

    /** Formats a strategy numeric value for display and leaves null blank. */
    public static String strategyNumber(Double value) {
        // Three fixed decimals, so 1234.5 becomes 1 234.500; NaN comes back as NaN because
        // groupFieldText leaves non-finite values alone.
        return value == null ? "" : groupFieldText(String.format(Locale.ROOT, "%.3f", value));
    }

    /** Groups digits in a valid strategy-editor number while preserving its decimal digits. */
    static String groupFieldText(String raw) {
        double value = parseGrouped(raw);
        // Non-finite results are returned untouched; malformed text has already thrown in
        // parseGrouped.
        if (!Double.isFinite(value)) return raw;
        String text = raw.strip().replace(" ", "")
                .replace("\u00A0", "")
                .replace("\u202F", "");
        // Forms that Double.parseDouble accepts but this pattern rejects are returned without
        // separators and are not regrouped.
        if (!text.matches("[+-]?[0-9]+(?:\\.[0-9]*)?(?:[eE][+-]?[0-9]+)?")) return text;
        int start = text.startsWith("+") || text.startsWith("-") ? 1 : 0;
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
        StringBuilder formatted = new StringBuilder(text.substring(0, start));
        // Inserts a separator before each digit whose count of remaining integer digits is a
        // multiple of 3. For -1234567.5 the separators land before 2 and 5, giving -1 234 567.5.
        // Fraction and exponent are copied unchanged.
        for (int i = start; i < end; i++) {
            if (i > start && (end - i) % 3 == 0) formatted.append('\u202F');
            formatted.append(text.charAt(i));
        }
        return formatted.append(text.substring(end)).toString();
    }

    /** Right-aligns the fields and regroups their digits when focus is lost. */
    static void strategyFields(JTextField... fields) {
        rightAlign(fields);
        for (JTextField field : fields) {
            field.addFocusListener(new FocusAdapter() {
                @Override public void focusLost(FocusEvent event) {
                    try {
                        double value = parseGrouped(field.getText());
                        if (Double.isFinite(value)) {
                            String formatted = groupFieldText(field.getText());
                            // The text is set only when regrouping changes it, which avoids
                            // needless document edits.
                            if (!formatted.equals(field.getText())) field.setText(formatted);
                        }
                    } catch (NumberFormatException ignored) {
                        // Malformed input is left unchanged.
                    }
                }
            });
        }
    }
}
