/*
 * Edits one StrategySlotConfig in place: the checkbox and the two combo boxes write each user
 * change straight into that shared config, then call the optional ChangeListener. The constructor
 * builds the widgets, lays them out and copies the config into them before installing listeners,
 * so the initial selections neither write back nor notify. syncFromModel later pushes model
 * changes into the widgets, and setBitLabels refills the bit list. A text line under the form
 * summarizes the slot's parameters, with wording chosen by strategy type.
 */
package com.lanririx.cnc.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor panel for a single strategy slot.
 */
public class StrategySlotPanel extends JPanel {

  /**
   * Shared with the caller and mutated in place by the listeners; getConfig returns this same
   * instance.
   */
  private final StrategySlotConfig config;
  private final JCheckBox enabledCheck;
  private final JComboBox<StrategyType> strategyBox;
  private final JComboBox<String> bitBox;
  private boolean refillingBitLabels;
  private final JLabel parameterSummary = new JLabel();
  /**
   * May be null; notifyChanged checks before calling it.
   */
  private final ChangeListener changeListener;

  public interface ChangeListener {
    void onSlotChanged();
  }

  public StrategySlotPanel(StrategySlotConfig config, ChangeListener changeListener) {
    this.config = config;
    this.changeListener = changeListener;
    this.enabledCheck = new JCheckBox(slotLabel(config), config.isEnabled());
    this.strategyBox = StrategyTypeRenderer.install(new JComboBox<>(StrategyType.values()));
    this.bitBox = new JComboBox<>();

    FormHelp.apply(strategyBox, "strategy.type");
    FormHelp.apply(bitBox, "strategy.bit");
    FormHelp.set(enabledCheck, "Include this strategy in Process; execution follows the displayed list order.");

    setLayout(new GridBagLayout());
    setOpaque(false);
    buildLayout();
    applyConfigToUi();
    installListeners();
  }

  public void setBitLabels(List<String> labels) {
    refillingBitLabels = true;
    try {
      bitBox.removeAllItems();
      // A null list is treated like an empty one, so the box then holds only the placeholder.
      List<String> safe = labels == null ? new ArrayList<String>() : labels;
      if (safe.isEmpty()) {
        // The bit listener ignores this placeholder text, so it is never stored in the config.
        bitBox.addItem("Select bit...");
        bitBox.setSelectedIndex(0);
      } else {
        for (String label : safe) {
          bitBox.addItem(label);
        }
      }
      if (config.getBitLabel() != null) {
        // On a non-editable combo box, a label that is not in the list leaves the current selection
        // unchanged.
        bitBox.setSelectedItem(config.getBitLabel());
      }
    } finally {
      refillingBitLabels = false;
    }
  }

  public StrategySlotConfig getConfig() {
    return config;
  }

  public void syncFromModel() {
    // setSelected does not fire the checkbox's ActionListener, so this step neither writes back
    // nor notifies.
    enabledCheck.setSelected(config.isEnabled());
    applyConfigToUi();
  }

  /**
   * Builds five rows: the checkbox spanning both columns, the Type and Bit label/field pairs, a
   * fixed heading, and the summary spanning both columns.
   */
  private void buildLayout() {
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 2, 2, 2);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    add(enabledCheck, c);
    c.gridy++;
    // Resetting the span to 1 is needed, or the label would cover both columns and the field would
    // overlap it.
    c.gridwidth = 1;
    add(new JLabel("Type"), c);
    c.gridx = 1;
    add(strategyBox, c);
    c.gridx = 0;
    c.gridy++;
    add(new JLabel("Bit"), c);
    c.gridx = 1;
    add(bitBox, c);
    c.gridx = 0;
    c.gridy++;
    // Both remaining rows span two columns, and gridx is already 0.
    c.gridwidth = 2;
    add(new JLabel("Parameters: defaults"), c);
    c.gridy++;
    add(parameterSummary, c);
  }

  private void applyConfigToUi() {
    strategyBox.setSelectedItem(config.getStrategyType());
    // A null bit label keeps whatever the box currently shows.
    if (config.getBitLabel() != null) {
      bitBox.setSelectedItem(config.getBitLabel());
    }
    setEnabledState(config.isEnabled());
    updateParameterSummary();
  }

  private void installListeners() {
    enabledCheck.addActionListener(e -> {
      config.setEnabled(enabledCheck.isSelected());
      // Unchecking also greys out the type and bit boxes, so the slot cannot be edited while
      // excluded.
      setEnabledState(enabledCheck.isSelected());
      notifyChanged();
    });
    strategyBox.addActionListener(e -> {
      StrategyType type = (StrategyType) strategyBox.getSelectedItem();
      // The selection can be null when nothing is selected, and a null type is never written.
      if (type != null) {
        config.setStrategyType(type);
        notifyChanged();
      }
    });
    bitBox.addActionListener(e -> {
      Object selection = bitBox.getSelectedItem();
      if (!refillingBitLabels && selection != null && !"Select bit...".equals(selection)) {
        config.setBitLabel(selection.toString());
        notifyChanged();
      }
    });
  }

  private void setEnabledState(boolean enabled) {
    strategyBox.setEnabled(enabled);
    bitBox.setEnabled(enabled);
  }

  private void notifyChanged() {
    // The summary is refreshed on every change before the listener runs.
    updateParameterSummary();
    if (changeListener != null) {
      changeListener.onSlotChanged();
    }
  }

  private void updateParameterSummary() {
    double approachAllowance = config.getApproachAllowanceMm();
    double indexStep = config.getIndexStepDeg();
    StrategySlotConfig.RotaryAxis axis = config.getRotaryAxis();
    // For types without their own case, e.g. axis null, allowance 0.5, step 15, this gives "Axis ?
    // · Allow 0.500 mm · Step 15.0°". This format uses the default locale, while the later ones
    // use Locale.ROOT.
    String summary = String.format("Axis %s \u00b7 Allow %.3f mm \u00b7 Step %.1f\u00b0",
        axis == null ? "?" : axis.name(), approachAllowance, indexStep);
    // At most one of these type checks matches, and it replaces the default text. For example,
    // allowance 0.2 and stepover 1.25 give "Y · Allow 0.200 mm · Arc step 1.250 mm · " followed by
    // the milling direction.
    if (config.getStrategyType() == StrategyType.LONGITUDINAL_ROUGHING) {
      summary = String.format(Locale.ROOT,
          "Y \u00b7 Allow %.3f mm \u00b7 Arc step %.3f mm \u00b7 %s",
          approachAllowance, config.getStepoverMm(), config.getMillingDirection());
    }
    if (config.getStrategyType() == StrategyType.LONGITUDINAL_FINISHING) {
      summary = "Y \u00b7 Arc step " + UiNumbers.strategyNumber(config.getStepoverMm())
          + " mm \u00b7 Profile tolerance "
          + UiNumbers.strategyNumber(config.getLongitudinalToleranceMm()) + " mm";
    }
    if (config.getStrategyType() == StrategyType.ADAPTIVE_SCALLOP_FINISHING) {
      summary = String.format(Locale.ROOT,
          "Y \u00b7 Crest %.3f mm \u00b7 %s \u00b7 Rest 90\u00b0",
          config.getScallopHeightMm(), config.getFinishingVersion());
    }
    if (config.getStrategyType() == StrategyType.RIDGE_VALLEY_FINISHING) {
      summary = String.format(Locale.ROOT,
          "XYZ/B \u00b7 Step %.3f mm \u00b7 %d extra / side",
          config.getStepoverMm(), config.getDetailExtraPasses());
    }
    parameterSummary.setText(summary);
  }

  private String slotLabel(StrategySlotConfig cfg) {
    String role;
    // Slots 1 and 2 are labelled Roughing, 3 Finishing, and any other index Strategy, e.g. index 3
    // gives "Slot 3 (Finishing)".
    switch (cfg.getSlotIndex()) {
      case 1:
        role = "Roughing";
        break;
      case 2:
        role = "Roughing";
        break;
      case 3:
        role = "Finishing";
        break;
      default:
        role = "Strategy";
        break;
    }
    return "Slot " + cfg.getSlotIndex() + " (" + role + ")";
  }
}
