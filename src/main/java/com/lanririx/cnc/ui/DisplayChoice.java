/*
 * Wraps values shown in a JComboBox so that a selection can be read and set by the value itself:
 * equality and hash depend only on the wrapped value, so a newly built wrapper matches an existing
 * item.
 */
package com.lanririx.cnc.ui;

import java.util.Objects;

import javax.swing.JComboBox;

/** Combo-box wrapper whose equality follows the wrapped value. */
final class DisplayChoice<T> {
    private final T value;
    DisplayChoice(T value) { this.value = value; }

    static <T> T selected(JComboBox<DisplayChoice<T>> box) {
        int index = box.getSelectedIndex();
        // A negative index means nothing is selected, which yields null.
        return index < 0 ? null : box.getItemAt(index).value;
    }

    static <T> void select(JComboBox<DisplayChoice<T>> box, T value) {
        box.setSelectedItem(value == null ? null : new DisplayChoice<>(value));
    }

    @Override public String toString() { return value.toString(); }
    @Override public boolean equals(Object object) {
        return object instanceof DisplayChoice<?> choice && Objects.equals(value, choice.value);
    }
    @Override public int hashCode() { return Objects.hashCode(value); }
}
