/*
 * Delegates to a DefaultListCellRenderer and, for each StrategyType row that begins a run with a
 * new roughing flag, wraps the cell in a panel with a bold Roughing or Finishing header above it.
 * Each row is compared with the previous model element, so every contiguous run gets one header.
 * Index -1, the closed combo's own display, never gets a header.
 */
package com.lanririx.cnc.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/** Shows strategy types with a Roughing/Finishing header at the start of each group. */
public final class StrategyTypeRenderer implements ListCellRenderer<Object> {
  /**
   * DefaultListCellRenderer returns itself, so the same component is reused for every row and
   * placed into a new panel whenever a header is needed.
   */
  private final DefaultListCellRenderer item = new DefaultListCellRenderer();

  /**
   * Returns the same box so it can be wrapped around the constructor call.
   */
  public static <T> JComboBox<T> install(JComboBox<T> box) {
    box.setRenderer(new StrategyTypeRenderer());
    return box;
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index,
      boolean selected, boolean focused) {
    Component cell = item.getListCellRendererComponent(list, value, index, selected, focused);
    if (index < 0 || !(value instanceof StrategyType)) {
      return cell;
    }
    StrategyType type = (StrategyType) value;
    if (!startsGroup(list, index, type)) {
      return cell;
    }
    JLabel header = new JLabel(type.getRoleLabel());
    header.setFont(header.getFont().deriveFont(Font.BOLD));
    header.setForeground(UIManager.getColor("Label.disabledForeground"));
    // The first header gets 2 px of top padding and later headers 6 px, to space the groups apart.
    header.setBorder(BorderFactory.createEmptyBorder(index == 0 ? 2 : 6, 4, 2, 4));
    JPanel group = new JPanel(new BorderLayout());
    group.setBackground(list.getBackground());
    group.add(header, BorderLayout.NORTH);
    group.add(cell, BorderLayout.CENTER);
    return group;
  }

  private static boolean startsGroup(JList<?> list, int index, StrategyType type) {
    if (index == 0) {
      return true;
    }
    Object previous = list.getModel().getElementAt(index - 1);
    // A previous element that is not a StrategyType also starts a new group.
    return !(previous instanceof StrategyType p) || p.isRoughing() != type.isRoughing();
  }
}
