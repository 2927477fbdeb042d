/*
 * Runs a modal, step-by-step dialog that loads an STL model, positions it, sets up the head and
 * tail attachments, sizes the physical stock and gathers machining settings into one
 * ProjectWizardState. Edits from the model panel, the fixture editor and the text fields are
 * written into that state. Each edit then triggers refreshPreview, which recomputes the minimum
 * stock need and the displayed stock, transform and fixtures and pushes them to the viewport.
 * feedback then rebuilds the issue list and enables or disables the navigation buttons. The shared
 * loading flag stops programmatic text changes from re-entering those refresh and validation
 * paths. Callers construct the dialog, call showDialog, which blocks until the dialog closes, and
 * read the getters when it returns true.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlLoader;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ProjectWizardDialog extends JDialog {

    /**
     * The single state object that every step writes into; callers read it back after showDialog
     * returns.
     */
    private final ProjectWizardState state = new ProjectWizardState();
    private final CncViewport previewPanel;
    private final AppSettings appSettings;
    private final ModelEditorPanel model;
    private final JTextField reserveField = field("minimum-reserve");
    private final JTextField finalScale = field("final-scale");
    /**
     * The two calculated labels show the minimum diameter and length taken from mountingNeed, or a
     * dash when no need could be computed.
     */
    private final JLabel calculatedDiameter = tag(new JLabel("—", SwingConstants.RIGHT), "wizard.calculated-diameter", "value");
    private final JLabel calculatedLength = tag(new JLabel("—", SwingConstants.RIGHT), "wizard.calculated-length", "value");
    private final JLabel finalSize = tag(new JLabel("—"), "wizard.final-size", "value");
    private final JTextArea stockNote = PreparationPanels.note(
            "Replace the suggested values with the dimensions you measured.", "wizard.stock-dimensions-note");
    /**
     * Extra end lengths chosen by dragging the stock end in the fixture editor; refreshPreview and
     * supportOnlyPreview apply them on top of the computed minimum need.
     */
    private PhysicalStockFitting.EndExtensions endExtensions = PhysicalStockFitting.EndExtensions.NONE;
    /**
     * Recomputed on every refreshPreview; it stays null when no model is loaded or when the
     * fitting throws, and fitError then holds the message.
     */
    private PhysicalStockFitting.Need mountingNeed;
    /**
     * Becomes true once the stock fields have been auto-filled from mountingNeed on a
     * stock-or-later step, so later refreshes keep the user's measured values.
     */
    private boolean physicalStockInitialized;
    /**
     * Set when the chuck extension shrinks after the first auto-fill; the next refresh on a
     * stock-or-later step then refills the fields and clears this flag.
     */
    private boolean resetPhysicalStock;
    /**
     * Switches the stock note to the "recheck" text after a forced refill; it is cleared when the
     * stock step is accepted or a new STL is loaded.
     */
    private boolean reviewPhysicalStock;
    private PhysicalStockFitting.Check fitCheck;
    private String fitError;
    /**
     * Starts as NaN so that the first refreshPreview always writes the scale field, because
     * Double.compare(NaN, x) is never 0.
     */
    private double shownScale = Double.NaN;
    private final JLabel previewKind = tag(new JLabel("Model preview"), "wizard.preview-kind", "statusMessage");
    private final FixtureSectionEditor fixtureEditor;
    private final ProjectMachiningPanel machining;
    /**
     * The stock, transform and fixtures actually shown in the preview. The fixture editor's host
     * reads them, and createProject commits the transform and fixtures from these copies rather
     * than from the raw state.
     */
    private StockDefinition displayedStock;
    private StlTransformSettings displayedTransform = new StlTransformSettings();
    private FixtureSettings displayedFixtures = new FixtureSettings();
    private final JLabel stlPathLabel = tag(new JLabel("No STL selected"), "wizard.stl-path", "value");
    private final JLabel errorLabel = tag(new JLabel("Select an STL to begin."), "wizard.status", "statusMessage");
    private final JTextField stockDiameterField = field("stock-diameter");
    private final JTextField stockLengthField = field("stock-length");
    /**
     * Debounce for typing in the stock fields: each keystroke restarts this 180 ms timer, which is
     * made non-repeating in the constructor, so the preview refreshes once typing pauses.
     */
    private final Timer stockPreviewDelay = new Timer(180, event -> updateStockPreviewFromFields());
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final WizardStepHeader stepHeader = new WizardStepHeader();
    private final JButton prevButton = button("Back", "back", "secondaryAction");
    private final JButton nextButton = button("Next", "next", "primaryAction");
    private final JButton doneButton = button("Create project", "create", "primaryAction");
    private final JButton cancelButton = button("Cancel", "cancel", "secondaryAction");
    private final JButton chooseButton = button("Choose STL…", "choose-stl", "secondaryAction");

    private File lastDirectory;
    private StlModel stlModel;
    private String stlFileName = "";
    private boolean approved;
    /**
     * True while the code itself sets field text; listeners, refreshPreview and feedback return
     * early while it is set, which prevents recursive refreshes.
     */
    private boolean loading;
    /**
     * Guards finish so the outcome is recorded and the viewport is closed only once, however many
     * close paths fire.
     */
    private boolean closed;
    /**
     * Index into ProjectWizardState.Step.values(). The code treats 0 as the model step, 1 as the
     * attachment step, 2 and higher as stock and later, and the machining step as the last step.
     */
    private int stepIndex;

    public ProjectWizardDialog(JFrame owner, AppSettings settings, ViewportFactory viewportFactory,
                               File lastDirectory) {
        // Public entry point that supplies the default material library to the package-level
        // constructor.
        this(owner, settings, viewportFactory, lastDirectory, MaterialLibrary.defaults());
    }

    ProjectWizardDialog(JFrame owner, AppSettings settings, ViewportFactory viewportFactory,
                        File lastDirectory, MaterialLibrary materials) {
        // The true argument makes the dialog modal, which is why setVisible in showDialog blocks
        // until the dialog is disposed.
        super(owner, "New project wizard", true);
        this.appSettings = settings;
        this.lastDirectory = lastDirectory;

        // Registers window metadata for UI automation; the client properties declare the outcomes
        // finish can record and that closing counts as CANCELLED.
        CncUiMetadata.window(this, "project-wizard.dialog");
        ((JComponent) getContentPane()).putClientProperty("ui.closePolicy", "CANCELLED");
        ((JComponent) getContentPane()).putClientProperty("ui.availableOutcomes", "CONFIRMED,CANCELLED");
        if (owner != null) {
            ((JComponent) getContentPane()).putClientProperty(
                    "ui.callerWindowInstanceId", ((JComponent) owner.getContentPane()).getClientProperty("ui.windowInstanceId"));
        }
        // The preview starts with stock visible; stockVisible only affects this initial view
        // state.
        previewPanel = viewportFactory.create(viewState(true), "wizard.preparation-viewport");
        previewPanel.setStockDefinitionColor(new Color(0.2f, 0.5f, 0.9f, 0.45f));
        previewPanel.setShowFixtures(true);
        Action choose = new AbstractAction("Replace STL…") {
            @Override public void actionPerformed(ActionEvent e) { chooseStl(); }
        };
        // The first callback is a no-op. The second commits an applied transform into the state
        // and refreshes the preview, so placement changes reach the stock fitting.
        model = new ModelEditorPanel(choose, transform -> { }, transform -> {
            state.setStlTransformSettings(transform);
            refreshPreview();
        }, true);
        // A preparation-state change only revalidates; it does not recompute the preview.
        model.addPropertyChangeListener("cnc.preparationState", event -> feedback());
        // Adapter through which the fixture editor reads the displayed values and writes fixture
        // and stock-end changes back into this dialog.
        fixtureEditor = new FixtureSectionEditor("wizard.", new FixtureSectionEditor.Host() {
            @Override public FixtureSettings fixtures() { return displayedFixtures; }
            @Override public StockDefinition stock() { return displayedStock; }
            @Override public StlModel model() { return stlModel; }
            @Override public StlTransformSettings transform() { return displayedTransform; }
            @Override public boolean editable() { return stlModel != null; }
            // Stock-end dragging is allowed only on the attachment step, and only while a mounting
            // need could be computed.
            @Override public boolean stockEndEditable() { return stepIndex == 1 && mountingNeed != null; }
            @Override public PhysicalStockFitting.EndExtensions endExtensions() {
                return endExtensions;
            }
            @Override public void applyFixtures(FixtureSettings next) {
                next.setEnabled(true);
                state.setFixtureSettings(next);
                refreshPreview();
            }
            @Override public void applyStockEnd(FixtureSectionEditor.StockPosition stock) {
                // If the chuck-side extension shrinks after the stock was auto-filled, the filled
                // length may no longer match. For example, going from 20 to 10 mm sets
                // resetPhysicalStock, so the next stock-step refresh refills the fields and shows
                // the recheck note.
                if (physicalStockInitialized
                        && stock.extensions().chuck() < endExtensions.chuck()) resetPhysicalStock = true;
                endExtensions = stock.extensions();
            }
        }, true);
        // Falls back to a 1 mm voxel size when no settings exist or the configured size is not
        // positive.
        state.setVoxelSizeMm(settings != null && settings.getVoxelSize() > 0
                ? settings.getVoxelSize() : 1.0);
        // Uses 15 mm of chuck reserve when there are no settings; the head attachment length is
        // seeded with the same value.
        double chuckReserve = settings == null ? 15.0 : settings.getChuckReserveMm();
        state.getFixtureSettings().setChuckReserveMm(chuckReserve);
        state.getFixtureSettings().getHead().setLengthMm(chuckReserve);
        // Both ends start with a derived cone connection.
        for (FixtureDefinition f : List.of(state.getFixtureSettings().getHead(),
                state.getFixtureSettings().getTail())) {
            f.getConnection().setDerivedCone(true);
        }
        state.getFixtureSettings().useIndividualActivation();
        fixtureEditor.showSide(true);
        stockPreviewDelay.setRepeats(false);
        // Seeds the reserve field from the state's radial margin and the scale field at 100
        // percent before any listeners exist, so these writes trigger no validation.
        reserveField.setText(Double.toString(state.getStockFitSettings().getRadialMarginMm()));
        finalScale.setText("100.0");
        // The machining panel calls feedback whenever its inputs change, so the Create button
        // follows its validation.
        machining = new ProjectMachiningPanel(settings, materials, this::feedback);
        // The order matters. The layout needs every component built, listeners are attached after
        // the initial texts are set, and updateStep runs last to show step 0 and do the first
        // refreshPreview.
        buildLayout();
        installListeners();
        updateStep();

        // The window close button, Cancel and Escape all go through the overridden dispose, which
        // records CANCELLED.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { dispose(); }
            @Override public void windowOpened(WindowEvent e) { chooseButton.requestFocusInWindow(); }
        });
        getRootPane().registerKeyboardAction(event -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // A width of 1 lets the status label wrap instead of widening the action bar, while its
        // height reserves room for two lines of text.
        errorLabel.setPreferredSize(new Dimension(1, 44));
        setMinimumSize(new Dimension(1000, 650));
        setSize(1450, 900);
        setLocationRelativeTo(owner);
    }

    /**
     * Builds the viewport's initial display flags: model and axes on, wireframe and toolpath off,
     * and the STL edge setting copied from the app settings when they exist.
     */
    private ViewportState viewState(boolean stockVisible) {
        ViewportState s = new ViewportState();
        s.setShowModel(true); s.setShowWireframe(false); s.setShowToolpath(false);
        s.setShowStock(stockVisible); s.setShowAxes(true);
        s.setToolpathFarTransparencyPercent(0);
        if (appSettings != null) {
            s.setStlTriangleEdgesEnabled(appSettings.isStlTriangleEdgesEnabled());
        }
        return s;
    }

    /**
     * Blocks while the modal dialog is open. It returns true only when createProject finished;
     * every other close leaves approved false.
     */
    public boolean showDialog() {
        setVisible(true);
        return approved;
    }

    public ProjectWizardState getState() { return state; }
    public StlModel getSelectedStlModel() { return stlModel; }
    public String getStlFileName() { return stlFileName; }
    public File getLastDirectory() { return lastDirectory; }

    /**
     * Card names must equal the Step enum names, because updateStep shows the card named by the
     * current step.
     */
    private void buildLayout() {
        setLayout(new BorderLayout(12, 12));
        add(stepHeader, BorderLayout.NORTH);

        cardPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        JPanel modelStep = tag(new JPanel(new BorderLayout(0, 12)), "wizard.model-step", "section");
        JPanel picker = new JPanel(new BorderLayout(0, 8));
        picker.add(chooseButton, BorderLayout.NORTH); picker.add(stlPathLabel, BorderLayout.SOUTH);
        modelStep.add(picker, BorderLayout.NORTH); modelStep.add(model, BorderLayout.CENTER);
        cardPanel.add(modelStep, "STL");
        JPanel mountingPanel = new JPanel(new BorderLayout(0, 12));
        JPanel mountingForm = tag(new JPanel(new GridBagLayout()),
                "wizard.mounting-form", "form");
        span(mountingForm, 0, fixtureEditor);
        mountingPanel.add(PreparationPanels.formScroll(mountingForm), BorderLayout.CENTER);
        cardPanel.add(mountingPanel, "PREPARATION");

        JPanel stockPanel = tag(new JPanel(new GridBagLayout()),
                "wizard.physical-stock", "form");
        stockPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        row(stockPanel, 0, "Min. reserve (mm)", reserveField);
        row(stockPanel, 1, "Scale (%)", finalScale);
        row(stockPanel, 2, "Model size (mm)", finalSize);
        span(stockPanel, 3, PreparationPanels.heading("Physical stock", "wizard.stock-dimensions-title"));
        span(stockPanel, 4, stockNote);
        span(stockPanel, 5, stockDimensions());
        JPanel stockPage = new JPanel(new BorderLayout());
        stockPage.add(PreparationPanels.formScroll(stockPanel), BorderLayout.CENTER);
        cardPanel.add(stockPage, "STOCK");

        JPanel machiningPage = new JPanel(new BorderLayout());
        machiningPage.add(PreparationPanels.formScroll(machining), BorderLayout.CENTER);
        cardPanel.add(machiningPage, "MACHINING");

        add(cardPanel, BorderLayout.WEST);
        JPanel previewArea = new JPanel(new BorderLayout(0, 8));
        previewKind.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        previewArea.add(previewKind, BorderLayout.NORTH);
        previewArea.add(previewPanel.component(), BorderLayout.CENTER);
        add(previewArea, BorderLayout.CENTER);
        JPanel south = tag(new JPanel(new BorderLayout(12, 8)), "wizard.actions", "actionBar");
        south.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
        south.add(ValidationFeedback.wrap(errorLabel, "wizard.status"), BorderLayout.NORTH);
        JPanel navigation = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        navigation.add(prevButton); navigation.add(cancelButton); navigation.add(nextButton);
        navigation.add(doneButton);
        south.add(navigation, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);

        chooseButton.addActionListener(e -> chooseStl());
        prevButton.addActionListener(e -> { if (stepIndex > 0) { stepIndex--; updateStep(); } });
        // Advancing checks in order: pending model edits must apply; the attachment step must have
        // no issues; the stock step must pass preparePhysicalStock. The step index then moves only
        // when a model is loaded and the current step is not the last.
        nextButton.addActionListener(e -> {
            if (!model.applyPending()) { feedback(); return; }
            if (stepIndex == 1 && !issues().isEmpty()) { feedback(); return; }
            if (state.getCurrentStep() == ProjectWizardState.Step.STOCK && !preparePhysicalStock()) return;
            if (stlModel != null && !isMachiningStep()) { stepIndex++; updateStep(); }
        });
        cancelButton.addActionListener(e -> dispose());
        doneButton.addActionListener(e -> createProject());
        ValidationFeedback.help(finalScale,
                "Uniform model scale in percent. Changing it never resizes the physical stock or attachment lengths.");
        ValidationFeedback.help(reserveField,
                "Minimum material around the transformed model, radially and at both stock ends; distinct from strategy allowance.");
    }

    /**
     * Lays out a three-column grid: the label in column 0 and the measured field in column 1 come
     * from row, and the calculated value goes in column 2. One constraints object is reused and
     * changed between adds.
     */
    private JPanel stockDimensions() {
        JPanel dimensions = new JPanel(new GridBagLayout());
        GridBagConstraints headings = new GridBagConstraints();
        headings.gridx = 1; headings.gridy = 0; headings.anchor = GridBagConstraints.WEST;
        headings.insets = new Insets(12, 0, 6, 0);
        dimensions.add(new JLabel("Measured"), headings);
        headings.gridx = 2; headings.anchor = GridBagConstraints.EAST; headings.insets.left = 12;
        dimensions.add(new JLabel("Calculated minimum"), headings);

        row(dimensions, 1, "Diameter (mm)", stockDiameterField);
        row(dimensions, 2, "Length (mm)", stockLengthField);
        headings.insets = new Insets(0, 12, 12, 0); headings.gridy = 1;
        dimensions.add(calculatedDiameter, headings);
        headings.gridy = 2;
        dimensions.add(calculatedLength, headings);
        calculatedDiameter.getAccessibleContext().setAccessibleName("Calculated minimum diameter in millimetres");
        calculatedLength.getAccessibleContext().setAccessibleName("Calculated minimum length in millimetres");
        return dimensions;
    }

    /**
     * The reserve and scale fields only revalidate while typing; their values reach the state
     * through CommitText. Stock fields also revalidate on each keystroke, restart the preview
     * debounce, and refresh at once on commit.
     */
    private void installListeners() {
        DocumentListener d = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { feedback(); }
            @Override public void removeUpdate(DocumentEvent e) { feedback(); }
            @Override public void changedUpdate(DocumentEvent e) { feedback(); }
        };
        for (JTextField f : new JTextField[]{reserveField, finalScale}) f.getDocument().addDocumentListener(d);
        ValidationFeedback.watch(reserveField,
                () -> ValidationFeedback.nonNegative(reserveField.getText(), "Minimum reserve"));
        ValidationFeedback.watch(finalScale, () -> ValidationFeedback.positive(finalScale.getText(), "Scale (%)"));
        CommitText.install(reserveField, () -> {
            if (!loading && ValidationFeedback.nonNegative(reserveField.getText(), "Minimum reserve") == null) {
                setReserve(number(reserveField)); refreshPreview();
            }
        });
        CommitText.install(finalScale, this::applyFinalScale);
        for (JTextField f : stockFields()) {
            f.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { dimensionsEdited(); }
                @Override public void removeUpdate(DocumentEvent e) { dimensionsEdited(); }
                @Override public void changedUpdate(DocumentEvent e) { dimensionsEdited(); }
            });
            ValidationFeedback.watch(f, () -> ValidationFeedback.positive(f.getText(), stockLabel(f)));
            CommitText.install(f, this::updateStockPreviewFromFields);
        }
    }

    /**
     * Ignores document events caused by setPhysicalStock writing the fields.
     */
    private void dimensionsEdited() {
        if (loading) return;
        stockPreviewDelay.restart(); feedback();
    }

    /**
     * Shows the card for the current step and updates the header, automation property, button
     * visibility and default button. It then refreshes the preview, because the displayed stock,
     * transform and fixtures depend on stepIndex.
     */
    private void updateStep() {
        state.setCurrentStep(ProjectWizardState.Step.values()[stepIndex]);
        cardLayout.show(cardPanel, state.getCurrentStep().name());
        stepHeader.showStep(stepIndex);
        ((JComponent) getContentPane()).putClientProperty("ui.currentStep", state.getCurrentStep().name());
        // The machining card gets a wider preferred width than the others; the height of 1 leaves
        // vertical sizing to the BorderLayout.
        cardPanel.setPreferredSize(new Dimension(isMachiningStep() ? 645 : 470, 1));
        prevButton.setVisible(stepIndex > 0);
        nextButton.setVisible(!isMachiningStep());
        doneButton.setVisible(isMachiningStep());
        getRootPane().setDefaultButton(isMachiningStep() ? doneButton : nextButton);
        revalidate();
        refreshPreview();
        // Focus is requested after the layout has been revalidated. Step 0 focuses the chooser
        // until a model is loaded, then the placement control.
        SwingUtilities.invokeLater(() -> {
            if (stepIndex == 0 && stlModel == null) chooseButton.requestFocusInWindow();
            else if (stepIndex == 0) model.focusPlacement();
            else if (stepIndex == 1) fixtureEditor.requestFocusInWindow();
            else if (isMachiningStep()) machining.focusMaterial();
            else stockDiameterField.requestFocusInWindow();
        });
    }

    private boolean isMachiningStep() {
        return state.getCurrentStep() == ProjectWizardState.Step.MACHINING;
    }

    /**
     * The preferred STL directory replaces the last-used directory only when it exists as a
     * directory.
     */
    private void chooseStl() {
        File directory = lastDirectory;
        if (appSettings != null && !appSettings.getPreferredStlOpenDir().isBlank()) {
            File configuredDirectory = new File(appSettings.getPreferredStlOpenDir());
            if (configuredDirectory.isDirectory()) directory = configuredDirectory;
        }
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle("Select STL model");
        tag(chooser, "wizard.stl-chooser", "fileChooser");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("STL files (*.stl)", "stl"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        if (file == null) return;
        // The last directory is updated even if loading then fails.
        lastDirectory = file.getParentFile();

        // On success, the stock flags are reset and the stock fields cleared, so the next stock
        // step auto-fills from the new model. On any exception, the previous model and state stay
        // in place and only an error is shown.
        try {
            StlModel loaded = new StlLoader().load(file);
            if (loaded.triangleCount() == 0) throw new IllegalArgumentException("The STL contains no triangles.");
            stlModel = loaded;
            stlFileName = file.getName();
            state.setStlPath(file.getAbsolutePath());
            reviewPhysicalStock = false;
            resetPhysicalStock = false;
            physicalStockInitialized = false;
            setPhysicalStock(0, 0);
            float[] min = loaded.getMinBounds(); float[] max = loaded.getMaxBounds();
            // Stores the raw model extents along X, Y and Z, measured as max minus min bounds
            // before any transform.
            state.setStlSizes(max[0] - min[0], max[1] - min[1], max[2] - min[2]);
            stlPathLabel.setText(stlFileName);
            stlPathLabel.setToolTipText(file.getAbsolutePath());
            model.load(loaded, stlFileName, loaded.triangleCount(), state.getStlTransformSettings());
            refreshPreview(); previewPanel.fitViewToContent();
        } catch (Exception exception) {
            error("Failed to load STL: " + exception.getMessage());
        }
    }

    /**
     * Used by both the debounce timer and commits; stopping the timer avoids a second refresh
     * after a commit.
     */
    private void updateStockPreviewFromFields() {
        if (loading) return;
        stockPreviewDelay.stop();
        refreshPreview();
    }

    /**
     * Writes the state first, then sets the field text with loading raised, so the document
     * listeners skip. A zero value leaves the field blank and others are shown rounded to whole
     * millimetres.
     */
    private void setPhysicalStock(double diameter, double length) {
        stockPreviewDelay.stop();
        state.setStockDiameterMm(diameter);
        state.setStockLengthMm(length);
        loading = true;
        try {
            stockDiameterField.setText(diameter == 0 ? "" : String.format(Locale.ROOT, "%.0f", diameter));
            stockLengthField.setText(length == 0 ? "" : String.format(Locale.ROOT, "%.0f", length));
        } finally { loading = false; }
    }

    /**
     * Central recompute: syncs the scale field, shows the transformed model size, derives the
     * minimum mounting need, and auto-fills or reads the stock. It then builds the displayed
     * stock, transform and fixtures for the current step, pushes them to the viewport and fixture
     * editor, and revalidates.
     */
    private void refreshPreview() {
        if (loading) return;
        FixtureSettings fixtures = state.getFixtureSettings();
        double scale = state.getStlTransformSettings().getUniformScale();
        // Only writes the scale field when the scale has changed, showing it as a percentage, for
        // example 1.5 becomes 150.0. Loading is raised so the field's listeners ignore the write.
        if (Double.compare(shownScale, scale) != 0) {
            loading = true;
            finalScale.setText(Double.toString(scale * 100.0));
            loading = false;
            shownScale = scale;
        }
        if (stlModel == null) {
            finalSize.setText("—");
        } else {
            double[] bounds = StlAlignmentUtil.transformBounds(stlModel.getMinBounds(),
                    stlModel.getMaxBounds(), state.getStlTransformSettings(),
                    StlAlignmentUtil.computeTailOffsetY(stlModel, state.getStlTransformSettings()));
            // The bounds array holds the minimum X, Y and Z followed by the maximum X, Y and Z, so
            // each size is a max minus min.
            finalSize.setText(String.format(Locale.ROOT, "%.2f × %.2f × %.2f",
                    bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2]));
        }
        mountingNeed = null; fitCheck = null; fitError = null;
        double reserve = state.getStockFitSettings().getRadialMarginMm();
        try {
            PhysicalStockFitting.Need minimum = PhysicalStockFitting.minimum(
                    stlModel, state.getStlTransformSettings(), fixtures, reserve);
            mountingNeed = endExtensions.applyTo(minimum);
        } catch (IllegalArgumentException exception) { fitError = exception.getMessage(); }
        // The first time a stock-or-later step has a need, or after a forced reset, the fields are
        // filled by rounding up. For example, a radius of 12.3 gives a diameter of 25 and a length
        // of 87.2 gives 88.
        if (stepIndex >= 2 && mountingNeed != null
                && (!physicalStockInitialized || resetPhysicalStock)) {
            setPhysicalStock(Math.ceil(mountingNeed.radius() * 2),
                    Math.ceil(mountingNeed.length()));
            physicalStockInitialized = true;
            reviewPhysicalStock = resetPhysicalStock;
            resetPhysicalStock = false;
        } else if (stepIndex >= 2 && stockValid()) {
            state.setStockDiameterMm(number(stockDiameterField));
            state.setStockLengthMm(number(stockLengthField));
        }
        stockNote.setText(reviewPhysicalStock
                ? "Chuck moved closer. Recheck stock diameter and length."
                : "Replace the suggested values with the dimensions you measured.");
        calculatedDiameter.setText(mountingNeed == null ? "—"
                : String.format(Locale.ROOT, "%.3f", mountingNeed.radius() * 2));
        calculatedLength.setText(mountingNeed == null ? "—" : mountingNeed.requiredLengthMm());
        StockDefinition stock = new StockDefinition(state.getStockDiameterMm() / 2,
                state.getStockLengthMm(), state.getVoxelSizeMm());
        // On the attachment step the stock is provisional. If the real need fails, a need computed
        // with non-touching attachments is used so the preview can still show the supports.
        boolean provisional = stepIndex == 1;
        PhysicalStockFitting.Need previewNeed = provisional && mountingNeed == null
                ? supportOnlyPreview(fixtures, reserve) : mountingNeed;
        // No stock is shown on the model step. The attachment step shows the provisional need, and
        // later steps show the measured stock built from the state.
        displayedStock = stepIndex == 0 ? null : provisional
                ? previewNeed == null ? null : new StockDefinition(
                        previewNeed.radius(), previewNeed.length(), state.getVoxelSizeMm())
                : stock;
        displayedTransform = stepIndex > 0 && previewNeed != null
                ? previewNeed.placement() : state.getStlTransformSettings();
        displayedFixtures = fixtures.copy();
        // Stretches the chuck cylinder by the measured length beyond the needed length, floored at
        // zero. For example, a 100 mm stock with an 88 mm need gives 12 mm. It then checks whether
        // the reserve still fits with the measured stock.
        if (mountingNeed != null && stepIndex >= 2) {
            PhysicalStockFitting.resizeChuckCylinder(displayedFixtures,
                    Math.max(0, stock.getLengthMm() - mountingNeed.length()));
            try {
                fitCheck = PhysicalStockFitting.checkMountingPlan(stlModel, mountingNeed,
                        displayedFixtures, stock, reserve);
            } catch (IllegalArgumentException exception) { fitError = exception.getMessage(); }
        }
        // Resolves the copied fixtures against the displayed model, transform and stock, so the
        // state's own fixtures are not changed.
        displayedFixtures.resolve(stlModel, displayedTransform, displayedStock);
        // The rotary envelope guide is measured and shown only on the model step; other steps
        // clear it with null.
        ModelOrientationGuide.Cylinder cylinder = stepIndex == 0
                ? ModelOrientationGuide.measure(stlModel, displayedTransform) : null;
        model.setRotaryDimensions(cylinder);
        previewPanel.getScene().setOrientationGuide(cylinder);
        previewPanel.setStlModelNoFit(stlModel);
        previewPanel.setStlTransformSettingsNoFit(displayedTransform);
        previewPanel.setStockDefinitionNoFit(displayedStock);
        previewPanel.setFixtureSettings(displayedFixtures);
        previewPanel.setShowFixtures(stepIndex > 0);
        if (stepIndex == 0) {
            previewKind.setText("Model preview · B-axis envelope");
        } else if (!provisional) previewKind.setText("Physical stock preview — configured model position");
        else if (mountingNeed != null) previewKind.setText("Provisional stock preview");
        else if (previewNeed != null) previewKind.setText("Support preview — check attachment contact");
        else previewKind.setText("Stock preview — provisional length unavailable");
        if (fixtureEditor != null) fixtureEditor.refresh();
        feedback();
    }

    // Fits the stock with attachments that do not touch the model, so supports can still be previewed.
    private PhysicalStockFitting.Need supportOnlyPreview(FixtureSettings fixtures, double reserve) {
        // Works on a copy so that switching off model contact never reaches the state's fixtures.
        // It returns null when even this fitting throws.
        FixtureSettings supports = fixtures.copy();
        supports.getHead().getConnection().setTouchModel(false);
        supports.getTail().getConnection().setTouchModel(false);
        try {
            return endExtensions.applyTo(PhysicalStockFitting.minimum(
                    stlModel, state.getStlTransformSettings(), supports, reserve));
        } catch (IllegalArgumentException exception) { return null; }
    }

    /**
     * Applies one reserve value to the radial, head and tail margins, matching the help text that
     * says it covers both stock ends.
     */
    private void setReserve(double value) {
        state.getStockFitSettings().setRadialMarginMm(value);
        state.getStockFitSettings().setHeadMarginMm(value);
        state.getStockFitSettings().setTailMarginMm(value);
    }

    /**
     * True only when the scale is positive and the reserve is non-negative; a null validation
     * message means the value is valid.
     */
    private boolean validFinalText() {
        return ValidationFeedback.positive(finalScale.getText(), "Scale (%)") == null
                && ValidationFeedback.nonNegative(reserveField.getText(), "Minimum reserve") == null;
    }

    /**
     * Converts the percentage to a factor, for example 150 becomes 1.5. With axis alignment on, it
     * recenters X and Z on the scaled model's bounding cylinder. It also reloads the model panel
     * so it shows the new transform.
     */
    private void applyFinalScale() {
        if (loading || ValidationFeedback.positive(finalScale.getText(), "Scale (%)") != null
                || stlModel == null) return;
        StlTransformSettings transform = state.getStlTransformSettings().copy();
        transform.setUniformScale(number(finalScale) / 100.0);
        if (transform.isAlignAxis()) {
            StlAlignmentUtil.BoundingCylinderFit fit = StlAlignmentUtil.computeBoundingCylinderFit(
                    stlModel, transform);
            if (fit == null) { error("Unable to center the scaled model."); return; }
            transform.setTranslateX(-fit.getCenterX());
            transform.setTranslateZ(-fit.getCenterZ());
        }
        state.setStlTransformSettings(transform);
        model.load(stlModel, stlFileName, stlModel.triangleCount(), transform);
        refreshPreview();
    }

    /**
     * Accepts the stock step. It commits scale and reserve, refreshes the fitting and fields, and
     * then, if issues remain, reveals and focuses the field of the first issue and returns false.
     */
    private boolean preparePhysicalStock() {
        if (!validFinalText()) { feedback(); return false; }
        applyFinalScale();
        if (ValidationFeedback.nonNegative(reserveField.getText(), "Minimum reserve") == null) {
            setReserve(number(reserveField));
        }
        updateStockPreviewFromFields();
        List<PreparationFeedback.Issue> stockIssues = issues();
        if (!stockIssues.isEmpty()) {
            feedback();
            JComponent target = stockIssues.get(0).field();
            if (target != null) {
                PreparationPanels.reveal(target);
                target.requestFocusInWindow();
            }
            return false;
        }
        reviewPhysicalStock = false;
        return true;
    }

    /**
     * Commits the machining choices and the displayed transform and fixture copy into the state,
     * marks it complete and approved, then closes the dialog with CONFIRMED.
     */
    private void createProject() {
        if (!isMachiningStep() || !issues().isEmpty()) { feedback(); return; }
        state.setMachining(machining.confirmedMachining());
        state.setStlTransformSettings(displayedTransform);
        state.setFixtureSettings(displayedFixtures.copy());
        approved = true;
        state.setComplete(true);
        finish("CONFIRMED");
    }

    /**
     * Builds the issues in a fixed order. feedback shows the first message and
     * preparePhysicalStock focuses the first issue's field, so this order decides what the user
     * sees first.
     */
    private List<PreparationFeedback.Issue> issues() {
        ArrayList<PreparationFeedback.Issue> issues = new ArrayList<>();
        if (stlModel == null) issues.add(new PreparationFeedback.Issue("model", chooseButton,
                "Select a valid STL file.", false));
        for (String message : model.pendingErrors())
            issues.add(new PreparationFeedback.Issue("model", model, message, false));
        if (stepIndex >= 2) {
            for (JTextField f : stockFields())
                addIssue(issues, f, ValidationFeedback.positive(f.getText(), stockLabel(f)));
            addIssue(issues, reserveField, ValidationFeedback.nonNegative(reserveField.getText(), "Minimum reserve"));
            addIssue(issues, finalScale, ValidationFeedback.positive(finalScale.getText(), "Scale (%)"));
            // A fitting error is attached to the diameter field. A reserve failure is blamed on
            // the diameter when the measured length fits the need, and otherwise on the length.
            if (fitError != null) addIssue(issues, stockDiameterField, fitError);
            else if (fitCheck != null && !fitCheck.reserveFits()) {
                JTextField field = mountingNeed.fitsLength(state.getStockLengthMm())
                        ? stockDiameterField : stockLengthField;
                addIssue(issues, field, fitCheck.message());
            }
        }
        if (stepIndex > 0) fixtureEditor.issues(issues, "preparation");
        // On the attachment step, a fitting failure is reported against the fixture editor, since
        // changing attachments is how the user resolves it there.
        if (stepIndex == 1 && fitError != null && stlModel != null) {
            addIssue(issues, fixtureEditor, fitError);
        }
        if (isMachiningStep()) addIssue(issues, machining, machining.validationMessage());
        return issues;
    }

    /**
     * Skips while loading, and during construction before the model and fixture editors exist.
     */
    private void feedback() {
        if (loading || fixtureEditor == null || model == null) return;
        List<PreparationFeedback.Issue> issues = issues();
        nextButton.setEnabled(!isMachiningStep() && issues.isEmpty());
        doneButton.setEnabled(isMachiningStep() && issues.isEmpty());
        // The first issue's message overrides the step hint; the stock hint repeats the fit check
        // message once one exists.
        String error = issues.isEmpty() ? null : issues.get(0).message();
        ValidationFeedback.error(errorLabel, error);
        String hint = switch (state.getCurrentStep()) {
            case STL -> "";
            case PREPARATION -> "Drag the bar at the end of the dotted stock outline to adjust the room for the attachment.";
            case STOCK -> fitCheck == null ? "Check the physical stock." : fitCheck.message();
            case MACHINING -> "";
        };
        errorLabel.setText(error == null ? hint : error);
        errorLabel.setToolTipText(errorLabel.getText());
        // The tooltip keeps the plain text, and the label's HTML wrapping lets long messages wrap
        // within the fixed-height label.
        errorLabel.setText("<html>" + errorLabel.getText() + "</html>");
        errorLabel.setForeground(issues.isEmpty()
                ? UIManager.getColor("Label.foreground") : UiStyle.errorColor());
    }

    /**
     * Shows a one-off message such as a load failure; the next feedback call replaces it.
     */
    private void error(String text) {
        errorLabel.setText(text);
        ValidationFeedback.error(errorLabel, text);
        errorLabel.setForeground(UiStyle.errorColor());
    }

    /**
     * Every close path, including Swing's own, is routed through finish with CANCELLED unless
     * createProject already finished with CONFIRMED.
     */
    @Override
    public void dispose() { finish("CANCELLED"); }

    /**
     * Records the outcome for automation, stops the debounce timer so it cannot refresh after
     * closing, releases the viewport, and only then disposes the window.
     */
    private void finish(String outcome) {
        if (closed) return;
        closed = true;
        ((JComponent) getContentPane()).putClientProperty("ui.outcome", outcome);
        stockPreviewDelay.stop();
        closeViewport(previewPanel);
        super.dispose();
    }

    /**
     * Only viewports that implement AutoCloseable are closed; a failure while closing is rethrown
     * unchecked.
     */
    private static void closeViewport(CncViewport viewport) {
        if (viewport instanceof AutoCloseable resource) {
            try { resource.close(); } catch (Exception exception) {
                throw new IllegalStateException("Cannot close wizard viewport", exception);
            }
        }
    }

    /**
     * True when both stock fields hold positive numbers, using the same check that issues applies.
     */
    private boolean stockValid() {
        for (JTextField f : stockFields())
            if (ValidationFeedback.positive(f.getText(), stockLabel(f)) != null) return false;
        return true;
    }

    private JTextField[] stockFields() {
        return new JTextField[]{stockDiameterField, stockLengthField};
    }

    private String stockLabel(JTextField f) {
        return f == stockDiameterField ? "Stock diameter" : "Stock length";
    }

    /**
     * Throws NumberFormatException on text that does not parse; callers validate the text first.
     */
    private static double number(JTextField f) { return Double.parseDouble(f.getText().trim()); }

    /**
     * A null message means the check passed, so nothing is added.
     */
    private static void addIssue(List<PreparationFeedback.Issue> issues, JComponent target, String message) {
        if (message != null) issues.add(new PreparationFeedback.Issue("preparation", target, message, false));
    }

    /**
     * Text fields get a "wizard." prefixed test id, which row later reuses to wrap the field in
     * validation feedback.
     */
    private static JTextField field(String id) {
        return tag(UiNumbers.rightAligned(new JTextField(8)), "wizard." + id,
                "field", "setValue", "focus");
    }

    private static JButton button(String label, String id, String role) {
        return tag(new JButton(label), "wizard." + id, role, "click", "focus");
    }

    private static <T extends JComponent> T tag(T component, String id, String role, String... actions) {
        return CncUiMetadata.tag(component, id, role, actions);
    }

    /**
     * Puts the label in column 0 at a fixed 140 by 28 size and the field in column 1 with all the
     * extra width. Text fields are wrapped in validation feedback keyed by their test id.
     */
    private static void row(JPanel panel, int y, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 12, 12);
        JLabel text = new JLabel(label); text.setLabelFor(field);
        text.setPreferredSize(new Dimension(140, 28));
        panel.add(text, c); c.gridx = 1; c.weightx = 1; c.insets.right = 0;
        panel.add(field instanceof JTextField
                        ? ValidationFeedback.wrap(field, (String) field.getClientProperty("ui.testId"))
                        : field, c);
    }

    /**
     * Places a component across both columns of the form, stretched horizontally.
     */
    private static void span(JPanel panel, int y, JComponent component) {
        GridBagConstraints c = new GridBagConstraints(); c.gridy = y; c.gridx = 0; c.gridwidth = 2; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(component, c);
    }
}
