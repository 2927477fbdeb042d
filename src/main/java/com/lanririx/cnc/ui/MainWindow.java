/*
 * Runs the main application window: a Swing frame that starts on a welcome screen, then switches
 * to a docked design workspace with Analysis, Simulation and Rendering perspectives, and routes
 * menu, toolbar and shortcut actions to project, Process, verification, export and library
 * handlers. The live, editable project lives in mainWindowState, while finishedInputs and
 * completedInputs hold the inputs of the last completed Process; comparing their key with the live
 * key decides whether results are current or invalidated. Background Process, verification and
 * simulation report back through listeners that check the disposed flag, an epoch or the input key
 * before they touch shared state. Nearly every edit ends in refreshProcessButtonState and
 * updatePreparationFeedback, which recompute which actions are enabled and what their tooltips
 * say. The constructor must run buildLayout before the input and listener setup, and showWindow is
 * called after construction.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.stl.StlLoader;
import com.lanririx.cnc.stl.StlModel;
import com.lanririx.cnc.support.SupportDiagnostics;
import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.vlsolutions.swing.toolbars.VLToolBar;

import fr.lilianchamontin.mcpswing.runtime.metadata.SwingUiMetadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class MainWindow {
	private final JFrame frame;
	private final CncViewport viewportPanel;
	private final ViewportState viewportState;
	/**
	 * Live, editable project. Process results are never read from here directly for analysis; they
	 * are compared against snapshots taken from it.
	 */
	private final MainWindowState mainWindowState = new MainWindowState();
	private final StlLoader stlLoader = new StlLoader();
	/**
	 * Fallback folder for every file chooser when no preferred folder is set or the preferred one
	 * no longer exists; updated after loads, opens, saves and exports.
	 */
	private File lastDirectory = new File(System.getProperty("user.dir"));
	private SimulationWorkspace processingWindow;
	private AnalysisPanel analysis;
	/**
	 * Analysis view whose visibility controls currently sit in analysisDisplayHost.
	 * showAnalysisDisplay compares it by identity, so the controls are only swapped when a
	 * different view becomes active.
	 */
	private AnalysisPanel displayedAnalysis;
	private final JPanel analysisDisplayHost = CncUiMetadata.tag(new JPanel(new BorderLayout()),
			"analysis.display-controls", "section");
	private final JLabel analysisDisplayTarget = CncUiMetadata.tag(new JLabel("Toolpaths"),
			"analysis.display-target", "statusMessage");
	/**
	 * Extra section views keyed "section-1", "section-2" and so on. Insertion order is kept, and
	 * sectionSequence only ever increments, so an id is never reused while the window lives.
	 */
	private final Map<String, AnalysisPanel> sectionViews = new java.util.LinkedHashMap<>();
	private int sectionSequence;
	private final Action newSectionAction = action("New section analysis", this::openSectionAnalysis);
	private final JLabel reportHistory = CncUiMetadata.tag(new JLabel(), "analysis.report-history", "statusMessage");
	private final JPanel reportPanel = CncUiMetadata.tag(new JPanel(new BorderLayout()), "analysis.report", "section");
	private final JLabel perspectiveStatus = CncUiMetadata.tag(new JLabel(), "main.perspective", "statusMessage");
	private final Action analysisAction = action("Analysis", () -> selectPerspective("Analysis"));
	private final Action simulateAction = action("Simulate", this::simulate);
	private final JToggleButton designToggle = new JToggleButton();
	private final JToggleButton analysisToggle = new JToggleButton(analysisAction);
	private final JToggleButton simulationToggle = new JToggleButton();
	private final JToggleButton renderingToggle = new JToggleButton();
	private final Action renderingAction = action("Rendering", () -> selectPerspective("Rendering"));
	/**
	 * Context last bound to the analysis views and report. syncResults skips rebinding while the
	 * captured context equals it; setting it to null forces the next syncResults to rebind.
	 */
	private SimulationProjectContext processingContext;
	/**
	 * Snapshot of the inputs of the last completed Process. While it is non-null, stock and
	 * fixture edits are no longer pushed to the simulation workspace, so simulation keeps matching
	 * what was processed.
	 */
	private ProcessingInputs finishedInputs;
	/**
	 * Inputs of the Process currently running; listener callbacks compare against it by identity
	 * to ignore events from an older run.
	 */
	private ProcessingInputs runningInputs;
	/**
	 * Signature and count of the leading strategies finished before the last cancellation, used to
	 * report "Process incomplete" and how many strategies can be resumed.
	 */
	private StrategyProcessCache.Signature cancelledPrefixSignature;
	private int cancelledPrefixCount;
	private int runningCompletedStrategies;
	private final StrategyProcessCache strategyCache = new StrategyProcessCache();
	/**
	 * Any new value other than Boolean.TRUE (false or null) empties the cache, so turning the
	 * preference off drops the stored strategy results immediately.
	 */
	private final PropertyChangeListener cachePreferenceChanged = evt -> {
		if (!Boolean.TRUE.equals(evt.getNewValue()))
			strategyCache.clear();
		updatePreparationFeedback();
	};
	/**
	 * Keeps the project's copy of the simulation settings in step with the application settings
	 * whenever one of the tracked properties changes.
	 */
	private final PropertyChangeListener simulationPreferenceChanged = evt -> rememberSimulationSettings();
	private final Action processAction = action("Process", this::startProcessing);
	private final Action exportAction = action("Export G-code...", this::onExportGcode);
	private final Action sendSnapmakerAction = action("Send to Snapmaker...", this::onSendToSnapmaker);
	private final Action simulationAction = action("Simulation", this::openProcessingWindow);
	private final Action verifyAction = action("Verify toolpaths", this::startVerification);
	private final VerificationController verification = new VerificationController();
	private VerificationPanel verificationPanel;
	/**
	 * Incremented for every verification start and on project reset; a verification listener whose
	 * captured epoch no longer matches discards its result.
	 */
	private long verificationEpoch;
	private final Action reportAction = action("Processing report", this::openProcessingReport);
	private final Action loadStlAction = action("Load STL...", this::onLoadStl);
	private final Action newProjectAction = action("New Project...", this::onNewProject);
	private final Action openAction = action("Open...", this::onOpenProject);
	private final Action saveAction = action("Save", this::onSaveProject);
	private final Action saveAsAction = action("Save As...", this::onSaveProjectAs);
	private final Action helpAction = action("Shortcuts and workspace…", this::showWorkspaceHelp);
	private final Action aboutAction = action("About Mekabits…", this::showAbout);
	private final Action supportAction = action("Export support bundle…", this::showSupportBundle);
	/**
	 * Prevents a second About dialog from opening while one is already showing.
	 */
	private boolean aboutOpen;
	private final JButton processButton = new JButton(processAction);
	private final PreparationPanels preparation;
	private DesignWorkspace workspace;
	private final ProcessingController processing = new ProcessingController();
	/**
	 * Key of the inputs that produced the current toolpaths; null until a Process completes or
	 * after a project reset.
	 */
	private ProcessingInputs.Key completedInputs;
	/**
	 * True while either Process or verification runs; generatingToolpaths is only true for
	 * Process, which lets the viewport show "Processing" only during generation.
	 */
	private boolean processingBusy;
	private boolean generatingToolpaths;
	/**
	 * Set once the live inputs differ from completedInputs. The toolpaths stay in mainWindowState
	 * as a historical result, but are hidden from the viewport and blocked from export.
	 */
	private boolean resultsInvalidated;
	private String resultNote = "Run Process to calculate toolpaths for this project.";
	private final JLabel statusLabel = new JLabel("No project open");
	private final StartupWelcome welcome = new StartupWelcome(newProjectAction, openAction);
	private JMenu workspaceMenu;
	private boolean projectWorkspaceShown;
	private final JLabel errorLabel = CncUiMetadata.tag(new JLabel(" "), "main.error", "errorMessage");
	private final JProgressBar progressBar = CncUiMetadata.tag(new JProgressBar(), "main.progress", "statusMessage");
	private final JButton cancelProcess = CncUiMetadata.tag(new JButton("Cancel"), "main.cancel-process",
			"secondaryAction", "click", "focus");
	private final ApplicationContext applicationContext;
	private final SettingsStore settingsStore;
	private final ToolpathRenderer toolpathRenderer = new ToolpathRenderer();
	private final GCodeExportService exportService = new GCodeExportService();
	private final MaterialLibraryStore materialLibraryStore;
	private final ProjectPersistenceService projectPersistenceService = new ProjectPersistenceService();
	private File currentProjectFile;
	/**
	 * Serialized project contents at the last save or open. Null means there is no saved baseline,
	 * which hasUnsavedProjectChanges treats as unsaved.
	 */
	private java.util.Set<String> savedProjectContents;
	private final JLabel layoutWarning = CncUiMetadata.tag(new JLabel(), "workspace.layout-warning", "errorMessage");
	private boolean disposed;
	private JMenuItem saveMenuItem;
	private JMenuItem saveAsMenuItem;
	private JMenuItem newProjectMenuItem;
	private JMenuItem openMenuItem;
	private JMenu recentProjectsMenu;
	private JMenuItem preferencesMenuItem;
	private JMenuItem bitLibraryMenuItem;
	private Action bitLibraryAction;
	private Action materialLibraryAction;
	private JMenuItem quitMenuItem;
	private final AppSettings appSettings;

	public MainWindow() {
		this(ApplicationContext.load());
	}

	/**
	 * Wires the window in a fixed order: settings and stores first, then viewport and preparation
	 * panels, then buildLayout, then field values and listeners. The input setup after buildLayout
	 * relies on workspace, processingWindow and the status components that buildLayout creates.
	 */
	public MainWindow(ApplicationContext context) {
		applicationContext = Objects.requireNonNull(context, "context");
		settingsStore = context.settingsStore();
		materialLibraryStore = new MaterialLibraryStore(settingsStore.directory());
		appSettings = context.settings();
		// Applies the machining defaults from the settings to every strategy slot before any panel
		// reads them.
		mainWindowState.getStrategySlots().forEach(slot -> slot.applyMachiningDefaults(appSettings));
		DesignWorkspace.initialize();
		frame = new JFrame("Mekabits");
		frame.setIconImage(ApplicationIdentity.icon());
		viewportState = new ViewportState();
		viewportPanel = context.viewports().create(viewportState, "main.viewport");
		viewportPanel.setShowViewOverlay(true);
		viewportPanel.setShowFixtures(true);
		viewportState.setShowWireframe(appSettings.isStlWireframeEnabled());
		viewportState.setStlTriangleEdgesEnabled(appSettings.isStlTriangleEdgesEnabled());
		viewportState.setToolpathRenderInStockFrame(true);
		// The preparation panels receive callbacks rather than this object: draft model edits go
		// through applyModelDraft and any panel change re-runs refreshProcessButtonState.
		preparation = new PreparationPanels(mainWindowState, appSettings, viewportState, viewportPanel,
				loadStlAction, viewportPanel::setStlTransformSettingsNoFit, this::applyModelDraft,
				this::refreshProcessButtonState);
		preparation.strategies.onSavePreset(this::saveMaterialPreset);
		buildLayout();
		// Closing is routed through requestClose because the frame uses DO_NOTHING_ON_CLOSE, so a
		// running calculation can still be confirmed before the window goes away.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				requestClose();
			}
		});
		applySettingsToStockInputs();
		applyFixtureSettingsToInputs();
		configureStockInputs();
		configureFixtureInputs();
		rebuildRecentProjectsMenu();
		refreshProcessButtonState();
		updateModelEditor();
		// A click on a feedback issue first opens its panel and only then focuses the field;
		// strategy issues focus the failing slot and model issues focus the load action instead of
		// the field itself.
		preparation.feedback.onNavigate(issue -> workspace.show(issue.panel(), () -> {
			PreparationPanels.reveal(issue.field());
			if (issue.field() == preparation.strategies)
				preparation.strategies.focusIssue(issue.slotIndex());
			else if (issue.field() == preparation.model)
				preparation.model.focusLoadAction();
			else
				issue.field().requestFocusInWindow();
		}));
		observePreparation(preparation.model);
		observePreparation(preparation.strategies);
		observePreparation(preparation.stock);
		observePreparation(preparation.fixtures);
		// Listeners are registered before applyTo below, so any property change events it raises
		// already reach them.
		appSettings.addPropertyChangeListener("strategyCacheEnabled", cachePreferenceChanged);
		for (String property : ProjectSimulationSettings.PROPERTIES)
			appSettings.addPropertyChangeListener(property, simulationPreferenceChanged);
		mainWindowState.getSimulationSettings().applyTo(appSettings);
		// Does nothing yet, because updatePreparationFeedback returns until the project workspace
		// has been shown.
		updatePreparationFeedback();
	}

	/**
	 * Sizes and shows the frame. Saved dock layouts are restored here only if the project
	 * workspace is already in the frame; otherwise showProjectWorkspace restores them when it
	 * swaps out the welcome screen.
	 */
	public void showWindow() {
		if (!applyStoredWindowBounds())
			frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		if (projectWorkspaceShown)
			restoreWorkspaceLayouts();
		// Focus is requested after the frame is realized. The welcome button comes first, then the
		// stock radius field in Design, otherwise the first workspace panel.
		SwingUtilities.invokeLater(() -> {
			if (welcome.isShowing())
				welcome.primaryButton().requestFocusInWindow();
			else if (workspace.activePerspective().equals("Design") && preparation.stockRadiusField.isShowing())
				preparation.stockRadiusField.requestFocusInWindow();
			else
				workspace.focusPanel(1);
		});
	}

	/**
	 * Restores dock layouts from the settings directory. Problems are not fatal: they turn into a
	 * short "Layout notice" with the full message in its tooltip and in the status bar.
	 */
	private void restoreWorkspaceLayouts() {
		workspace.restoreLayouts(settingsStore.directory(), message -> {
			layoutWarning.setText("Layout notice");
			layoutWarning.setForeground(com.lanririx.cnc.ui.UiStyle.errorColor());
			layoutWarning.setToolTipText(message);
			statusLabel.setText(message);
		});
	}

	/**
	 * Replaces the welcome screen with the workspace, at most once per window. It enables the
	 * workspace menu and project actions and updates the title.
	 */
	private void showProjectWorkspace() {
		if (projectWorkspaceShown)
			return;
		projectWorkspaceShown = true;
		// Removes the welcome screen's default button so that Enter no longer triggers it once the
		// workspace is shown.
		frame.getRootPane().setDefaultButton(null);
		frame.remove(welcome);
		frame.add(workspace.shell, BorderLayout.CENTER);
		workspaceMenu.setEnabled(true);
		projectActions().forEach(action -> action.setEnabled(true));
		perspectiveStatus.setText("Design View");
		updateProjectIdentity();
		// Layouts can only be restored once components have real sizes, so the frame is validated
		// before the restore and again after it.
		if (frame.isShowing()) {
			frame.validate();
			restoreWorkspaceLayouts();
			frame.validate();
			frame.repaint();
		}
	}

	/**
	 * Actions that need an open project; they stay disabled while the welcome screen is shown and
	 * are enabled together in showProjectWorkspace.
	 */
	private java.util.List<Action> projectActions() {
		return java.util.List.of(saveAction, saveAsAction, analysisAction, simulationAction, renderingAction);
	}

	/**
	 * Public entry point for opening a project; a null path fails at once with a
	 * NullPointerException that names "path".
	 */
	public void openProject(Path path) {
		openProjectFromFile(Objects.requireNonNull(path, "path").toFile());
	}

	void showRenderingFallback(String detail) {
		UiMessages.showRenderingFallback(frame, detail);
	}

	/**
	 * Creates the workspace, the main analysis view and the simulation workspace, then fills the
	 * three result perspectives with docks. It also wires perspective and activity callbacks,
	 * builds menus, toolbars and the status bar, registers shortcuts and sizes the frame.
	 * shortcut() needs workspace to exist, so the perspectives are built before the shortcuts.
	 */
	private void buildLayout() {
		CncUiMetadata.window(frame, "main.window");
		CncUiMetadata.tag(processButton, "main.process-action", "primaryAction", "click", "focus");
		CncUiMetadata.tag(statusLabel, "main.status", "statusMessage");
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setLayout(new BorderLayout());
		workspace = new DesignWorkspace(frame, preparation, viewportPanel);
		analysis = new AnalysisPanel(frame, applicationContext);
		processingWindow = new SimulationWorkspace(frame, applicationContext);
		ResultPerspective analysisLayout = workspace.perspective("Analysis");
		analysisLayout.add("toolpaths", "Toolpaths", analysis.toolpaths, 650);
		JPanel display = new JPanel(new BorderLayout(0, 8));
		analysisDisplayTarget.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 0, 12));
		display.add(analysisDisplayTarget, BorderLayout.NORTH);
		display.add(analysisDisplayHost, BorderLayout.CENTER);
		analysisLayout.add("analysis-visibility", "Analysis display",
				PreparationPanels.scroll(display), 280);
		analysis.onActivated(() -> showAnalysisDisplay(analysis));
		// Dock ids map to views: "toolpaths" is the main analysis view and any other id is looked
		// up among the section views. The report and verification docks find nothing and leave the
		// displayed controls unchanged.
		analysisLayout.onSelection(id -> {
			AnalysisPanel view = id.equals("toolpaths") ? analysis : sectionViews.get(id);
			if (view != null)
				showAnalysisDisplay(view);
		});
		showAnalysisDisplay(analysis);
		resetReport();
		analysisLayout.add("report", "Processing report", reportPanel, 650);
		verificationPanel = new VerificationPanel(verifyAction, this::showVerificationMovement);
		analysisLayout.add("verification", "Verification", verificationPanel, 650);
		JButton newSection = CncUiMetadata.tag(new JButton(newSectionAction),
				"analysis.new-section", "secondaryAction", "click", "focus");
		newSection.setToolTipText("Open an independent workpiece section with its own camera, proximity and timeline controls.");
		JPanel createSection = new JPanel(new BorderLayout());
		createSection.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 12, 12, 12));
		createSection.add(newSection);
		// The New section button goes below the display controls, in the same dock as the
		// visibility panel.
		display.add(createSection, BorderLayout.SOUTH);
		workspace.addPerspective(analysisLayout);
		ResultPerspective simulationLayout = workspace.perspective("Simulation");
		simulationLayout.add("simulated-stock", "Stock", processingWindow.stockView, 650);
		simulationLayout.add("engine", "Simulation settings", PreparationPanels.scroll(processingWindow.engine), 300);
		simulationLayout.add("inspection", "Stock inspection", PreparationPanels.scroll(processingWindow.inspection), 300);
		workspace.addPerspective(simulationLayout);
		ResultPerspective renderingLayout = workspace.perspective("Rendering");
		renderingLayout.add("hq", "Rendering", processingWindow.highQuality, 750);
		renderingLayout.add("rendering-controls", "Rendering settings",
				PreparationPanels.scroll(processingWindow.highQuality.controls), 300);
		workspace.addPerspective(renderingLayout);
		// Keeps the toolbar toggles in step when the perspective is changed from a menu, a
		// shortcut or code rather than by a toggle click.
		workspace.onPerspectiveChanged(() -> {
			perspectiveStatus.setText(workspace.activePerspective() + " View");
			designToggle.setSelected(workspace.activePerspective().equals("Design"));
			analysisToggle.setSelected(workspace.activePerspective().equals("Analysis"));
			simulationToggle.setSelected(workspace.activePerspective().equals("Simulation"));
			renderingToggle.setSelected(workspace.activePerspective().equals("Rendering"));
		});
		processingWindow.onSimulate(this::simulate);
		// Simulation activity updates the status bar and progress only while no Process or
		// verification is busy, so their own progress text is not overwritten; the Process button
		// state is refreshed in every case.
		processingWindow.onActivity(() -> {
			if (projectWorkspaceShown && !processingBusy) {
				statusLabel.setText(processingWindow.status());
				progressBar.setVisible(processingWindow.isRunning());
				progressBar.setIndeterminate(processingWindow.isRunning());
				cancelProcess.setVisible(processingWindow.isRunning());
				cancelProcess.setEnabled(processingWindow.isRunning());
			}
			refreshProcessButtonState();
		});
		frame.setJMenuBar(buildMenuBar());
		buildToolbars();
		workspaceMenu.setEnabled(false);
		projectActions().forEach(action -> action.setEnabled(false));
		frame.add(welcome, BorderLayout.CENTER);
		frame.getRootPane().setDefaultButton(welcome.primaryButton());
		frame.add(buildStatusBar(), BorderLayout.SOUTH);
		// Uses the platform menu modifier, so the same bindings work as Cmd shortcuts on macOS and
		// Ctrl shortcuts elsewhere.
		int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		shortcut(KeyEvent.VK_N, modifier, newProjectAction);
		shortcut(KeyEvent.VK_O, modifier, openAction);
		shortcut(KeyEvent.VK_S, modifier, saveAction);
		shortcut(KeyEvent.VK_S, modifier | KeyEvent.SHIFT_DOWN_MASK, saveAsAction);
		shortcut(KeyEvent.VK_ENTER, modifier, processAction);
		// Find strategy only works once a project is shown; before that the workspace panels are
		// not in the frame.
		shortcut(KeyEvent.VK_F, modifier, action("Find strategy", () -> {
			if (projectWorkspaceShown)
				workspace.show("strategies", preparation.strategies::focusSearch);
		}));
		shortcut(KeyEvent.VK_1, modifier, action("Design", () -> selectPerspective("Design")));
		shortcut(KeyEvent.VK_2, modifier, analysisAction);
		shortcut(KeyEvent.VK_3, modifier, simulationAction);
		shortcut(KeyEvent.VK_4, modifier, renderingAction);
		shortcut(KeyEvent.VK_F6, 0, action("Next workspace panel", () -> workspace.focusPanel(1)));
		shortcut(KeyEvent.VK_F6, KeyEvent.SHIFT_DOWN_MASK,
				action("Previous workspace panel", () -> workspace.focusPanel(-1)));
		shortcut(KeyEvent.VK_F1, 0, helpAction);
		// Initial size comes from the first available screen. For 1920x1080: height = min(1080,
		// max(600, 1015)) = 1015 and width = min(1920, max(900, min(1843, 1015+620=1635))) = 1635.
		// The minimum size is 900x600, capped to the screen.
		java.awt.Rectangle usable = WorkspaceScreens.available().get(0);
		int initialHeight = Math.min(usable.height, Math.max(600, (int) (usable.height * 0.94)));
		int initialWidth = Math.min(usable.width, Math.max(900,
				Math.min((int) (usable.width * 0.96), initialHeight + 620)));
		frame.setSize(initialWidth, initialHeight);
		frame.setMinimumSize(new java.awt.Dimension(Math.min(900, usable.width),
				Math.min(600, usable.height)));
	}

	/**
	 * Sets the accelerator so menus show the key, and registers the binding with the workspace so
	 * it works from any docked panel.
	 */
	private void shortcut(int key, int modifier, Action action) {
		KeyStroke stroke = KeyStroke.getKeyStroke(key, modifier);
		action.putValue(Action.ACCELERATOR_KEY, stroke);
		workspace.shortcut(stroke, action);
	}

	/**
	 * Wraps a Runnable as a named action whose actionPerformed runs the command only while the
	 * action is enabled, so direct calls on a disabled action do nothing.
	 */
	private static Action action(String name, Runnable command) {
		return new AbstractAction(name) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (isEnabled())
					command.run();
			}
		};
	}

	/**
	 * Fills the Workflow toolbar in the order Design, Process, Analysis, Simulate, Simulation,
	 * Rendering. The ButtonGroup keeps exactly one perspective toggle selected.
	 */
	private void buildToolbars() {
		VLToolBar workflow = workspace.toolbar("Workflow", 0);
		designToggle.setAction(action("Design", () -> selectPerspective("Design")));
		simulationToggle.setAction(simulationAction);
		renderingToggle.setAction(renderingAction);
		javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
		group.add(designToggle);
		group.add(analysisToggle);
		group.add(simulationToggle);
		group.add(renderingToggle);
		designToggle.setSelected(true);
		CncUiMetadata.tag(designToggle, "main.design-action", "secondaryAction", "click", "focus");
		CncUiMetadata.tag(analysisToggle, "main.analysis-action", "secondaryAction", "click", "focus");
		CncUiMetadata.tag(simulationToggle, "main.open-simulation-action", "secondaryAction", "click", "focus");
		com.lanririx.cnc.ui.UiStyle.styleViewButton(designToggle, "Design");
		com.lanririx.cnc.ui.UiStyle.styleViewButton(analysisToggle, "Analysis");
		com.lanririx.cnc.ui.UiStyle.styleViewButton(simulationToggle, "Simulation");
		com.lanririx.cnc.ui.UiStyle.styleViewButton(renderingToggle, "Rendering");
		CncUiMetadata.tag(renderingToggle, "main.rendering-action", "secondaryAction", "click", "focus");
		renderingAction.putValue(Action.SHORT_DESCRIPTION,
				"Open the rendering workspace. Render uses the last completed simulation; navigation starts no work.");
		JButton simulateButton = tagButton(simulateAction, "main.simulate-action");
		workflow.add(designToggle);
		workflow.add(com.lanririx.cnc.ui.UiStyle.commandButton(processButton));
		workflow.add(analysisToggle);
		workflow.add(com.lanririx.cnc.ui.UiStyle.commandButton(simulateButton));
		workflow.add(simulationToggle);
		workflow.add(renderingToggle);
		// Process and all result actions start disabled; refreshProcessButtonState and
		// updateResultActions enable them once a model and results exist.
		processAction.setEnabled(false);
		exportAction.setEnabled(false);
		sendSnapmakerAction.setEnabled(false);
		simulateAction.setEnabled(false);
		reportAction.setEnabled(false);
	}

	private static JButton tagButton(Action action, String id) {
		return CncUiMetadata.tag(new JButton(action), id, "secondaryAction", "click", "focus");
	}

	/**
	 * Restores the saved bounds when both saved width and height are positive; otherwise it fits
	 * the frame's current bounds to the screens.
	 */
	private boolean applyStoredWindowBounds() {
		int width = appSettings.getMainWindowWidth();
		int height = appSettings.getMainWindowHeight();
		if (width > 0 && height > 0) {
			int x = appSettings.getMainWindowX();
			int y = appSettings.getMainWindowY();
			fitWindowBounds(new java.awt.Rectangle(x, y, width, height));
			return true;
		} else {
			fitWindowBounds(frame.getBounds());
			return false;
		}
	}

	/**
	 * WorkspaceScreens.fit adjusts the requested rectangle to the available screens. The minimum
	 * size is then lowered to at most the fitted size (for example 800x500 when the fitted bounds
	 * are 800x500), so setBounds is not overridden by a larger minimum.
	 */
	private void fitWindowBounds(java.awt.Rectangle requested) {
		java.awt.Rectangle bounds = WorkspaceScreens.fit(requested,
				frame.getMinimumSize(), WorkspaceScreens.available());
		frame.setMinimumSize(new java.awt.Dimension(Math.min(900, bounds.width),
				Math.min(600, bounds.height)));
		frame.setBounds(bounds);
	}

	/**
	 * Skips saving when the frame is null or has collapsed to a zero or negative size, so a broken
	 * size is not written to the settings.
	 */
	private void saveWindowBounds() {
		if (frame == null)
			return;
		java.awt.Rectangle bounds = frame.getBounds();
		if (bounds.width <= 0 || bounds.height <= 0)
			return;
		appSettings.setMainWindowBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Builds File, the workspace View menu, Machining and Help. The menu item fields set here,
	 * notably preferencesMenuItem and recentProjectsMenu, are used later by setProcessingBusy and
	 * rebuildRecentProjectsMenu.
	 */
	private JMenuBar buildMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		JMenu helpMenu = new JMenu("Help");
		newProjectMenuItem = CncUiMetadata.tag(new JMenuItem(newProjectAction), "main.new-project",
				"secondaryAction", "click", "focus");
		saveMenuItem = CncUiMetadata.tag(new JMenuItem(saveAction), "main.save-project",
				"secondaryAction", "click", "focus");
		saveAsMenuItem = new JMenuItem(saveAsAction);
		openMenuItem = CncUiMetadata.tag(new JMenuItem(openAction), "main.open-project",
				"secondaryAction", "click", "focus");
		recentProjectsMenu = new JMenu("Recent Projects");
		preferencesMenuItem = new JMenuItem(new AbstractAction("Preferences...") {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onOpenPreferences();
			}
		});
		CncUiMetadata.tag(preferencesMenuItem, "main.preferences-menu-action", "secondaryAction", "click", "focus");
		bitLibraryAction = new AbstractAction("Bit Library...") {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				openBitLibrary();
			}
		};
		bitLibraryMenuItem = new JMenuItem(bitLibraryAction);
		CncUiMetadata.tag(bitLibraryMenuItem, "main.bit-library-menu-action", "secondaryAction", "click");
		materialLibraryAction = action("Material Library…", () -> openMaterialLibrary(null));
		JMenuItem materialLibraryMenuItem = CncUiMetadata.tag(new JMenuItem(materialLibraryAction),
				"main.material-library-menu-action", "secondaryAction", "click", "focus");
		quitMenuItem = new JMenuItem(action("Quit", this::requestClose));
		fileMenu.add(newProjectMenuItem);
		fileMenu.add(saveMenuItem);
		fileMenu.add(saveAsMenuItem);
		fileMenu.add(openMenuItem);
		fileMenu.add(recentProjectsMenu);
		fileMenu.add(preferencesMenuItem);
		fileMenu.add(bitLibraryMenuItem);
		fileMenu.add(materialLibraryMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(quitMenuItem);
		menuBar.add(fileMenu);
		workspaceMenu = workspace.viewMenu();
		menuBar.add(workspaceMenu);

		JMenu machining = new JMenu("Machining");
		// Every machining action gets a menu item in this order. Only export, send, verify and
		// report items get UI metadata ids.
		for (Action action : List.of(loadStlAction, processAction, analysisAction, simulateAction, simulationAction,
				renderingAction, verifyAction, reportAction, exportAction, sendSnapmakerAction)) {
			JMenuItem item = new JMenuItem(action);
			if (action == sendSnapmakerAction)
				CncUiMetadata.tag(item, "main.send-snapmaker-action", "secondaryAction", "click", "focus");
			if (action == verifyAction)
				CncUiMetadata.tag(item, "main.verify-action", "secondaryAction", "click", "focus");
			if (action == reportAction)
				CncUiMetadata.tag(item, "main.processing-report-action", "secondaryAction", "click", "focus");
			if (action == exportAction)
				CncUiMetadata.tag(item, "main.export-action", "secondaryAction", "click", "focus");
			machining.add(item);
		}
		helpMenu.add(SupportHelp.menuItem("workspace.documentation", "home"));
		helpMenu.add(CncUiMetadata.tag(new JMenuItem(helpAction), "workspace.help", "secondaryAction", "click",
				"focus"));
		helpMenu.add(CncUiMetadata.tag(new JMenuItem(supportAction), "main.support", "secondaryAction", "click",
				"focus"));
		helpMenu.addSeparator();
		helpMenu.add(CncUiMetadata.tag(new JMenuItem(aboutAction), "main.about", "secondaryAction", "click", "focus"));
		menuBar.add(machining);
		menuBar.add(helpMenu);
		return menuBar;
	}

	/**
	 * Stores a copy of the draft transform in the project, moves the model without refitting the
	 * camera, then lets refreshProcessButtonState mark existing results as outdated through
	 * invalidateProcessing.
	 */
	private void applyModelDraft(StlTransformSettings settings) {
		mainWindowState.setStlTransformSettings(settings.copy());
		viewportPanel.setStlTransformSettingsNoFit(settings);
		syncAutomaticFixtureCones();
		invalidateProcessing();
		refreshProcessButtonState();
	}

	/**
	 * Commits pending form text before an action consumes inputs: stock and fixture fields first,
	 * then strategy drafts, then model drafts. It stops at the first failure after navigating to
	 * it and returns false, so callers simply return.
	 */
	private boolean applyPendingPreparation() {
		updateStockFromInputs(false);
		updateFixtureFromInputs(false);
		if (!preparationFieldsValid())
			return false;
		if (!preparation.strategies.applyPending()) {
			workspace.show("strategies", preparation.strategies::focusInvalidDraft);
			return false;
		}
		if (!preparation.model.applyPending()) {
			workspace.activate("Design");
			workspace.show("model");
			// Focus is deferred because workspace.show has only just started revealing the model
			// panel.
			SwingUtilities.invokeLater(preparation.model::focusInvalidField);
			return false;
		}
		return true;
	}


	/**
	 * Pushes the project's transform with setStlTransformSettings, not the NoFit variant used for
	 * drafts, then refreshes the model editor and repaints.
	 */
	private void applyStlTransformSettings() {
		viewportPanel.setStlTransformSettings(mainWindowState.getStlTransformSettings());
		updateStlMetadata();
		updateModelEditor();
		viewportPanel.repaint();
	}

	/**
	 * Reloads the model editor from the project state, which discards any draft text it held.
	 */
	private void updateModelEditor() {
		preparation.model.load(mainWindowState.getStlModel(), mainWindowState.getStlFileName(),
				mainWindowState.getStlTriangleCount(), mainWindowState.getStlTransformSettings());
	}

	/**
	 * Lays out the status text on the left and the perspective name, layout notice, error label,
	 * progress bar and Cancel button on the right. Progress and Cancel stay hidden until
	 * setProcessingBusy or simulation activity shows them.
	 */
	private JPanel buildStatusBar() {
		JPanel bar = CncUiMetadata.tag(new JPanel(new BorderLayout(12, 0)), "main.status-bar", "section");
		bar.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		statusLabel.setMinimumSize(new java.awt.Dimension(1, 18));
		// Mirrors the status text into its tooltip, so messages cut short by the narrow label can
		// still be read in full.
		statusLabel.addPropertyChangeListener("text", evt -> statusLabel.setToolTipText(statusLabel.getText()));
		updateProjectIdentity();
		bar.add(statusLabel, BorderLayout.CENTER);
		JPanel activity = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		progressBar.setPreferredSize(new java.awt.Dimension(130, 18));
		progressBar.setVisible(false);
		cancelProcess.setVisible(false);
		// Cancel targets verification first, then Process, otherwise the simulation run. Disabling
		// the button while it stays visible is what makes updatePreparationFeedback report
		// "Cancellation requested".
		cancelProcess.addActionListener(e -> {
			if (verification.isRunning()) {
				verification.cancel();
				statusLabel.setText("Cancelling verification… waiting for the worker to stop");
			} else if (processing.isRunning()) {
				processing.cancel();
				statusLabel.setText("Cancelling Process… waiting for the worker to stop");
			} else
				processingWindow.cancelRun();
			cancelProcess.setEnabled(false);
			updatePreparationFeedback();
		});
		activity.add(perspectiveStatus);
		activity.add(layoutWarning);
		activity.add(errorLabel);
		activity.add(progressBar);
		activity.add(cancelProcess);
		bar.add(activity, BorderLayout.EAST);
		return bar;
	}

	/**
	 * Registers each stock text field with CommitText so its text is applied through
	 * updateStockFromInputs without error dialogs, then applies the current text once.
	 */
	private void configureStockInputs() {
		for (JTextField field : new JTextField[] { preparation.stockRadiusField, preparation.stockLengthField }) {
			CommitText.install(field, () -> updateStockFromInputs(false));
		}
		updateStockFromInputs(false);
	}

	private void configureFixtureInputs() {
		// Gives the fixture editor live access to project state. Its edits come back through
		// applyFixtures and applyStockEnd, which run the same update paths as the forms.
		preparation.installFixtureHost(new FixtureSectionEditor.Host() {
			@Override
			public FixtureSettings fixtures() {
				return mainWindowState.getFixtureSettings();
			}

			@Override
			public StockDefinition stock() {
				return mainWindowState.getStockDefinition();
			}

			@Override
			public StlModel model() {
				return mainWindowState.getStlModel();
			}

			@Override
			public StlTransformSettings transform() {
				return mainWindowState.getStlTransformSettings();
			}

			// Fixtures are locked while a Process or verification is busy or a simulation is
			// running; processingWindow may still be null when this is first asked.
			@Override
			public boolean editable() {
				return !processingBusy
						&& (processingWindow == null || !processingWindow.isRunning());
			}

			@Override
			public boolean stockEndEditable() {
				return true;
			}

			@Override
			public void applyFixtures(FixtureSettings next) {
				// Applied fixtures are always forced to enabled before the viewport and simulation
				// copies are refreshed.
				mainWindowState.setFixtureSettings(next);
				mainWindowState.getFixtureSettings().setEnabled(true);
				updateFixtureFromInputs(false);
			}

			// Moves the stock end and the model together. The length goes through the stock field
			// with preserveChuckAttachment false, so the chuck is not resized a second time. The
			// model Y goes through applyModelDraft, which also invalidates results. For length 120
			// and Y 5 the status reads "Stock length 120.00 mm · model Y 5.00 mm".
			@Override
			public void applyStockEnd(FixtureSectionEditor.StockPosition position) {
				double length = position.length();
				double translateY = position.translateY();
				preparation.stockLengthField.setText(Double.toString(length));
				updateStockFromInputs(false, false);
				StlTransformSettings transform = mainWindowState.getStlTransformSettings().copy();
				transform.setTranslateY(translateY);
				applyModelDraft(transform);
				updateModelEditor();
				statusLabel.setText(String.format(Locale.ROOT,
						"Stock length %.2f mm · model Y %.2f mm", length, translateY));
			}
		});
		updateFixtureFromInputs(false);
	}

	/**
	 * Default stock update, which keeps the chuck attached by resizing it with the stock length.
	 */
	private void updateStockFromInputs(boolean showErrors) {
		updateStockFromInputs(showErrors, true);
	}

	/**
	 * Parses radius and length from the text fields. On invalid text it keeps the previous
	 * StockDefinition, sets the status and optionally shows an error. Unchanged values, compared
	 * exactly, only refresh the button state.
	 */
	private void updateStockFromInputs(boolean showErrors, boolean preserveChuckAttachment) {
		Double radius = parsePositive(preparation.stockRadiusField.getText());
		Double length = parsePositive(preparation.stockLengthField.getText());
		double voxelSize = mainWindowState.getVoxelSizeMm();
		if (radius == null || length == null) {
			if (showErrors)
				showError("Stock radius and length must be numbers greater than 0.");
			statusLabel.setText("Stock values must be greater than 0");
			refreshProcessButtonState();
			return;
		}
		StockDefinition previous = mainWindowState.getStockDefinition();
		boolean changed = previous == null || previous.getRadiusMm() != radius
				|| previous.getLengthMm() != length || previous.getVoxelSizeMm() != voxelSize;
		if (!changed) {
			refreshProcessButtonState();
			return;
		}
		// The chuck is resized by the length change (for example 150 to 160 mm passes +10) only
		// when preserving attachment, a previous stock exists and a model is loaded.
		// Short-circuiting means resizeChuckCylinder is not called at all in the other cases.
		boolean resizedChuck = preserveChuckAttachment && previous != null
				&& mainWindowState.getStlModel() != null
				&& PhysicalStockFitting.resizeChuckCylinder(
						mainWindowState.getFixtureSettings(), length - previous.getLengthMm()) != 0d;
		mainWindowState.setStockDefinition(new StockDefinition(radius, length, voxelSize));
		mainWindowState.setVoxelSizeMm(voxelSize);
		if (resizedChuck) {
			FixtureSettings fixtures = mainWindowState.getFixtureSettings();
			viewportPanel.setFixtureSettings(fixtures);
			// Once a finished result exists the simulation keeps the processed fixtures, so only
			// the viewport gets the resized chuck.
			if (processingWindow != null && finishedInputs == null)
				processingWindow.setFixtureSettings(fixtures.copy());
		}
		syncAutomaticFixtureCones();
		// The settings store a diameter, so a radius of 50 is saved as 100;
		// applySettingsToStockInputs halves it again on the next start.
		appSettings.setStockDiameter(radius * 2.0);
		appSettings.setStockLength(length);
		appSettings.setVoxelSize(voxelSize);
		viewportPanel.setStockDefinition(mainWindowState.getStockDefinition());
		if (processingWindow != null && changed && finishedInputs == null)
			processingWindow.setStockDefinition(mainWindowState.getStockDefinition());
		if (projectWorkspaceShown)
			statusLabel.setText(String.format(Locale.ROOT, "Stock %.2fmm x %.2fmm", radius, length));
		refreshProcessButtonState();
	}


	/**
	 * Forces fixtures on, refreshes the fixture editor and viewport, and copies fixtures to the
	 * simulation only until a Process has finished.
	 */
	private void updateFixtureFromInputs(boolean showErrors) {
		FixtureSettings fixtures = mainWindowState.getFixtureSettings();
		fixtures.setEnabled(true);
		updateFixtureFieldEnabledState();
		viewportPanel.setFixtureSettings(fixtures);
		if (processingWindow != null && finishedInputs == null)
			processingWindow.setFixtureSettings(fixtures.copy());
		viewportPanel.repaint();
		refreshProcessButtonState();
	}

	/**
	 * The null check covers calls that may arrive before the preparation field has been assigned
	 * in the constructor.
	 */
	private void syncAutomaticFixtureCones() {
		if (preparation != null)
			preparation.fixtureEditor.refresh();
	}

	private void updateFixtureFieldEnabledState() {
		preparation.fixtureEditor.refresh();
	}

	/**
	 * Rebuilds the toolpath visibility rows from the project toolpaths, or shows the empty label.
	 * It also sets Simulate here, and updateResultActions later applies its own stricter rule.
	 */
	private void updateToolpathList() {
		preparation.toolpathListPanel.removeAll();
		List<ToolpathData> toolpaths = mainWindowState.getToolpaths();
		simulateAction.setEnabled(!processingBusy && !toolpaths.isEmpty() && !processingWindow.isRunning());
		if (toolpaths.isEmpty()) {
			preparation.toolpathListPanel.add(preparation.toolpathEmptyLabel);
		} else {
			int index = 0;
			for (ToolpathData toolpath : toolpaths) {
				preparation.toolpathListPanel.add(buildToolpathRow(toolpath, index));
				index++;
			}
		}
		preparation.toolpathListPanel.revalidate();
		preparation.toolpathListPanel.repaint();
	}

	/**
	 * One row per toolpath: a checkbox that flips visibility on the shared ToolpathData and
	 * repaints, and a colour swatch from the renderer palette at the same index. Metadata ids
	 * carry the index, for example "main.toolpath-visible.0".
	 */
	private JPanel buildToolpathRow(ToolpathData toolpath, int index) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		JCheckBox toggle = CncUiMetadata.tag(new JCheckBox(), "main.toolpath-visible." + index,
				"field", "click", "focus");
		toggle.setSelected(toolpath.isVisible());
		toggle.setToolTipText(buildToolpathTooltip(toolpath, index));
		toggle.addActionListener(e -> {
			toolpath.setVisible(toggle.isSelected());
			viewportPanel.repaint();
		});
		JPanel swatch = CncUiMetadata.tag(new JPanel(), "main.toolpath-color." + index, "legend");
		swatch.setPreferredSize(new java.awt.Dimension(10, 10));
		swatch.setBackground(toolpathRenderer.getPaletteColor(index));
		// Stores the colour as six hex digits without alpha; an RGB of 0xFF336699 masked with
		// 0xFFFFFF gives "#336699".
		swatch.putClientProperty("ui.color", String.format("#%06X",
				toolpathRenderer.getPaletteColor(index).getRGB() & 0xFFFFFF));
		swatch.setBorder(BorderFactory.createLineBorder(com.lanririx.cnc.ui.UiStyle.borderColor()));
		swatch.setOpaque(true);
		swatch.setToolTipText(buildToolpathTooltip(toolpath, index));
		row.add(toggle);
		row.add(swatch);
		return row;
	}

	/**
	 * Takes the strategy name from the label text between ": " and the em dash separator. "Pass 1:
	 * Adaptive — 6mm" at index 0 gives "Row 1 - Adaptive". Without a colon it starts at 0, without
	 * a later dash it runs to the end, and a null or blank label gives "Toolpath".
	 */
	private String buildToolpathTooltip(ToolpathData toolpath, int index) {
		String strategyName = "Toolpath";
		String label = toolpath == null ? null : toolpath.getLabel();
		if (label != null && !label.isBlank()) {
			int colon = label.indexOf(": ");
			String emDash = String.valueOf((char) 8212);
			int dash = label.indexOf(" " + emDash + " ");
			int start = colon >= 0 ? colon + 2 : 0;
			int end = dash > start ? dash : label.length();
			if (end > start)
				strategyName = label.substring(start, end).trim();
		}
		return "Row " + (index + 1) + " - " + strategyName;
	}

	/**
	 * Returns the trimmed value only when it is finite and strictly positive; null input,
	 * unparsable text, 0, negatives, NaN and infinities all give null. "1e3" gives 1000.0.
	 */
	private Double parsePositive(String raw) {
		if (raw == null)
			return null;
		try {
			double value = Double.parseDouble(raw.trim());
			return Double.isFinite(value) && value > 0 ? value : null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private Double parseNonNegative(String raw) {
		if (raw == null)
			return null;
		try {
			double value = Double.parseDouble(raw.trim());
			return Double.isFinite(value) && value >= 0 ? value : null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Loading is refused while a Process runs or when a pending strategy draft cannot be applied,
	 * so the model cannot change under a running job or a bad draft.
	 */
	private void onLoadStl() {
		if (processing.isRunning() || !preparation.strategies.applyPending()) return;
		javax.swing.JFileChooser chooser = com.lanririx.cnc.ui.FileChooserFactory.createStlChooser(resolveStlDirectory());

		int result = chooser.showOpenDialog(frame);
		if (result != javax.swing.JFileChooser.APPROVE_OPTION) {
			return;
		}

		File selected = chooser.getSelectedFile();
		if (selected == null) {
			return;
		}

		// The folder is remembered even if the load below fails, so the next chooser opens in the
		// same place.
		lastDirectory = selected.getParentFile();
		try {
			StlModel model = stlLoader.load(selected);
			// An empty STL is turned into an IOException so it takes the same error path as an
			// unreadable file.
			if (model.triangleCount() == 0) {
				throw new IOException("STL contains no triangles");
			}
			// Old results are cleared before the new model is stored, so no toolpaths from the
			// previous model survive.
			resetProjectResults();
			mainWindowState.setStlModel(model, selected.getName(), selected.getAbsolutePath());
			// Captured before showProjectWorkspace flips the flag; only a load started from the
			// welcome screen switches to Design afterwards.
			boolean fromWelcome = !projectWorkspaceShown;
			showProjectWorkspace();
			viewportPanel.setStlModel(model);
			viewportPanel.setStlTransformSettings(mainWindowState.getStlTransformSettings());
			viewportState.setShowModel(true);
			syncAutomaticFixtureCones();
			updateStlMetadata();
			updateModelEditor();
			clearActionError();
			statusLabel.setText("Loaded " + selected.getName());
			refreshProcessButtonState();
			if (fromWelcome)
				selectPerspective("Design");
		} catch (Exception ex) {
			showError("Failed to load STL: " + ex.getMessage());
			statusLabel.setText("Failed to load STL");
		}

	}

	private void updateStlMetadata() {
		updateModelEditor();
		refreshProcessButtonState();
	}

	/**
	 * Central re-check after edits. Process is enabled only with a model, valid stock, no
	 * precision error, valid strategy slots, valid raw fields and no running job. It is also where
	 * input changes are detected: if the live key differs from completedInputs, the results are
	 * invalidated once.
	 */
	private void refreshProcessButtonState() {
		boolean ready = mainWindowState.getStlModel() != null
				&& ValidationUtil.validateStock(mainWindowState.getStockDefinition()) == null
				&& ProcessingInputs.precisionError(mainWindowState, appSettings) == null
				&& ValidationUtil.validateStrategySlots(mainWindowState.getStrategySlots(), appSettings.getBits()).isEmpty();

		processAction.setEnabled(ready && preparationFieldsValid()
				&& !processingBusy && (processingWindow == null || !processingWindow.isRunning()));
		if (!resultsInvalidated && completedInputs != null && !completedInputs.equals(ProcessingInputs.key(mainWindowState, appSettings)))
			invalidateProcessing();
		updateResultActions();
	}

	/**
	 * Checks the raw text, not the applied stock, so typing an invalid value disables result
	 * actions before it is committed.
	 */
	private boolean preparationFieldsValid() {
		return parsePositive(preparation.stockRadiusField.getText()) != null
				&& parsePositive(preparation.stockLengthField.getText()) != null
				&& fixtureConnectionsValid();
	}

	/**
	 * A head or tail connection error counts only when that end is enabled and uses the
	 * touch-model connection; a chuck attachment problem always counts.
	 */
	private boolean fixtureConnectionsValid() {
		FixtureSettings f = mainWindowState.getFixtureSettings();
		return f.chuckAttachmentProblem() == null
				&& (!f.getHead().isEnabled() || !f.getHead().getConnection().isTouchModel()
				|| f.getHead().getConnection().getError() == null)
				&& (!f.getTail().isEnabled() || !f.getTail().getConnection().isTouchModel()
				|| f.getTail().getConnection().getError() == null);
	}

	/**
	 * Save preconditions in order: no Process running, a pending fixture dimension applies, all
	 * preparation drafts apply, and the stock and fixture fields are valid.
	 */
	private boolean resolveDraftsForSave() {
		if (processingBusy) return false;
		if (!preparation.fixtureEditor.applyPendingDimension()) {
			showError("Correct the fixture dimension before saving.");
			return false;
		}
		if (!applyPendingPreparation()) return false;
		if (!preparationFieldsValid()) {
			showError("Correct the stock and fixture values before saving.");
			return false;
		}
		return true;
	}

	/**
	 * Starts a Process on a snapshot of the inputs. All later callbacks compare against that
	 * snapshot or the live key, so edits made during the run cannot mix into its result.
	 */
	private void startProcessing() {
		if (verification.isRunning() || processing.isRunning() || processingWindow.isRunning()
				|| !applyPendingPreparation()) return;
		// Re-evaluated after drafts were applied, so the enabled check below sees the committed
		// values.
		refreshProcessButtonState();
		if (!processAction.isEnabled()) {
			showError("Provide a model, valid stock/fixtures and enabled strategies before Process.");
			return;
		}
		ProcessingInputs inputs = ProcessingInputs.capture(mainWindowState, appSettings, strategyCache);
		boolean preserveView = appSettings.isPreserveViewOnProcessComplete();
		generatingToolpaths = true;
		runningInputs = inputs;
		runningCompletedStrategies = 0;
		setProcessingBusy(true);
		statusLabel.setText("Process · Preparing stock…");
		clearActionError();
		// Phase timing is measured in milliseconds from this start time to produce the elapsed and
		// remaining text.
		ProcessPhaseProgress phaseProgress = new ProcessPhaseProgress(System.nanoTime() / 1_000_000L);
		processing.start(inputs, new ProcessingController.Listener() {
			@Override
			public void strategyCompleted(int completed, int total) {
				// Strategy counts are ignored after disposal, for an older run, or once the inputs
				// have changed. The count never goes down and is capped at total, so completed 5
				// of 4 records 4.
				if (disposed || runningInputs != inputs
						|| !inputs.key().equals(ProcessingInputs.key(mainWindowState, appSettings)))
					return;
				runningCompletedStrategies = Math.max(runningCompletedStrategies,
						Math.min(completed, total));
				updatePreparationFeedback();
			}

			@Override
			public void progress(String message, int completed, int total) {
				statusLabel.setText(phaseProgress.describe(
						message, completed, total, System.nanoTime() / 1_000_000L));
				// An unknown total (0 or less) shows an indeterminate bar; otherwise the bar reads
				// completed out of total.
				progressBar.setIndeterminate(total <= 0);
				progressBar.setToolTipText("Measured work and estimated remaining time for this phase only. "
						+ "Later checks and stock replay have their own progress; elapsed time covers the whole Process.");
				if (total > 0) {
					progressBar.setMaximum(total);
					progressBar.setValue(completed);
				}
				if (processingWindow != null)
					processingWindow.setProcessingProgress(completed, total);
			}

			@Override
			public void preview(List<ToolpathData> paths) {
				if (preserveView)
					viewportPanel.setToolpathsNoFit(paths);
				else
					viewportPanel.setToolpaths(paths);
				viewportState.setShowToolpath(true);
				viewportPanel.repaint();
			}

			@Override
			public void completed(ProcessingInputs.Result result) {
				// A result for inputs that changed during the run is dropped. takeCompletedPrefix
				// is called here as well, and the last finished toolpaths, or none if invalidated,
				// are shown again.
				if (!result.key().equals(ProcessingInputs.key(mainWindowState, appSettings))) {
					inputs.takeCompletedPrefix();
					restoreFinishedPreview();
					statusLabel.setText("Inputs changed — run Process again");
					setProcessingBusy(false);
					return;
				}
				// Publishes the per-strategy cache under the run's epoch; a complete result makes
				// any remembered cancelled prefix obsolete.
				strategyCache.publish(inputs.cacheEpoch(), result.cache(),
						appSettings.isStrategyCacheEnabled());
				cancelledPrefixSignature = null;
				cancelledPrefixCount = 0;
				mainWindowState.setToolpaths(result.paths());
				mainWindowState.setProcessedSlotIndices(result.slots());
				// The snapshot becomes finishedInputs and completedInputs takes the result key, so
				// later edits are compared against exactly what was processed.
				inputs.retain(result);
				finishedInputs = inputs;
				// A new result always starts unverified.
				verificationPanel.display(PathVerification.Result.empty(), result.paths());
				completedInputs = result.key();
				resultsInvalidated = false;
				resultNote = "Toolpaths match the applied processing inputs. Display changes do not require another Process. "
						+ "Last Process: " + result.reusedStrategies() + " strategies reused. "
						+ inputs.precisionDescription();
				if (preserveView)
					viewportPanel.setToolpathsNoFit(result.paths());
				else
					viewportPanel.setToolpaths(result.paths());
				viewportState.setShowToolpath(true);
				updateToolpathList();
				if (processingWindow != null) {
					processingWindow.offerInputs(inputs, result.rest());
					analysis.setRestMachiningState(result.rest());
				}
				// Clearing processingContext forces syncResults to rebind the analysis views and
				// rebuild the report for this result.
				processingContext = null;
				syncResults();
				updateHistoricalWarnings();
				statusLabel.setText("Processing complete");
				setProcessingBusy(false);
				selectPerspective("Analysis");
			}

			@Override
			public void cancelled() {
				// A partial prefix is cached only if the cache was not cleared meanwhile (same
				// epoch) and the inputs still match. The remembered count keeps the larger of the
				// earlier matching cancellation and this one, so cancelling after 2 strategies
				// when 3 were already recorded for the same inputs keeps 3.
				ProcessingInputs.CompletedPrefix prefix = inputs.takeCompletedPrefix();
				if (prefix != null && inputs.cacheEpoch() == strategyCache.epoch()
						&& inputs.key().equals(ProcessingInputs.key(mainWindowState, appSettings))) {
					strategyCache.publishCancelled(inputs.cacheEpoch(), prefix,
							appSettings.isStrategyCacheEnabled());
					int previous = StrategyProcessCache.matchingPrefix(
							prefix.signature(), cancelledPrefixSignature, cancelledPrefixCount);
					cancelledPrefixSignature = prefix.signature();
					cancelledPrefixCount = Math.max(previous, prefix.count());
				}
				restoreFinishedPreview();
				setProcessingBusy(false);
				statusLabel.setText("Processing cancelled · "
						+ strategyCache.plan(mainWindowState, appSettings).summary()
						+ (mainWindowState.getToolpaths().isEmpty()
								? " — no complete Process result" : " — previous finished toolpaths retained"));
			}

			@Override
			public void failed(Throwable error) {
				inputs.takeCompletedPrefix();
				// The failure is recorded for support diagnostics, and earlier finished toolpaths
				// stay usable.
				SupportDiagnostics.recordFailure("Processing failed", error);
				restoreFinishedPreview();
				setProcessingBusy(false);
				showError("Processing failed: " + error.getMessage());
				statusLabel.setText("Processing failed"
						+ (mainWindowState.getToolpaths().isEmpty()
								? " — no finished toolpaths available" : " — previous finished toolpaths retained"));
			}
		});
	}

	/**
	 * Runs the consistency checks on the finished toolpaths without regenerating them. It captures
	 * the epoch, the completed key object and an immutable list of paths, so the result can later
	 * be judged stale or outdated.
	 */
	private void startVerification() {
		if (processingBusy || verification.isRunning() || processingWindow.isRunning()
				|| !applyPendingPreparation()) return;
		updateResultActions();
		if (!verifyAction.isEnabled() || finishedInputs == null) return;
		final long epoch = ++verificationEpoch;
		final ProcessingInputs.Key key = completedInputs;
		final List<ToolpathData> paths = List.copyOf(mainWindowState.getToolpaths());
		// Placeholder RUNNING result shown at once; the -1 values and empty text are placeholders
		// the panel receives until checks report.
		PathVerification.Result running = new PathVerification.Result(
				PathVerification.State.RUNNING, -1, -1, "",
				"Checking the finished toolpaths. Generation is not repeated.",
				0, 0, paths.size(), 0L);
		verificationPanel.display(running, paths);
		setProcessingBusy(true);
		clearActionError();
		statusLabel.setText("Verify · Preparing checks…");
		selectPerspective("Analysis");
		workspace.perspectives.get("Analysis").select("verification");
		verificationPanel.focusResult();
		verification.start(paths, new VerificationController.Listener() {
			@Override
			public void progress(String phase, int completed, int total) {
				statusLabel.setText(phase);
				progressBar.setIndeterminate(total <= 0);
				if (total > 0) {
					progressBar.setMaximum(total);
					progressBar.setValue(completed);
				}
			}

			@Override
			public void finished(PathVerification.Result result) {
				if (disposed) return;
				// A superseded run (a reset or a newer verification raised the epoch) only
				// releases the busy state and shows nothing.
				if (epoch != verificationEpoch) {
					setProcessingBusy(false);
					return;
				}
				// The result is current only if the completed key is the same object, results are
				// not invalidated and the live inputs still produce an equal key; otherwise it is
				// shown as outdated.
				boolean current = key == completedInputs && !resultsInvalidated
						&& key.equals(ProcessingInputs.key(mainWindowState, appSettings));
				verificationPanel.display(current ? result : result.outdated(), paths);
				setProcessingBusy(false);
				statusLabel.setText("Verification · " + verificationPanel.result().state());
				verificationPanel.focusResult();
			}
		});
	}

	/**
	 * Jumps from a verification finding to the matching movement in the main toolpath view. It
	 * does nothing for invalidated results, during a run, or when globalSegment gives a negative
	 * index.
	 */
	private void showVerificationMovement(boolean frameMovement) {
		if (resultsInvalidated || verification.isRunning()) return;
		int index = verificationPanel.result().globalSegment(mainWindowState.getToolpaths());
		if (index < 0) return;
		analysis.prepareVerificationSelection();
		selectPerspective("Analysis");
		workspace.perspectives.get("Analysis").select("toolpaths");
		analysis.selectVerifiedMovement(index, frameMovement);
		analysis.focusSelection();
	}

	/**
	 * After an aborted or failed Process, shows the last finished toolpaths again, or nothing when
	 * they are outdated.
	 */
	private void restoreFinishedPreview() {
		viewportPanel.setToolpathsNoFit(resultsInvalidated ? List.of() : mainWindowState.getToolpaths());
	}

	/**
	 * Single place that toggles busy UI. Going idle also clears the run-tracking fields, and the
	 * busy flag locks project, file and library actions as well as the recent-projects menu.
	 */
	private void setProcessingBusy(boolean busy) {
		processingBusy = busy;
		if (!busy) {
			generatingToolpaths = false;
			runningInputs = null;
			runningCompletedStrategies = 0;
		}
		preparation.setBusy(busy);
		updateHistoricalWarnings();
		for (Action a : java.util.List.of(loadStlAction, newProjectAction, openAction, saveAction, saveAsAction,
				bitLibraryAction, materialLibraryAction, preferencesMenuItem.getAction()))
			a.setEnabled(!busy);
		recentProjectsMenu.setEnabled(!busy);
		progressBar.setVisible(busy);
		progressBar.setIndeterminate(busy);
		cancelProcess.setVisible(busy);
		cancelProcess.setEnabled(busy);
		// After a run the fixture editor is refreshed so that it rereads Host.editable().
		if (!busy) updateFixtureFieldEnabledState();
		refreshProcessButtonState();
		updateResultActions();
	}

	/**
	 * Result actions need: nothing busy, valid fields and at least one toolpath. Export, send,
	 * verify and simulate also need current results. Report and new section only need toolpaths,
	 * so a historical report stays viewable.
	 */
	private void updateResultActions() {
		boolean available = !processingBusy && preparationFieldsValid()
				&& !mainWindowState.getToolpaths().isEmpty();
		verifyAction.setEnabled(available && !resultsInvalidated && !processingWindow.isRunning());
		if (verificationPanel != null)
			verifyAction.putValue(Action.SHORT_DESCRIPTION,
				"Run existing final consistency checks on the finished toolpaths without regenerating them. "
					+ "Verification: " + verificationPanel.result().state());
		newSectionAction.setEnabled(!mainWindowState.getToolpaths().isEmpty());
		exportAction.setEnabled(available && !resultsInvalidated);
		sendSnapmakerAction.setEnabled(exportAction.isEnabled());
		reportAction.setEnabled(!mainWindowState.getToolpaths().isEmpty());
		simulateAction.setEnabled(available && !resultsInvalidated && !processingWindow.isRunning());
		processingWindow.setInputsAvailable(available && !resultsInvalidated);
		updatePreparationFeedback();
	}

	/**
	 * Marks results outdated only once per completed result. It records the reason, marks
	 * verification outdated, cancels a running verification and hides the toolpaths from the
	 * viewport while keeping them in the project.
	 */
	private void invalidateProcessing() {
		if (completedInputs == null || resultsInvalidated) return;
		resultNote = changedInputReason();
		resultsInvalidated = true;
		verificationPanel.display(verificationPanel.result().outdated(), mainWindowState.getToolpaths());
		if (verification.isRunning()) verification.cancel();
		updateHistoricalWarnings();
		updateResultActions();
		statusLabel.setText("Inputs changed — run Process again");
	}

	/**
	 * Propagates the outdated warning to every result view. For example "OUT OF DATE · Model
	 * changed — run Process again." While generating, the viewport shows "Processing" instead. The
	 * viewport shows no toolpaths while results are invalidated.
	 */
	private void updateHistoricalWarnings() {
		String warning = resultsInvalidated ? "OUT OF DATE · " + resultNote : "";
		viewportPanel.setToolpathsNoFit(resultsInvalidated ? List.of() : mainWindowState.getToolpaths());
		viewportPanel.setResultWarning(generatingToolpaths ? "Processing" : warning);
		analysis.setResultWarning(warning);
		sectionViews.values().forEach(view -> view.setResultWarning(warning));
		processingWindow.setProcessingWarning(warning);
		reportPanel.putClientProperty("ui.resultWarning", warning);
		reportHistory.setText(resultsInvalidated ? "Historical report — " + resultNote : "");
		reportHistory.setVisible(resultsInvalidated);
	}

	/**
	 * Returns the first difference found in a fixed order: Process stock precision, model
	 * (compared by identity), stock, alignment, fixtures, strategies, bits, machine. If only
	 * fixtures differ the text is "Fixture settings changed — run Process again."
	 */
	private String changedInputReason() {
		if (completedInputs == null) return "Processing inputs changed — run Process again.";
		SimulationProjectContext before = completedInputs.geometry();
		SimulationProjectContext now = ProcessingInputs.key(mainWindowState, appSettings).geometry();
		String reason = !Objects.equals(completedInputs.processStock(),
				ProcessingInputs.key(mainWindowState, appSettings).processStock())
				|| completedInputs.stockMode() != appSettings.getProcessStockMode()
				? "Process stock precision changed"
				: before.model() != now.model() ? "Model changed"
				: !before.stock().equals(now.stock()) ? "Stock dimensions or Process resolution changed"
				: !before.alignment().equals(now.alignment()) ? "Model alignment changed"
				: !before.fixtures().equals(now.fixtures()) ? "Fixture settings changed"
				: !before.strategies().equals(now.strategies()) ? "Strategy settings or order changed"
				: !before.bits().equals(now.bits()) ? "Tool library changed"
				: !completedInputs.machine().equals(appSettings.getMachineConfiguration())
						? "Machine conventions changed" : "Processing inputs changed";
		return reason + " — run Process again.";
	}


	/**
	 * Recursively attaches listeners so any change in a preparation panel re-runs
	 * updatePreparationFeedback. It covers the container's own preparation state, each child's
	 * validation message, editable text documents, combo boxes and checkboxes. Only components
	 * present at this call are observed.
	 */
	private void observePreparation(Container container) {
		if (container instanceof JComponent component)
			component.addPropertyChangeListener("cnc.preparationState",
					evt -> updatePreparationFeedback());
		for (Component child : container.getComponents()) {
			if (child instanceof JComponent component)
				component.addPropertyChangeListener("cnc.validationMessage",
						evt -> updatePreparationFeedback());
			if (child instanceof JTextComponent text && text.isEditable())
				text.getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void insertUpdate(DocumentEvent e) {
						updatePreparationFeedback();
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						updatePreparationFeedback();
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
						updatePreparationFeedback();
					}
				});
			if (child instanceof javax.swing.JComboBox<?> comboBox)
				comboBox.addActionListener(e -> updatePreparationFeedback());
			// Checkbox feedback is deferred until the current event has been handled, so the other
			// listeners on the checkbox have already applied its new state.
			if (child instanceof JCheckBox checkBox)
				checkBox.addActionListener(e -> SwingUtilities.invokeLater(this::updatePreparationFeedback));
			if (child instanceof Container nested)
				observePreparation(nested);
		}
	}

	/**
	 * Turns every component in the tree that carries a String validation message into a "Pending
	 * edit" issue for the named panel.
	 */
	private void collectDraftIssues(Container root, String panel,
			java.util.List<PreparationFeedback.Issue> issues) {
		if (root instanceof JComponent component
				&& component.getClientProperty("cnc.validationMessage") instanceof String message)
			issues.add(new PreparationFeedback.Issue(panel, component,
					"Pending edit: " + message, false));
		for (Component child : root.getComponents())
			if (child instanceof Container nested)
				collectDraftIssues(nested, panel, issues);
	}
	/**
	 * Recomputes the readiness panel and all action tooltips from the current state. It collects
	 * blocking issues, works out how many strategies are already calculated (the largest of the
	 * cancelled prefix, the prefix matching the finished inputs and the running count for the same
	 * key), then chooses busy and unavailable messages by fixed priority. Before the workspace is
	 * shown it returns at once.
	 */
	private void updatePreparationFeedback() {
		if (!projectWorkspaceShown) return;
		java.util.List<PreparationFeedback.Issue> issues = preparation.issues(mainWindowState);
		String precisionError = ProcessingInputs.precisionError(mainWindowState, appSettings);
		if (precisionError != null)
			issues.add(new PreparationFeedback.Issue("stock", preparation.stockRadiusField,
					precisionError, false));
		// Blockers are joined here, before the stock warning and draft issues are added, so the
		// Process tooltip lists only the real preparation problems.
		String blockers = String.join("\n", issues.stream()
				.map(PreparationFeedback.Issue::message).toList());
		boolean pending = preparation.model.hasPendingChanges()
				|| preparation.strategies.hasPendingChanges();
		java.util.ArrayList<PreparationFeedback.Issue> draftIssues = new java.util.ArrayList<>();
		if (preparation.model.hasPendingChanges())
			collectDraftIssues(preparation.model, "model", draftIssues);
		if (preparation.strategies.hasPendingChanges())
			collectDraftIssues(preparation.strategies, "strategies", draftIssues);
		int cancelledCalculatedPrefix = 0;
		String cacheSummary;
		// The cache plan and signatures throw IllegalArgumentException for invalid strategy
		// inputs; that case shows no plan and a fixed summary instead of failing.
		try {
			StrategyProcessCache.Plan plan = strategyCache.plan(mainWindowState, appSettings);
			StrategyProcessCache.Signature current = StrategyProcessCache.Signature.capture(
					mainWindowState, appSettings);
			cancelledCalculatedPrefix = StrategyProcessCache.matchingPrefix(
					current, cancelledPrefixSignature, cancelledPrefixCount);
			int calculatedPrefix = cancelledCalculatedPrefix;
			if (finishedInputs != null) {
				StrategyProcessCache.Signature finished =
						StrategyProcessCache.Signature.capture(finishedInputs.project(),
								finishedInputs.settings());
				calculatedPrefix = Math.max(calculatedPrefix,
						StrategyProcessCache.matchingPrefix(current, finished, finished.stages().size()));
			}
			if (generatingToolpaths && runningInputs != null
					&& runningInputs.key().equals(ProcessingInputs.key(mainWindowState, appSettings)))
				calculatedPrefix = Math.max(calculatedPrefix, runningCompletedStrategies);
			preparation.strategies.setCachePlan(plan, pending, calculatedPrefix);
			cacheSummary = plan.summary();
		} catch (IllegalArgumentException invalid) {
			preparation.strategies.setCachePlan(null, pending, 0);
			cacheSummary = "Cache availability requires valid strategy inputs";
		}
		String pendingNote = draftIssues.isEmpty()
				? pending ? "Press Enter or leave the field to apply. Actions validate the current text before consuming inputs."
					: ""
				: "Correct pending edits:\n" + String.join("\n", draftIssues.stream()
					.map(PreparationFeedback.Issue::message).toList());
		// Busy priority is verification, then Process (with a separate message once Cancel was
		// pressed and disabled), then simulation.
		String busy = verification.isRunning() ? "Toolpath verification is running. Wait for completion or use Cancel."
				: processingBusy ? cancelProcess.isVisible() && !cancelProcess.isEnabled()
						? "Cancellation requested. Wait until the Process worker stops."
						: "Process is running. Wait for completion or use Cancel."
				: processingWindow.isRunning()
					? "Simulation is running. Wait for completion or cancel the simulation."
					: null;
		String processTip = busy != null ? busy : !processAction.isEnabled()
				? "Process unavailable:\n" + blockers
				: "Calculate toolpaths from the current design.\n" + cacheSummary + "\n" + pendingNote;
		processAction.putValue(Action.SHORT_DESCRIPTION, ValidationFeedback.html(processTip));
		// The reason result actions are unavailable, in priority order: busy, outdated results,
		// invalid fields, no toolpaths. An empty result after a completed Process gets its own
		// hint.
		String unavailable = busy != null ? busy : resultsInvalidated ? resultNote
				: !preparationFieldsValid()
					? "Correct the marked Stock/Fixtures fields. "
						+ "Finished results are retained until an applied input changes."
				: mainWindowState.getToolpaths().isEmpty()
					? completedInputs != null ? "Process completed without toolpath motion. Review the active strategies."
							: resultNote
					: null;
		exportAction.putValue(Action.SHORT_DESCRIPTION, ValidationFeedback.html(unavailable != null
				? "Export unavailable: " + unavailable
				: "Export G-code from the current finished toolpaths. Verification: "
					+ (verificationPanel == null ? "NOT_VERIFIED"
						: verificationPanel.result().state()) + ".\n" + pendingNote));
		sendSnapmakerAction.putValue(Action.SHORT_DESCRIPTION, ValidationFeedback.html(unavailable != null
				? "Sending unavailable: " + unavailable
				: "Store the current G-code files on a Snapmaker 2.0 over Wi-Fi. Jobs are started from its touchscreen. Verification: "
					+ (verificationPanel == null ? "NOT_VERIFIED"
						: verificationPanel.result().state()) + ".\n" + pendingNote));
		reportAction.putValue(Action.SHORT_DESCRIPTION, ValidationFeedback.html(reportAction.isEnabled()
				? resultsInvalidated ? "View the historical report. " + resultNote
					: "Show the report from the last completed Process. Uncommitted form text does not alter this report."
				: "Report unavailable: " + unavailable));
		String simulationTip = ValidationFeedback.html(unavailable != null
				? "Simulate unavailable: " + unavailable
				: "Run material removal using the finished toolpaths and the next simulation settings.\n" + pendingNote);
		simulateAction.putValue(Action.SHORT_DESCRIPTION, simulationTip);
		processingWindow.simulateButton.setToolTipText(simulationTip);
		String saveTip = processingBusy
				? "Wait for Process to finish before saving."
				: !preparationFieldsValid()
					? "Correct the marked Stock/Fixtures fields before saving."
					: "Save project inputs and parameters. Calculated Process/simulation results are not stored.\n"
						+ pendingNote;
		saveAction.putValue(Action.SHORT_DESCRIPTION, ValidationFeedback.html(saveTip));
		saveAsAction.putValue(Action.SHORT_DESCRIPTION, ValidationFeedback.html(saveTip));
		// Status priority: verifying, processing, outdated, up to date, partial. With no completed
		// result and 2 strategies cancelled the state is "Process incomplete" and the detail
		// begins "2 strategies calculated before cancellation."
		String state = verification.isRunning() ? "Verifying toolpaths…"
				: processingBusy ? "Processing…"
				: resultsInvalidated ? "Process required"
				: completedInputs != null ? "Results up to date"
				: cancelledCalculatedPrefix > 0 ? "Process incomplete" : "Not processed";
		String detail = resultNote + " " + cacheSummary;
		if (completedInputs == null && cancelledCalculatedPrefix > 0)
			detail = cancelledCalculatedPrefix + " strategies calculated before cancellation. "
					+ "Resume Process to finish. " + cacheSummary;
		// Kept results with invalid fields override the pending-edit note, because those fields
		// must be corrected before anything else.
		if (!mainWindowState.getToolpaths().isEmpty() && !preparationFieldsValid()) {
			state = "Results retained · invalid input";
			detail = "Correct Stock/Fixtures values before using results. "
					+ "Restoring the unchanged values preserves the finished result.";
		} else if (pending && !processingBusy) {
			state = state + " · edits pending";
			detail = detail + " " + pendingNote;
		}
		preparation.stock.refresh(mainWindowState);
		String warning = ValidationFeedback.message(preparation.stock.warning);
		if (warning != null)
			issues.add(new PreparationFeedback.Issue("stock", preparation.stock.warning,
					warning, true));
		preparation.fixtureEditor.refresh();
		// Draft issues go last, after the blockers and the stock warning.
		issues.addAll(draftIssues);
		preparation.feedback.update(issues, state, detail);
	}

	/**
	 * Exits the process only after the close was confirmed and the workspace has been disposed.
	 */
	private void requestClose() {
		if (requestApplicationClose()) System.exit(0);
	}

	/**
	 * Opens the support bundle dialog over the window that owns keyboard focus, falling back to
	 * the frame. It records the interaction id and outcome on the content pane, then returns focus
	 * to the former owner if it can still take focus, otherwise to the first panel.
	 */
	private void showSupportBundle() {
		java.awt.Component focus = java.awt.KeyboardFocusManager
				.getCurrentKeyboardFocusManager().getFocusOwner();
		java.awt.Window owner = focus == null ? frame : SwingUtilities.getWindowAncestor(focus);
		if (owner == null) owner = frame;
		java.util.UUID interaction = java.util.UUID.randomUUID();
		com.lanririx.cnc.ui.SupportBundleDialog.Result result =
				com.lanririx.cnc.ui.SupportBundleDialog.show(owner,
						com.lanririx.cnc.ui.SupportBundleDialog.Input.from(
								applicationContext, processingWindow.supportState()), interaction);
		javax.swing.JComponent content = (javax.swing.JComponent) frame.getContentPane();
		content.putClientProperty("ui.lastInteraction", interaction.toString());
		content.putClientProperty("ui.lastOutcome", result.outcome().name());
		if (result.outcome() == com.lanririx.cnc.ui.SupportBundleDialog.Outcome.SAVED) {
			statusLabel.setText("Support bundle saved — email it to support@vendor.example");
			statusLabel.setToolTipText(result.file().toString());
		}
		if (focus != null && focus.isShowing() && focus.isEnabled())
			SwingUtilities.invokeLater(focus::requestFocusInWindow);
		else
			workspace.focusPanel(1);
	}

	/**
	 * Shows the About dialog once at a time. The finally block clears the guard and restores focus
	 * even if the dialog throws.
	 */
	void showAbout() {
		if (aboutOpen) return;
		aboutOpen = true;
		java.awt.Component focus = java.awt.KeyboardFocusManager
				.getCurrentKeyboardFocusManager().getFocusOwner();
		java.awt.Window owner = focus == null ? frame : SwingUtilities.getWindowAncestor(focus);
		if (owner == null) owner = frame;
		java.util.UUID interaction = java.util.UUID.randomUUID();
		try {
			com.lanririx.cnc.ui.AboutDialog.Outcome outcome =
					com.lanririx.cnc.ui.AboutDialog.show(owner,
							com.lanririx.cnc.ui.AboutDialog.Page.ABOUT, interaction);
			javax.swing.JComponent content = (javax.swing.JComponent) frame.getContentPane();
			content.putClientProperty("ui.lastInteraction", interaction.toString());
			content.putClientProperty("ui.lastOutcome", outcome.name());
		} finally {
			aboutOpen = false;
			if (focus != null && focus.isShowing() && focus.isEnabled())
				SwingUtilities.invokeLater(focus::requestFocusInWindow);
			else
				workspace.focusPanel(1);
		}
	}

	/**
	 * Same owner, interaction and focus-return pattern as the other dialogs, for the shortcuts and
	 * workspace help.
	 */
	private void showWorkspaceHelp() {
		java.awt.Component focus = java.awt.KeyboardFocusManager
				.getCurrentKeyboardFocusManager().getFocusOwner();
		java.awt.Window owner = focus == null ? frame : SwingUtilities.getWindowAncestor(focus);
		if (owner == null) owner = frame;
		java.util.UUID interaction = java.util.UUID.randomUUID();
		WorkspaceHelp.Outcome outcome = WorkspaceHelp.show(owner, interaction);
		javax.swing.JComponent content = (javax.swing.JComponent) frame.getContentPane();
		content.putClientProperty("ui.lastInteraction", interaction.toString());
		content.putClientProperty("ui.lastOutcome", outcome.name());
		if (focus != null && focus.isShowing() && focus.isEnabled())
			SwingUtilities.invokeLater(focus::requestFocusInWindow);
		else
			workspace.focusPanel(1);
	}

	/**
	 * Asks for confirmation only when verification, Process or simulation is running; declining
	 * keeps the window open. Otherwise it disposes and returns true.
	 */
	boolean requestApplicationClose() {
		if ((verification.isRunning() || processing.isRunning() || processingWindow.isRunning())
				&& !UiConfirmations.confirm(frame.getContentPane(),
						"Close application", "Cancel the active calculation and close the application?"))
			return false;
		disposeWorkspace();
		return true;
	}

	/**
	 * Shuts down once; later calls return at once. It removes settings listeners, saves layouts,
	 * closes the workers, saves window bounds and then settings (so the bounds are included),
	 * shuts down the views and viewport, and finally disposes the frame.
	 */
	void disposeWorkspace() {
		if (disposed) return;
		disposed = true;
		runningInputs = null;
		runningCompletedStrategies = 0;
		cancelledPrefixSignature = null;
		cancelledPrefixCount = 0;
		strategyCache.clear();
		appSettings.removePropertyChangeListener("strategyCacheEnabled", cachePreferenceChanged);
		for (String property : ProjectSimulationSettings.PROPERTIES)
			appSettings.removePropertyChangeListener(property, simulationPreferenceChanged);
		workspace.saveLayouts();
		verification.close();
		processing.close();
		saveWindowBounds();
		settingsStore.save(appSettings);
		if (processingWindow != null)
			processingWindow.shutdown();
		workspace.close();
		analysis.close();
		sectionViews.values().forEach(AnalysisPanel::close);
		sectionViews.clear();
		// The viewport is closed only if it implements AutoCloseable; a failure is printed and
		// does not stop the frame from being disposed.
		if (viewportPanel instanceof AutoCloseable resource) {
			try {
				resource.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		frame.dispose();
	}

	/**
	 * Seeds the stock fields from settings. Non-positive saved values fall back to radius 50,
	 * length 150 and voxel 1; a saved diameter of 100 appears as "50.000" because Locale.ROOT
	 * always uses a dot.
	 */
	private void applySettingsToStockInputs() {
		double radius = appSettings.getStockDiameter() > 0d ? appSettings.getStockDiameter() / 2.0 : 50d;
		double length = appSettings.getStockLength() > 0d ? appSettings.getStockLength() : 150d;
		double voxelSize = appSettings.getVoxelSize() > 0d ? appSettings.getVoxelSize() : 1d;
		preparation.stockRadiusField.setText(String.format(Locale.ROOT, "%.3f", radius));
		preparation.stockLengthField.setText(String.format(Locale.ROOT, "%.3f", length));
		mainWindowState.setVoxelSizeMm(voxelSize);
	}

	private void rememberSimulationSettings() {
		mainWindowState.setSimulationSettings(ProjectSimulationSettings.capture(appSettings));
	}

	/**
	 * Switches fixtures to individual activation and marks the editor baseline, so later
	 * pending-change checks compare against these settings.
	 */
	private void applyFixtureSettingsToInputs() {
		FixtureSettings fixtures = mainWindowState.getFixtureSettings();
		fixtures.useIndividualActivation();
		preparation.fixtureEditor.markBaseline();
		viewportPanel.setFixtureSettings(fixtures);
	}

	/**
	 * Activates a perspective and then focuses its main control. The deferred focus is skipped if
	 * another perspective became active meanwhile. Design focuses the strategy search while busy,
	 * otherwise the stock radius; the final branch covers Simulation.
	 */
	private void selectPerspective(String name) {
		if (!projectWorkspaceShown) return;
		workspace.activate(name);
		SwingUtilities.invokeLater(() -> {
			if (!workspace.activePerspective().equals(name)) return;
			if (name.equals("Design"))
				if (processingBusy) workspace.show("strategies", preparation.strategies::focusSearch);
				else workspace.show("stock", () -> preparation.stockRadiusField.requestFocusInWindow());
			else if (name.equals("Analysis")) analysis.focusSelection();
			else if (name.equals("Rendering"))
				if (applicationContext.rendering().effective() != com.lanririx.cnc.ui.rendering.RenderingEngine.JOGL)
					UiMessages.showOpenGlRequired(frame, UUID.randomUUID());
				else processingWindow.highQuality.focusControls();
			else processingWindow.focusSettings();
		});
	}

	private void openProcessingWindow() {
		selectPerspective("Simulation");
	}

	/**
	 * Runs a simulation only when idle, with drafts applied and simulate still enabled after
	 * recomputing; results are synced first so the simulation workspace gets the finished inputs.
	 */
	private void simulate() {
		if (processingBusy || processingWindow.isRunning() || !applyPendingPreparation()) return;
		updateResultActions();
		if (!simulateAction.isEnabled()) return;
		syncResults();
		selectPerspective("Simulation");
		processingWindow.simulate();
	}

	/**
	 * Binds the finished snapshot, never the live project, to every analysis view and rebuilds the
	 * report. This is skipped while results are outdated or when the captured context has not
	 * changed since the last sync.
	 */
	private void syncResults() {
		if (finishedInputs == null || resultsInvalidated) return;
		SimulationProjectContext context = SimulationProjectContext.capture(finishedInputs.project(), finishedInputs.settings());
		if (context.equals(processingContext)) return;
		bindAnalysisInputs(analysis);
		sectionViews.values().forEach(this::bindAnalysisInputs);
		rebuildReport();
		processingContext = context;
	}

	/**
	 * Feeds a view the toolpaths, strategies, bits, stock, fixtures, model and processed slots
	 * from finishedInputs, so analysis shows what was actually processed even after later edits.
	 */
	private void bindAnalysisInputs(AnalysisPanel view) {
		if (finishedInputs == null) return;
		MainWindowState reference = finishedInputs.project();
		view.setInputs(reference.getToolpaths(), reference.getStrategySlots(),
				finishedInputs.settings().getBits(), reference.getStockDefinition(),
				reference.getFixtureSettings().copy(), reference.getStlModel(), reference.getStlTransformSettings(),
				reference.getProcessedSlotIndices());
		view.setResultWarning(resultsInvalidated ? "OUT OF DATE · " + resultNote : "");
	}

	/**
	 * Shows the display controls of the main view or of a registered section view; views that are
	 * no longer registered are ignored. The "ui.targetView" property is "analysis" or the section
	 * prefix.
	 */
	private void showAnalysisDisplay(AnalysisPanel view) {
		if (view != analysis && !sectionViews.containsValue(view)) return;
		if (displayedAnalysis != view) {
			analysisDisplayHost.removeAll();
			analysisDisplayHost.add(view.visibility, BorderLayout.NORTH);
			displayedAnalysis = view;
			analysisDisplayHost.revalidate();
			analysisDisplayHost.repaint();
		}
		analysisDisplayTarget.setText(view == analysis ? "Toolpaths" : view.sectionTitle());
		analysisDisplayHost.putClientProperty("ui.targetView",
				view == analysis ? "analysis" : view.sectionPrefix());
	}

	/**
	 * Opens a temporary section dock with its own analysis view, ids "section-1", "section-2" and
	 * so on. Title changes rename the dock and the display label. Closing the dock unregisters the
	 * view, falls back to the main display if needed and closes the view.
	 */
	private void openSectionAnalysis() {
		if (!newSectionAction.isEnabled()) return;
		syncResults();
		selectPerspective("Analysis");
		String id = "section-" + (++sectionSequence);
		AnalysisPanel view = new AnalysisPanel(frame, applicationContext, "analysis." + id, true);
		sectionViews.put(id, view);
		ResultPerspective layout = workspace.perspectives.get("Analysis");
		view.onSectionTitle(title -> {
			DesignWorkspace.Dock dock = layout.docks.get(id);
			if (dock != null) dock.key().setName(title);
			if (displayedAnalysis == view) analysisDisplayTarget.setText(title);
		});
		view.onActivated(() -> showAnalysisDisplay(view));
		bindAnalysisInputs(view);
		layout.addTemporary(id, "Section Y", view.toolpaths, () -> {
			sectionViews.remove(id);
			if (displayedAnalysis == view) showAnalysisDisplay(analysis);
			view.close();
		});
		showAnalysisDisplay(view);
		view.focusSelection();
	}

	/**
	 * Rebuilds the report from the finished snapshot. An IllegalArgumentException from the
	 * calculator is shown as an error label instead. reportHistory is re-added because removeAll
	 * dropped it.
	 */
	private void rebuildReport() {
		reportPanel.removeAll();
		try {
			reportPanel.add(new ProcessingReportPanel(frame, new ProcessingReportCalculator()
					.buildReport(finishedInputs.project(), finishedInputs.settings())), BorderLayout.CENTER);
		} catch (IllegalArgumentException error) {
			reportPanel.add(CncUiMetadata.tag(new JLabel("Cannot estimate machining time: "
					+ error.getMessage()), "analysis.report-error", "errorMessage"));
		}
		reportPanel.add(reportHistory, BorderLayout.NORTH);
		updateHistoricalWarnings();
		reportPanel.revalidate();
		reportPanel.repaint();
	}

	/**
	 * Returns the report dock to its empty state until the next completed Process.
	 */
	private void resetReport() {
		reportPanel.removeAll();
		reportPanel.add(CncUiMetadata.tag(new JLabel("Run Process to view its machining report."),
				"analysis.report-empty", "emptyState"), BorderLayout.NORTH);
		reportPanel.revalidate();
		reportPanel.repaint();
	}

	/**
	 * Report stays available for outdated results, but they are not rebound, so it keeps showing
	 * the historical run.
	 */
	private void openProcessingReport() {
		updateResultActions();
		if (!reportAction.isEnabled()) return;
		if (!resultsInvalidated) syncResults();
		workspace.showResult("Analysis", "report");
	}

	/**
	 * Exports one file per export group. All file names are computed first so existing files can
	 * be confirmed in a single prompt, then each file is written. Writing stops at the first
	 * failure, leaving earlier files in place and reporting, for example, "Export failed (2/3
	 * files written)".
	 */
	private void onExportGcode() {
		if (processingBusy || !applyPendingPreparation()) return;
		updateResultActions();
		if (!exportAction.isEnabled()) {
			showError("Run Process with the current inputs before exporting.");
			return;
		}
		javax.swing.JFileChooser chooser = FileChooserFactory.createGcodeExportDirectoryChooser(resolveGcodeDirectory());
		int result = chooser.showDialog(frame, "Export to this folder");
		if (result != javax.swing.JFileChooser.APPROVE_OPTION) {
			statusLabel.setText("Export cancelled");
			return;
		}

		File selectedDir = chooser.getSelectedFile();
		if (selectedDir == null) {
			statusLabel.setText("Export cancelled");
			return;
		}

		statusLabel.setText("Exporting G-code…");
		selectedDir = selectedDir.getAbsoluteFile();
		List<ExportGroup> groups;
		try {
			groups = exportService.buildExportGroups(mainWindowState, appSettings);
		} catch (IllegalArgumentException ex) {
			statusLabel.setText("Export failed");
			showError(ex.getMessage());
			return;
		}

		if (groups.isEmpty()) {
			statusLabel.setText("Export failed");
			showError("No export groups available. Check that strategies and bits are configured.");
			return;
		}

		List<Path> outputs = new ArrayList<>();
		for (ExportGroup group : groups) {
			outputs.add(new File(selectedDir,
					exportService.buildExportFileName(mainWindowState.getProjectName(), group)).toPath());
		}
		List<Path> existing;
		try {
			// A missing folder is reported through the same IOException path as a failed existence
			// check, with 0 files written.
			if (!selectedDir.isDirectory()) {
				throw new IOException("Destination folder does not exist: " + selectedDir);
			}
			existing = GCodeExportFiles.existingFiles(outputs);
		} catch (IOException ex) {
			statusLabel.setText("Export failed (0/" + groups.size() + " files written)");
			showError("Export failed: " + ex.getMessage());
			return;
		}
		if (!existing.isEmpty() && !UiConfirmations.confirm(frame.getContentPane(),
				new UiConfirmations.Input("Replace G-code files?",
						"The following G-code files already exist. Replace them?",
						existing.stream().map(Path::toString).toList(), "Cancel", "Replace"))) {
			statusLabel.setText("Export cancelled · no files written");
			return;
		}

		int successCount = 0;
		int expectedCount = groups.size();
		for (ExportGroup group : groups) {
			String fileName = exportService.buildExportFileName(mainWindowState.getProjectName(), group);
			File output = new File(selectedDir, fileName);

			try {
				List<String> lines = exportService.buildGcodeLines(
						mainWindowState.getProjectName(),
						mainWindowState.getStockDefinition(),
						mainWindowState.getStlFileName(),
						mainWindowState.getAxisPermutation(),
						group
				);

				// The flag passed for each file is whether it was among the confirmed existing
				// files, so only files the user agreed to replace are marked as such.
				GCodeExportFiles.write(output.toPath(), lines, existing.contains(output.toPath()));

				successCount++;
			} catch (Exception ex) {
				statusLabel.setText("Export failed (" + successCount + "/" + expectedCount + " files written)");
				showError("Export failed for " + output.getAbsolutePath() + ": " + ex.getMessage() + "\n" + successCount + " of " + expectedCount + " file(s) written. Export is incomplete.");
				return;
			}
		}
		// The G-code folder is remembered and saved only after every file was written.
		lastDirectory = selectedDir;
		appSettings.setPreferredGcodeSaveDir(selectedDir.getAbsolutePath());
		settingsStore.save(appSettings);
		statusLabel.setText("Export complete (" + successCount + "/" + expectedCount + ")");
		UiMessages.showInfo(frame, "Exported " + successCount + " file(s) to " + selectedDir.getAbsolutePath());
	}

	/**
	 * Builds and encodes the G-code for every export group in memory, then hands the files, the
	 * verification state and the remembered device details to the send dialog. Details the dialog
	 * reports back are saved to the settings right away.
	 */
	private void onSendToSnapmaker() {
		if (processingBusy || !applyPendingPreparation()) return;
		updateResultActions();
		if (!sendSnapmakerAction.isEnabled()) {
			showError("Run Process with the current inputs before sending.");
			return;
		}
		java.util.List<com.lanririx.cnc.ui.SnapmakerSendDialog.SendFile> files = new java.util.ArrayList<>();
		try {
			List<ExportGroup> groups = exportService.buildExportGroups(mainWindowState, appSettings);
			for (ExportGroup group : groups) {
				List<String> lines = exportService.buildGcodeLines(
						mainWindowState.getProjectName(), mainWindowState.getStockDefinition(),
						mainWindowState.getStlFileName(), mainWindowState.getAxisPermutation(), group);
				files.add(new com.lanririx.cnc.ui.SnapmakerSendDialog.SendFile(
						exportService.buildExportFileName(mainWindowState.getProjectName(), group),
						"Tool " + group.getGroupIndex() + " · " + group.getBitLabel(),
						String.join(", ", group.getStrategySummaries()),
						GCodeExportFiles.encode(lines)));
			}
		} catch (IllegalArgumentException ex) {
			showError(ex.getMessage());
			return;
		}
		if (files.isEmpty()) {
			showError("No export groups available. Check that strategies and bits are configured.");
			return;
		}
		String verification = verificationPanel == null ? "NOT_VERIFIED"
				: String.valueOf(verificationPanel.result().state());
		com.lanririx.cnc.ui.SnapmakerSendDialog.show(frame, files, verification,
				new com.lanririx.cnc.ui.SnapmakerSendDialog.Remembered(
						appSettings.getSnapmakerHost(), appSettings.getSnapmakerName(),
						appSettings.getSnapmakerToken()),
				remembered -> {
					appSettings.setSnapmaker(remembered.host(), remembered.name(), remembered.token());
					settingsStore.save(appSettings);
				},
				com.lanririx.cnc.ui.SnapmakerSendDialog.REAL_NETWORK);
	}

	/**
	 * Save writes to the current project file, or asks for a location when the project has never
	 * been saved.
	 */
	private void onSaveProject() {
		if (!resolveDraftsForSave()) return;
		File file = currentProjectFile == null ? promptForProjectSaveLocation() : currentProjectFile;
		if (file != null) saveProjectToFile(file);
	}

	private void onSaveProjectAs() {
		if (!resolveDraftsForSave()) return;
		File file = promptForProjectSaveLocation();
		if (file != null) saveProjectToFile(file);
	}

	/**
	 * Open keeps the previous folder when the chosen file has no parent.
	 */
	private void onOpenProject() {
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(resolveProjectDirectory());
		int result = chooser.showOpenDialog(frame);
		if (result != javax.swing.JFileChooser.APPROVE_OPTION) {
			return;
		}

		File selected = chooser.getSelectedFile();
		if (selected == null) {
			return;
		}
		lastDirectory = selected.getParentFile() == null ? lastDirectory : selected.getParentFile();
		openProjectFromFile(selected);
	}

	/**
	 * Returns the chosen file, or null when the dialog is cancelled; the current project file is
	 * preselected.
	 */
	private File promptForProjectSaveLocation() {
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(resolveProjectDirectory());
		if (currentProjectFile != null)
			chooser.setSelectedFile(currentProjectFile);
		if (chooser.showSaveDialog(frame) != javax.swing.JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	/**
	 * The title gains the project file name only once the workspace is shown.
	 */
	private void updateProjectIdentity() {
		frame.setTitle(projectWorkspaceShown ? "Mekabits — " + mainWindowState.getProjectFileName() : "Mekabits");
	}

	/**
	 * Project folder priority: the current project's folder, then an existing preferred folder,
	 * then lastDirectory.
	 */
	private File resolveProjectDirectory() {
		if (currentProjectFile != null && currentProjectFile.getParentFile() != null) {
			return currentProjectFile.getParentFile();
		}
		String preferred = appSettings.getPreferredProjectSaveDir();
		if (preferred != null && !preferred.isBlank()) {
			File preferredDir = new File(preferred);
			if (preferredDir.exists() && preferredDir.isDirectory()) {
				return preferredDir;
			}
		}
		return lastDirectory;
	}

	/**
	 * STL and G-code choosers use an existing preferred folder, otherwise lastDirectory.
	 */
	private File resolveStlDirectory() {
		String preferred = appSettings.getPreferredStlOpenDir();
		if (preferred != null && !preferred.isBlank()) {
			File preferredDir = new File(preferred);
			if (preferredDir.exists() && preferredDir.isDirectory()) {
				return preferredDir;
			}
		}
		return lastDirectory;
	}

	private File resolveGcodeDirectory() {
		String preferred = appSettings.getPreferredGcodeSaveDir();
		if (preferred != null && !preferred.isBlank()) {
			File preferredDir = new File(preferred);
			if (preferredDir.exists() && preferredDir.isDirectory()) {
				return preferredDir;
			}
		}
		return lastDirectory;
	}

	/**
	 * Writes the project and takes the baseline from the same data that was written, so
	 * hasUnsavedProjectChanges reports false right after a save. It also updates the project file,
	 * title, report and recent list. Any exception is shown as a save failure and returns false.
	 */
	private boolean saveProjectToFile(File file) {
		try {
			ProjectFileCodec.ProjectData data = projectPersistenceService.buildProjectData(mainWindowState);
			projectPersistenceService.saveProject(file.toPath(), data);
			savedProjectContents = projectPersistenceService.projectContents(data);
			currentProjectFile = file;
			lastDirectory = file.getParentFile() == null ? lastDirectory : file.getParentFile();
			mainWindowState.setProjectFile(file.toPath());
			updateProjectIdentity();
			if (!mainWindowState.getToolpaths().isEmpty()) rebuildReport();
			updateRecentProjects(file);
			rebuildRecentProjectsMenu();
			clearActionError();
			statusLabel.setText("Saved project: " + file.getName());
			return true;
		} catch (Exception ex) {
			showError("Failed to save project: " + ex.getMessage());
			statusLabel.setText("Save failed");
			return false;
		}
	}

	/**
	 * New project flow: do nothing during Process, resolve unsaved or invalid state, load the
	 * material library, then run the wizard. Cancelling the wizard returns focus to the welcome
	 * button when it is showing.
	 */
	private void onNewProject() {
		if (processing.isRunning())
			return;
		if (hasUnsavedProjectChanges()) {
			ReplacementDecision decision = prepareProjectReplacement(true);
			// Returning to the project stops here; CONTINUE still asks whether to save, and
			// DISCARD_INVALID skips that question because invalid projects cannot be saved.
			if (decision == ReplacementDecision.RETURN_TO_PROJECT
					|| decision == ReplacementDecision.CONTINUE && !confirmNewProject())
				return;
		}
		final MaterialLibrary library;
		try {
			library = materialLibraryStore.load();
		} catch (IOException error) {
			showError("Could not open Material Library: " + error.getMessage());
			return;
		}
		ProjectWizardDialog dialog = new ProjectWizardDialog(
				frame, appSettings, applicationContext.viewports(), lastDirectory, library);
		if (!dialog.showDialog()) {
			if (welcome.isShowing()) welcome.primaryButton().requestFocusInWindow();
			return;
		}
		applyWizardState(dialog);
	}

	/**
	 * Unsaved when the workspace is shown and there is no baseline, any draft is pending, the
	 * stock text differs from the applied stock, or the serialized contents differ from the
	 * baseline. The welcome screen never counts as unsaved.
	 */
	private boolean hasUnsavedProjectChanges() {
		if (!projectWorkspaceShown) return false;
		if (savedProjectContents == null
				|| preparation.model.hasPendingChanges() || preparation.strategies.hasPendingChanges()
				|| preparation.fixtureEditor.hasPendingChanges())
			return true;
		StockDefinition stock = mainWindowState.getStockDefinition();
		if (stock != null
				&& (stockInputChanged(preparation.stockRadiusField.getText(), stock.getRadiusMm())
				|| stockInputChanged(preparation.stockLengthField.getText(), stock.getLengthMm())))
			return true;
		return !savedProjectContents.equals(projectPersistenceService.projectContents(
				projectPersistenceService.buildProjectData(mainWindowState)));
	}

	/**
	 * Text counts as changed only if it differs both as text and as a parsed value: "50.0" and
	 * "50" match an applied 50.0, while "abc" or "51" do not.
	 */
	private boolean stockInputChanged(String input, double appliedValue) {
		return !input.equals(Double.toString(appliedValue))
				&& !Objects.equals(parsePositive(input), appliedValue);
	}

	/**
	 * Outcome of prepareProjectReplacement: go on normally, go on while discarding an invalid
	 * project, or stay.
	 */
	private enum ReplacementDecision { CONTINUE, DISCARD_INVALID, RETURN_TO_PROJECT }

	/**
	 * Before replacing the project, collects preparation issues and pending strategy and model
	 * errors with duplicates removed. Preparation issues are only gathered when a project exists.
	 * With errors, the user either discards or is taken back to the first error, strategies first,
	 * then model, then the first issue.
	 */
	private ReplacementDecision prepareProjectReplacement(boolean creating) {
		if (processing.isRunning()) return ReplacementDecision.RETURN_TO_PROJECT;
		boolean hasProject = mainWindowState.getStlModel() != null
				|| currentProjectFile != null || preparation.model.hasPendingChanges()
				|| preparation.strategies.hasPendingChanges();
		java.util.List<String> strategyErrors = preparation.strategies.pendingErrors();
		java.util.List<String> modelErrors = preparation.model.pendingErrors();
		java.util.List<PreparationFeedback.Issue> issues = hasProject
				? preparation.issues(mainWindowState) : java.util.List.of();
		java.util.List<String> errors = new java.util.ArrayList<>(
				issues.stream().map(PreparationFeedback.Issue::message).toList());
		errors.addAll(strategyErrors);
		errors.addAll(modelErrors);
		errors = errors.stream().distinct().toList();
		if (!errors.isEmpty()) {
			String next = creating ? "create a new project" : "open the selected project";
			boolean discard = UiConfirmations.confirm(frame.getContentPane(),
					new UiConfirmations.Input("Current project has errors",
							ValidationFeedback.html("The current project has errors. Discard its unsaved changes and "
									+ next + "?\nNo changes to the current project will be saved."),
							errors, "Return to current project",
							creating ? "Discard and create" : "Discard and open"));
			if (discard) return ReplacementDecision.DISCARD_INVALID;
			statusLabel.setText("Project kept — correct the highlighted errors.");
			workspace.activate("Design");
			if (!strategyErrors.isEmpty())
				workspace.show("strategies", preparation.strategies::focusInvalidDraft);
			else if (!modelErrors.isEmpty())
				workspace.show("model", preparation.model::focusInvalidField);
			else if (!issues.isEmpty())
				workspace.show(issues.get(0).panel(), () -> issues.get(0).field().requestFocusInWindow());
			return ReplacementDecision.RETURN_TO_PROJECT;
		}
		return ReplacementDecision.CONTINUE;
	}

	/**
	 * Save, Discard or Cancel. Save proceeds only if drafts resolve, a file is chosen and the save
	 * succeeds; Cancel or closing the dialog stops the new project.
	 */
	private boolean confirmNewProject() {
		Object[] options = { "Save", "Discard", "Cancel" };
		int choice = JOptionPane.showOptionDialog(frame,
				"The current project has unsaved changes. Save before creating a new one?",
				"New Project", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) return false;
		if (choice == 0) {
			if (!resolveDraftsForSave()) return false;
			File file = currentProjectFile == null ? promptForProjectSaveLocation() : currentProjectFile;
			return file != null && saveProjectToFile(file);
		}
		return true;
	}

	/**
	 * Applies a finished wizard in order. Results are reset first, and the voxel size is set
	 * before updateStockFromInputs so the new stock uses it. The chuck is not resized because the
	 * wizard's fixtures replace it afterwards. The project file and baseline are cleared so the
	 * next Save asks for a location.
	 */
	private void applyWizardState(ProjectWizardDialog dialog) {
		ProjectWizardState wizard = dialog.getState();
		if (wizard == null) return;
		if (wizard.getMachining() == null) return;
		resetProjectResults();
		wizard.getMachining().applyTo(mainWindowState);
		preparation.stockRadiusField.setText(Double.toString(wizard.getStockDiameterMm() / 2.0));
		preparation.stockLengthField.setText(Double.toString(wizard.getStockLengthMm()));
		mainWindowState.setVoxelSizeMm(wizard.getVoxelSizeMm());
		updateStockFromInputs(false, false);
		StlModel model = dialog.getSelectedStlModel();
		mainWindowState.setStlModel(model, dialog.getStlFileName(), wizard.getStlPath());
		viewportPanel.setStlModel(model);
		mainWindowState.setStlTransformSettings(wizard.getStlTransformSettings());
		applyStlTransformSettings();
		viewportState.setShowModel(true);
		preparation.strategies.resetForNewProject();
		mainWindowState.setStockFitSettings(wizard.getStockFitSettings());
		mainWindowState.setFixtureSettings(wizard.getFixtureSettings());
		applyFixtureSettingsToInputs();
		lastDirectory = dialog.getLastDirectory();
		if (lastDirectory != null) {
			appSettings.setPreferredStlOpenDir(lastDirectory.getAbsolutePath());
			settingsStore.save(appSettings);
		}
		currentProjectFile = null;
		savedProjectContents = null;
		mainWindowState.setProjectFile(null);
		updateProjectIdentity();
		refreshProcessButtonState();
		finishProjectReplacement();
		statusLabel.setText("New project: Untitled");
	}

	/**
	 * Parses the file and loads its STL, then applies the data to a throwaway state. A broken file
	 * therefore fails before the user is asked about the current project or anything is changed.
	 */
	private void openProjectFromFile(File file) {
		if (processing.isRunning())
			return;
		try {
			ProjectFileCodec.ProjectData data = projectPersistenceService.openProject(file.toPath());
			StlModel model = readProjectModel(data);
			projectPersistenceService.applyProjectData(new MainWindowState(), data, appSettings);
			if (prepareProjectReplacement(false) == ReplacementDecision.RETURN_TO_PROJECT) return;
			resetProjectResults();
			projectPersistenceService.applyProjectData(mainWindowState, data, appSettings);
			File stlFile = data.getStlPath().isBlank() ? null : new File(data.getStlPath());
			mainWindowState.setStlModel(model, stlFile == null ? "" : stlFile.getName(), data.getStlPath());
			viewportPanel.setStlModel(model);
			viewportPanel.setStlTransformSettings(mainWindowState.getStlTransformSettings());
			viewportState.setShowModel(true);
			applyProjectToUi();
			refreshProcessButtonState();
			currentProjectFile = file;
			updateProjectIdentity();
			updateRecentProjects(file);
			rebuildRecentProjectsMenu();
			finishProjectReplacement();
			// The baseline is rebuilt from the applied state, the same form
			// hasUnsavedProjectChanges compares against, so a freshly opened project does not
			// count as changed.
			savedProjectContents = projectPersistenceService.projectContents(
					projectPersistenceService.buildProjectData(mainWindowState));
			statusLabel.setText("Opened project: " + file.getName());
		} catch (Exception ex) {
			showError("Failed to open project: " + ex.getMessage());
			statusLabel.setText("Open failed");
		}
	}

	/**
	 * Null guard before asking the strategy panel to rebuild its list.
	 */
	private void refreshStrategyList() {
		if (preparation.strategies != null)
			preparation.strategies.refreshList();
	}

	/**
	 * Writes the applied stock back into the text fields using Double.toString, the format
	 * stockInputChanged compares against, then refreshes fixtures, strategies, stock and model
	 * state.
	 */
	private void applyProjectToUi() {
		updateModelEditor();
		StockDefinition stock = mainWindowState.getStockDefinition();
		if (stock != null) {
			preparation.stockRadiusField.setText(Double.toString(stock.getRadiusMm()));
			preparation.stockLengthField.setText(Double.toString(stock.getLengthMm()));
			mainWindowState.setVoxelSizeMm(stock.getVoxelSizeMm());
		}
		applyFixtureSettingsToInputs();
		refreshStrategyList();
		updateStockFromInputs(false);
		updateStlMetadata();
		reportAction.setEnabled(!mainWindowState.getToolpaths().isEmpty());
	}

	/**
	 * A blank STL path means a project without a model and yields null; an STL with no triangles
	 * is rejected.
	 */
	private StlModel readProjectModel(ProjectFileCodec.ProjectData data) throws IOException {
		if (data.getStlPath().isBlank()) return null;
		File stlFile = new File(data.getStlPath());
		StlModel model = stlLoader.load(stlFile);
		if (model.triangleCount() == 0) throw new IOException("STL contains no triangles: " + stlFile);
		return model;
	}

	/**
	 * Clears every result-related piece of state for a new or replaced project: caches,
	 * cancellation memory, verification (the epoch rise makes a running check discard its result),
	 * section docks, toolpaths, snapshots, warnings, the simulation workspace and the report.
	 */
	private void resetProjectResults() {
		mainWindowState.setSimulationSettings(ProjectSimulationSettings.defaults());
		runningInputs = null;
		runningCompletedStrategies = 0;
		cancelledPrefixSignature = null;
		cancelledPrefixCount = 0;
		strategyCache.clear();
		clearActionError();
		verificationEpoch++;
		verification.cancel();
		verificationPanel.display(PathVerification.Result.empty(), List.of());
		processingWindow.resetForProject();
		ResultPerspective layout = workspace.perspectives.get("Analysis");
		// Iterates a copy of the keys, so callbacks that remove entries from sectionViews cannot
		// disturb the loop.
		for (String id : java.util.List.copyOf(sectionViews.keySet())) layout.removeTemporary(id);
		showAnalysisDisplay(analysis);
		analysis.resetForProject();
		mainWindowState.setToolpaths(Collections.emptyList());
		mainWindowState.setProcessedSlotIndices(Collections.emptyList());
		viewportPanel.setToolpathsNoFit(Collections.emptyList());
		completedInputs = null;
		processingContext = null;
		finishedInputs = null;
		viewportPanel.setResultWarning("");
		analysis.setResultWarning("");
		processingWindow.setProcessingWarning("");
		resultsInvalidated = false;
		resultNote = "Run Process to create toolpaths for this project.";
		processingWindow.setRestMachiningState(null);
		processingWindow.setToolpaths(Collections.emptyList());
		processingWindow.setStlModel(null, new StlTransformSettings());
		resetReport();
		updateToolpathList();
		updateResultActions();
		if (layout.initialized()) layout.select("toolpaths");
	}

	/**
	 * Common end of opening or creating a project: show the workspace, push the project's
	 * simulation settings into the application settings, send stock and fixtures to the viewport
	 * and simulation, then switch to Design and fit the view.
	 */
	private void finishProjectReplacement() {
		showProjectWorkspace();
		mainWindowState.getSimulationSettings().applyTo(appSettings);
		viewportPanel.setStockDefinition(mainWindowState.getStockDefinition());
		processingWindow.setStockDefinition(mainWindowState.getStockDefinition());
		processingWindow.setFixtureSettings(mainWindowState.getFixtureSettings());
		updateResultActions();
		selectPerspective("Design");
		viewportPanel.fitViewToContent();
	}

	/**
	 * Rebuilds the recent-projects submenu from settings, or shows a single disabled placeholder
	 * when the list is empty.
	 */
	private void rebuildRecentProjectsMenu() {
		if (recentProjectsMenu == null) return;
		recentProjectsMenu.removeAll();
		List<String> entries = appSettings.getRecentProjects();
		if (entries.isEmpty()) {
			JMenuItem empty = new JMenuItem("No recent projects");
			empty.setEnabled(false);
			recentProjectsMenu.add(empty);
			return;
		}
		for (String path : entries) {
			JMenuItem item = new JMenuItem(path);
			item.addActionListener(e -> openRecentProject(path));
			recentProjectsMenu.add(item);
		}
	}

	/**
	 * A recent entry whose file no longer exists is removed from the list and the menu, after the
	 * error is shown.
	 */
	private void openRecentProject(String path) {
		if (path == null || path.isBlank()) {
			showError("Recent project path is invalid.");
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			showError("Recent project is missing: " + path);
			removeRecentProject(path);
			rebuildRecentProjectsMenu();
			return;
		}
		openProjectFromFile(file);
	}

	/**
	 * Opens the material library with only usable bits, meaning a label, a type and a finite
	 * positive diameter. The outcome is recorded only when the dialog answers the same interaction
	 * id.
	 */
	private void openMaterialLibrary(MaterialLibraryDialog.PresetDraft preset) {
		try {
			MaterialLibrary library = materialLibraryStore.load();
			String caller = SwingUiMetadata.windowInstanceId(frame.getContentPane());
			String interaction = UUID.randomUUID().toString();
			List<MaterialLibrary.BitReference> bits = appSettings.getBits().stream()
					.filter(bit -> bit.getLabel() != null && !bit.getLabel().isBlank()
							&& bit.getType() != null && Double.isFinite(bit.getDiameter())
							&& bit.getDiameter() > 0d)
					.map(MaterialLibrary.BitReference::from).toList();
			MaterialLibraryDialog.Input input = new MaterialLibraryDialog.Input(
					interaction, caller, bits, preset);
			MaterialLibraryDialog.Result result =
					new MaterialLibraryDialog(frame, input, materialLibraryStore, library).showDialog();
			if (interaction.equals(result.interactionId())) {
				javax.swing.JComponent content = (javax.swing.JComponent) frame.getContentPane();
				content.putClientProperty("ui.lastInteraction", interaction);
				content.putClientProperty("ui.lastOutcome", result.outcome().name());
				if (result.outcome() == MaterialLibraryDialog.Outcome.SAVED)
					statusLabel.setText("Material Library saved.");
			}
		} catch (IOException error) {
			showError("Could not open Material Library: " + error.getMessage());
		}
	}

	/**
	 * Finds the slot's bit by its label (first match) and opens the library with a preset draft;
	 * an unknown bit or an IllegalArgumentException while capturing the parameters shows an error
	 * instead.
	 */
	private void saveMaterialPreset(StrategySlotConfig slot) {
		BitSetting bit = appSettings.getBits().stream()
				.filter(candidate -> candidate.getLabel().equals(slot.getBitLabel()))
				.findFirst().orElse(null);
		if (bit == null) {
			showError("Select a bit from Bit Library before saving a cutting preset.");
			return;
		}
		try {
			openMaterialLibrary(new MaterialLibraryDialog.PresetDraft(
					mainWindowState.getStockMaterial(), slot.getStrategyType(),
					MaterialLibrary.BitReference.from(bit), MaterialLibrary.Parameter.capture(slot)));
		} catch (IllegalArgumentException error) {
			showError(error.getMessage());
		}
	}

	private void openBitLibrary() {
		BitLibraryDialog dialog = new BitLibraryDialog(frame, appSettings.getBits(), this::saveBitLibrary);
		dialog.setVisible(true);
	}

	/**
	 * Saves the new bit list and refreshes strategies and Process state; a changed tool library
	 * can invalidate current results through the key comparison.
	 */
	private void saveBitLibrary(List<BitSetting> bits) {
		appSettings.setBits(bits);
		settingsStore.save(appSettings);
		refreshStrategyList();
		refreshProcessButtonState();
		statusLabel.setText("Tool library updated"
				+ (resultsInvalidated ? " — run Process again" : ""));
	}

	/**
	 * Moves the project to the front of the recent list without duplicates and keeps at most 10
	 * entries. Opening B with [A, B, C] gives [B, A, C].
	 */
	private void updateRecentProjects(File file) {
		if (file == null) return;
		String path = file.getAbsolutePath();
		appSettings.setLastProjectPath(path);
		List<String> current = new ArrayList<>(appSettings.getRecentProjects());
		current.remove(path);
		current.add(0, path);
		current = settingsStore.trimRecentProjects(current, 10);
		appSettings.setRecentProjects(current);
		settingsStore.save(appSettings);
	}

	/**
	 * Settings are saved only when the path was actually in the list.
	 */
	private void removeRecentProject(String path) {
		List<String> current = new ArrayList<>(appSettings.getRecentProjects());
		if (current.remove(path)) {
			appSettings.setRecentProjects(current);
			settingsStore.save(appSettings);
		}
	}

	public void showThemeFallback(ThemeSession theme) {
		UiMessages.showThemeFallback(frame, theme);
	}

	/**
	 * Copies every saved preference into the settings. A changed voxel size also rebuilds the
	 * stock definition; the simulation workspace gets it only before a finished result exists. The
	 * final refresh can invalidate results.
	 */
	private void onOpenPreferences() {
		PreferencesDialog dialog = new PreferencesDialog(frame,
				PreferencesDialog.Input.from(appSettings, applicationContext.rendering(),
						applicationContext.theme(), mainWindowState.getVoxelSizeMm()));
		dialog.setVisible(true);
		if (!dialog.wasSaved()) return;
		PreferencesDialog.Input values = dialog.result().values();
		appSettings.setPreferredProjectSaveDir(values.projectDir());
		appSettings.setPreferredStlOpenDir(values.stlDir());
		appSettings.setPreferredGcodeSaveDir(values.gcodeDir());
		appSettings.setCuttingSpeed(values.cuttingSpeed());
		appSettings.setLiftUpSpeed(values.liftUpSpeed());
		appSettings.setLiftDownSpeed(values.liftDownSpeed());
		appSettings.setSafeMoveSpeed(values.safeMoveSpeed());
		appSettings.setSpindleRpm(values.spindleRpm());
		appSettings.setChuckReserveMm(values.chuckReserveMm());
		appSettings.setStrategyCacheEnabled(values.strategyCacheEnabled());
		appSettings.setUiTheme(values.requestedTheme());
		appSettings.setRenderingEngine(values.requested());
		appSettings.setSimulationAlgorithm(values.simulationAlgorithm());
		appSettings.setMachineConfiguration(values.machine());
		appSettings.setProcessWorkers(values.processWorkers());
		appSettings.setProcessStockMode(values.processStockMode());
		appSettings.setProcessStockSubdivisions(values.processStockSubdivisions());
		appSettings.setVoxelSize(values.processVoxelSize());
		if (mainWindowState.getVoxelSizeMm() != values.processVoxelSize()) {
			mainWindowState.setVoxelSizeMm(values.processVoxelSize());
			StockDefinition stock = mainWindowState.getStockDefinition();
			if (stock != null) {
				mainWindowState.setStockDefinition(new StockDefinition(
						stock.getRadiusMm(), stock.getLengthMm(), values.processVoxelSize()));
				viewportPanel.setStockDefinition(mainWindowState.getStockDefinition());
				if (finishedInputs == null)
					processingWindow.setStockDefinition(mainWindowState.getStockDefinition());
			}
		}
		settingsStore.save(appSettings);
		refreshProcessButtonState();
	}

	/**
	 * A single space keeps the error label's height while it shows no error.
	 */
	private void clearActionError() {
		errorLabel.setText(" ");
		errorLabel.setToolTipText(null);
	}

	/**
	 * Shows a short "Action failed" marker with the full message in its tooltip, and also opens an
	 * error dialog.
	 */
	private void showError(String message) {
		errorLabel.setText("Action failed");
		errorLabel.setForeground(com.lanririx.cnc.ui.UiStyle.errorColor());
		errorLabel.setToolTipText(message);
		UiMessages.showError(frame, message);
	}

	/**
	 * Builds a single dialog message of the header followed by one "- " line per error.
	 */
	private void showErrors(String header, List<String> errors) {
		StringBuilder message = new StringBuilder(header);
		for (String error : errors) {
			message.append("\n- ").append(error);
		}
		UiMessages.showError(frame, message.toString());
	}

}
