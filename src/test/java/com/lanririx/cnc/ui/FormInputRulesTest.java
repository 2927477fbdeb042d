/*
 * The checks behind the forms' refusals: the wizard's and the Stock dock's positive stock sizes,
 * and the grouped numbers ("2 400.000") that the strategy editor shows and reads back.
 */
package com.lanririx.cnc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FormInputRulesTest {
    @Test
    void stockSizesMustBeFinitePositiveNumbers() {
        for (String refused : new String[] {"-30", "0", "", "  ", "abc", "NaN", "Infinity"})
            assertEquals("Stock diameter must be a finite number greater than 0.",
                    ValidationFeedback.positive(refused, "Stock diameter"), refused);
        assertNull(ValidationFeedback.positive(" 30 ", "Stock diameter"));
        assertNull(ValidationFeedback.nonNegative("0", "Allowance"));
    }

    @Test
    void groupedNumbersReadBackOnlyInThousands() {
        assertNull(ValidationFeedback.groupedPositive("2 400.000", "Cutting"));
        assertEquals(12345.6, UiNumbers.parseGrouped("12\u00A0345.6"));
        assertNotNull(ValidationFeedback.groupedPositive("1234 567", "Cutting"));
    }
}
