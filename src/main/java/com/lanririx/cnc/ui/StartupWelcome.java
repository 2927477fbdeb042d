/*
 * Builds the first-run panel, which holds a bold heading, a one-line description, a row with the
 * new-project and open-project buttons, and a link-styled tutorial button. All of it is stacked in
 * a transparent vertical box that is the panel's only child. The caller's actions drive the two
 * project buttons, while the tutorial button gets its own listener here.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** First-run content offering new-project, open-project and tutorial actions. */
final class StartupWelcome extends JPanel {
    private static final String TUTORIAL_TOPIC = "first-cockpit-tutorial";
    private final JButton newProject;

    /**
     * The two actions supply the label and the click behaviour of their buttons; the panel adds no
     * listener to those buttons itself.
     */
    StartupWelcome(Action newProjectAction, Action openAction) {
        // GridBagLayout with one child and default constraints keeps the content box centred at
        // its preferred size instead of stretching it.
        super(new GridBagLayout());
        CncUiMetadata.tag(this, "startup.welcome", "emptyState");
        setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        JLabel title = new JLabel("Welcome to Mekabits");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 32f));
        // Every child of the vertical box is left-aligned, because BoxLayout lines children up by
        // their alignment value and mixed values would shift rows sideways.
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(title);
        content.add(Box.createVerticalStrut(8));
        JLabel description = new JLabel("Start from an STL model or open a saved project.");
        description.setFont(description.getFont().deriveFont(15f));
        description.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(description);
        content.add(Box.createVerticalStrut(24));
        newProject = CncUiMetadata.tag(new JButton(newProjectAction), "startup.new-project",
                "primaryAction", "click", "focus");
        newProject.setToolTipText("Choose an STL and set up its stock, mounting and machining");
        JButton open = CncUiMetadata.tag(new JButton(openAction), "startup.open-project",
                "secondaryAction", "click", "focus");
        open.setToolTipText("Choose a saved .cncproj file");
        Box actions = Box.createHorizontalBox();
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Gives both project buttons the same 8 by 16 pixel padding.
        for (JButton button : List.of(newProject, open)) {
            button.setMargin(new Insets(8, 16, 8, 16));
        }
        actions.add(newProject);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(open);
        content.add(actions);
        content.add(Box.createVerticalStrut(14));

        JButton tutorial = CncUiMetadata.tag(new JButton("First Cockpit tutorial"),
                "startup.tutorial", "secondaryAction", "click", "focus");
        tutorial.putClientProperty("JButton.buttonType", "borderless");
        // The look and feel may define no link color. The key then yields null and the button
        // keeps its default foreground.
        Color link = UIManager.getColor("Component.linkColor");
        if (link != null)
            tutorial.setForeground(link);
        tutorial.setMargin(new Insets(4, 0, 4, 0));
        tutorial.setToolTipText("Open the beginner tutorial in your browser");
        // The topic is stored on the button as a client property, so it can be read from the
        // component, and it is also passed directly to the help call.
        tutorial.putClientProperty("cnc.helpTopic", TUTORIAL_TOPIC);
        tutorial.addActionListener(event -> SupportHelp.open(tutorial, TUTORIAL_TOPIC));
        tutorial.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(tutorial);
        add(content);
    }

    /**
     * Returns the new-project button, the one tagged as the primary action.
     */
    JButton primaryButton() {
        return newProject;
    }
}
