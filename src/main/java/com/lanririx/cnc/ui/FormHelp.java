/*
 * Maps form field ids to help sentences and installs that text on Swing components, so forms call
 * apply with an id instead of repeating strings. set stores the plain text as a client property
 * and shows an HTML version, either as the tooltip or through ValidationFeedback. It also gives
 * assistive technologies the plain text and repeats the tooltip on the inner editors of spinners
 * and editable combo boxes. apply and text both read the same map, and neither touches a component
 * for an id without an entry.
 */
package com.lanririx.cnc.ui;

import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class FormHelp {
  private FormHelp() {}

  /**
   * Keys use a dotted prefix per screen: strategy, strategies, main, model, simulation,
   * preferences, bit-library, analysis, processing-report and high-quality. Map.ofEntries builds
   * an immutable map and throws IllegalArgumentException for a repeated key while the class
   * initialises, so every new id must be unique. It also throws NullPointerException on get(null),
   * so apply and text need a non-null id. Texts are plain sentences; the HTML conversion happens
   * only in set, never in the stored strings.
   */
  private static final Map<String, String> HELP = Map.ofEntries(
      Map.entry("strategy.type",
          "Machining pattern, grouped by role. Roughing removes stock and leaves an allowance; finishing follows the surface."
              + " Indexed uses fixed B angles; Parallel follows rotary passes; Longitudinal cuts along Y with B fixed,"
              + " returning clear between lines. A new strategy takes the chosen type's starting values until one is edited."
              + " Changing it requires a new Process."),
      Map.entry("strategy.axis",
          "Stock rotation axis in model coordinates (X/Y/Z); Y is the normal axial setup. This differs from the rotary B address in exported G-code."),
      Map.entry("strategy.bit",
          "Tool from Bit Library. Its physical shape is used for clearance, material removal and export grouping."),
      Map.entry("strategy.depth", "Radial depth of each machining layer, in mm; enter a finite value greater than 0."),
      Map.entry("strategy.reach",
          "Maximum reachable cutting depth, in mm; enter a value greater than 0. Also determines the known cutting envelope for V-bits."),
      Map.entry("strategy.safety-retract",
          "Minimum vertical lift before longitudinal returns, above both connected cutting heights, in mm. Default 5;"
              + " enter a finite value greater than 0. Geometry and remaining stock may require a higher clearance."
              + " Requires a new Process. This is not an absolute Z coordinate or a stock eccentricity measurement."),
      Map.entry("strategy.longitudinal-tolerance",
          "Maximum excess tip height above the protected profile along each certified cut. Minimum 0.001 mm."
              + " Start with near-finished stock. Uncertified portions are skipped. Requires a new Process."),
      Map.entry("strategy.longitudinal-finishing-stepover",
          "Maximum arc spacing between fixed-B passes, measured at the outside of the stock. Requires a new Process."),
      Map.entry("strategy.longitudinal-crest-passes",
          "Adds a local pass midway between base passes where it can lower a crest above the target. Requires a new Process."),
      Map.entry("strategy.longitudinal-crest-target",
          "Residual crest height across passes, in mm. The target guides the extra passes. Verify checks the toolpath independently."),
      Map.entry("strategy.stepover",
          "Spacing between neighbouring cutting passes, in mm; enter a finite value greater than 0."),
      Map.entry("strategy.index-step",
          "Angular spacing between indexed orientations, in degrees: greater than 0 and at most 360. Used only by indexed machining."),
      Map.entry("strategy.allowance",
          "Material allowance to leave around the STL, in mm; 0 or greater. Does not enlarge the physical tool used for stock removal."),
      Map.entry("strategy.cutting-speed",
          "Feed for planned cutting moves, in mm/min; greater than 0. Used by G-code export and nominal time estimates."),
      Map.entry("strategy.air-cut-speed",
          "Indexed feed for cutting strokes that remove no material from the height-map stock, in mm/min;"
              + " greater than 0. Never slower than Cutting. Defaults: 1200 for Indexed Roughing, 2400 for Indexed"
              + " Finishing. The legacy stock keeps the cutting feed."),
      Map.entry("strategy.lift-up-speed",
          "Feed for tool withdrawal moves, in mm/min; enter a finite value greater than 0."),
      Map.entry("strategy.lift-down-speed",
          "Feed for descending approach moves, in mm/min; enter a finite value greater than 0."),
      Map.entry("strategy.safe-speed",
          "Feed for clearance transfers, in mm/min; enter a finite value greater than 0."),
      Map.entry("strategy.index-offset",
          "First indexed B orientation, in degrees: at least 0 and less than 360. The entire revolution is shifted,"
              + " e.g. step 90 and offset 45 gives 45, 135, 225, 315 degrees. Default: 0."),
      Map.entry("strategy.rpm",
          "Spindle rotation speed, in revolutions per minute; enter a finite value greater than 0."),
      Map.entry("main.stock-radius",
          "Radius of the cylindrical stock around the rotary axis, in mm; greater than 0. This is a radius, not a diameter."),
      Map.entry("main.stock-length", "Axial stock length along Y, in mm; enter a finite value greater than 0."),
      Map.entry("main.stock-resolution",
          "Voxel size used by Process and rest machining, in mm; greater than 0. Simulation has a separate resolution."),
      Map.entry("main.fixtures-enabled",
          "Include head and tail fixtures in machining clearance checks and display their envelopes."),
      Map.entry("main.fixture-head-length",
          "Length occupied by the head fixture from the stock head, in mm; 0 or greater."),
      Map.entry("main.fixture-head-radius",
          "Radius of the cylindrical head fixture, in mm; 0 or greater."),
      Map.entry("main.fixture-tail-length",
          "Length occupied by the tail fixture from Y=0, in mm; 0 or greater."),
      Map.entry("main.fixture-tail-radius",
          "Radius of the cylindrical tail fixture, in mm; 0 or greater."),
      Map.entry("model.permutation",
          "Map the STL source axes onto the machine axes before applying scale and alignment."),
      Map.entry("model.scale",
          "Uniform STL scale factor; greater than 0. A value of 1 keeps the source dimensions."),
      Map.entry("model.y-offset",
          "Translation along machine Y, in mm, after alignment. Negative and positive values are accepted."),
      Map.entry("model.flip-y", "Reverse the model along the axial Y direction before alignment."),
      Map.entry("model.align-tail", "Place the model tail at Y=0 before applying the Y offset."),
      Map.entry("model.center-axis",
          "Center the transformed model on the rotary X/Z axis using its bounding cylinder."),
      Map.entry("strategies.search",
          "Filter the strategy list by its displayed text. Filtering does not change execution order or activation."),
      Map.entry("simulation.engine-choice",
          "Engine for the next Simulate: Uniform uses a fixed cell size; Adaptive uses its internal multi-resolution profile. The current result is retained."),
      Map.entry("simulation.voxel-size",
          "Uniform voxel edge length, in mm, for the next Simulate. Choices: 0.25, 0.5, 1 or 2; a saved custom value is preserved. Larger cells use less detail. Independent of Process resolution."),
      Map.entry("simulation.adaptive-resolution",
          "Smallest cell edge for the next Simulate: 0.05, 0.1 or 0.2 mm. Four subdivisions give maximum cells of 0.8, 1.6 or 3.2 mm. The STL band is unchanged. Coarser stock also reduces HQ detail; this is not a global accuracy guarantee."),
      Map.entry("simulation.next-algorithm-choice",
          "Removal kernel for the next Uniform simulation. Reference is the default; Optimized and Spatial are experimental. Adaptive uses its own kernel."),
      Map.entry("simulation.view-rotation",
          "Camera rotation around Y, in degrees. It changes the view only, not machine B or machining inputs."),
      Map.entry("simulation.green-threshold",
          "Maximum outside distance from the STL shown in green, in mm; 0 or greater, no larger than the blue threshold."),
      Map.entry("simulation.blue-threshold",
          "Maximum outside distance shown in blue, in mm; at least the green threshold and no greater than the yellow threshold."),
      Map.entry("simulation.yellow-threshold",
          "Outside distance from which stock is yellow, in mm; at least the blue threshold."),
      Map.entry("simulation.show-result",
          "Show or hide the simulated remaining stock without deleting its result."),
      Map.entry("simulation.show-stl",
          "Overlay the target STL as wireframe for comparison with the simulated stock."),
      Map.entry("simulation.show-toolpaths",
          "Show or hide the calculated machining paths without recalculating them."),
      Map.entry("simulation.show-tool", "Show or hide the tool representation in this view."),
      Map.entry("simulation.solid-faces",
          "Display stock surface faces; turn off to inspect sampled voxel points. Color scale requires solid faces."),
      Map.entry("simulation.stock-frame",
          "Display toolpaths in the rotating stock reference frame. This changes their presentation only."),
      Map.entry("preferences.project-folder",
          "Default folder offered when saving a CNC project. Enter a local directory path or use Browse."),
      Map.entry("preferences.stl-folder",
          "Default folder offered when opening STL models. Enter a local directory path or use Browse."),
      Map.entry("preferences.gcode-folder",
          "Default destination offered for G-code export. Enter a local directory path or use Browse."),
      Map.entry("preferences.cutting-speed",
          "Default cutting feed for new strategy settings, in mm/min; greater than 0."),
      Map.entry("preferences.lift-up-speed",
          "Default withdrawal feed, in mm/min; greater than 0."),
      Map.entry("preferences.lift-down-speed",
          "Default descending approach feed, in mm/min; greater than 0."),
      Map.entry("preferences.safe-move-speed",
          "Default clearance transfer feed, in mm/min; greater than 0."),
      Map.entry("preferences.theme-choice",
          "Application Light/Dark theme for the next startup; independent of CNC rendering and simulation engines."),
      Map.entry("preferences.rendering-choice",
          "Java 2D or OpenGL renderer for the next startup. Rendering HQ requires an effective OpenGL session."),
      Map.entry("preferences.simulation-choice",
          "Removal kernel for the next Uniform simulation. Reference is the default; alternatives are experimental."),
      Map.entry("bit-library.label", "Unique tool name used in strategy selection. Enter a non-empty label."),
      Map.entry("bit-library.maker", "Manufacturer name for this tool; optional descriptive text."),
      Map.entry("bit-library.product", "Manufacturer product identifier; optional descriptive text."),
      Map.entry("bit-library.diameter",
          "Physical cutting/flute diameter, in mm; enter a value greater than 0."),
      Map.entry("bit-library.flute-length",
          "Length of the cutting portion measured from the tool tip, in mm; greater than 0."),
      Map.entry("bit-library.safe-length",
          "Known cylindrical length above the flute, in mm; 0 or greater. Used by clearance envelopes."),
      Map.entry("bit-library.tip-diameter",
          "V-bit tip diameter in mm, greater than 0 and no larger than the flute. "
              + "Measures the bottom circular flat for Flat circular tip, "
              + "or the tangent sphere for Spherical tip (legacy)."),
      Map.entry("bit-library.tip-shape",
          "Flat circular tip: truncated cone with a flat cutting face. "
              + "Spherical tip (legacy): sphere tangent to the cone. "
              + "Changing shape reuses the entered diameter; "
              + "verify this dimension for your tool and run Process again."),
      Map.entry("bit-library.angle",
          "Included cone angle of a V-bit, in degrees; greater than 0 and less than 180. Unused by flat/ball tools."),
      Map.entry("bit-library.speed",
          "Recommended cutting feed, in mm/min; greater than 0."),
      Map.entry("bit-library.type",
          "Physical tool-end geometry: flat, ball or V-bit. Determines which geometry fields apply."),
      Map.entry("analysis.segment",
          "Exact zero-based segment index in the calculated paths. Changes inspection only; enter an index within the displayed bounds."),
      Map.entry("analysis.timeline-mode",
          "Displayed segment range: a selected interval, the last ten segments or the current segment. This does not replay material removal."),
      Map.entry("analysis.show-stl", "Overlay the target model as wireframe in Analysis."),
      Map.entry("analysis.show-toolpaths", "Show or hide the calculated paths in Analysis."),
      Map.entry("analysis.show-tool", "Show or hide the tool at the inspected segment."),
      Map.entry("analysis.stock-frame",
          "Display the programmed path in the rotating stock frame, without changing XYZ/B instructions."),
      Map.entry("processing-report.view-choice",
          "Choose nominal summary, movement details or configured speeds for the same completed Process result."),
      Map.entry("high-quality.material",
          "Presentation material of the finished stock: wood, stone or metal. It changes neither stock nor machining paths."));

  /**
   * Returns the same field so construction and help can be chained; for example, set(new
   * JSpinner(), text) hands back the spinner typed as JSpinner. The text lands in several places
   * in plain and HTML form, and calling set again with new text overwrites each of them.
   */
  public static <T extends JComponent> T set(T field, String text) {
    // Keeps the unconverted help on the component alongside the HTML form used for display.
    field.putClientProperty("cnc.fieldHelp", text);
    // A field that already carries cnc.validationFeedback has its help passed to
    // ValidationFeedback.help instead, so this method never writes that field's own tooltip.
    if (field.getClientProperty("cnc.validationFeedback") != null) {
      // ValidationFeedback receives the HTML form, the same string the tooltip branch below would
      // have used.
      ValidationFeedback.help(field, ValidationFeedback.html(text));
    } else {
      // Without validation feedback, the HTML form becomes the field's own tooltip.
      field.setToolTipText(ValidationFeedback.html(text));
    }
    // The accessible description gets the plain text, not the HTML, whichever branch ran above.
    field.getAccessibleContext().setAccessibleDescription(text);
    // A spinner's editor text field is its own component that sits under the mouse, so it needs
    // the tooltip too; spinners whose editor is not a DefaultEditor are skipped. This runs in both
    // branches, so the editor gets the HTML tooltip directly even when the spinner itself uses
    // validation feedback.
    if (field instanceof JSpinner spinner && spinner.getEditor() instanceof JSpinner.DefaultEditor editor) {
      editor.getTextField().setToolTipText(ValidationFeedback.html(text));
    }
    // Only an editable combo box shows a text editor the user can hover; a combo that is not
    // editable, or an editor component that is not a JComponent, keeps only the combo's own help.
    if (field instanceof JComboBox<?> combo && combo.isEditable()
        && combo.getEditor().getEditorComponent() instanceof JComponent editor) {
      // Like the spinner editor, this is set in both branches above.
      editor.setToolTipText(ValidationFeedback.html(text));
    }
    return field;
  }

  /**
   * Looks up id in HELP and installs it through set; an id without an entry leaves the component
   * unchanged, with no tooltip, property or accessible description written. For example,
   * apply(field, "main.stock-radius") installs the stock radius text, while a misspelled id
   * silently does nothing.
   */
  public static void apply(JComponent field, String id) {
    String help = HELP.get(id);
    if (help != null) {
      set(field, help);
    }
  }

  /**
   * Plain map lookup for code in this package that needs the text without a component; it returns
   * null for an unknown id and throws for a null one.
   */
  static String text(String id) {
    return HELP.get(id);
  }
}
