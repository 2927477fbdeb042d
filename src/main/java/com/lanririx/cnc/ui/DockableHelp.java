/*
 * Maps a dockable's id to a documentation topic and adds a help item for that topic to the
 * dockable's title-bar and tab-selector popups and to the popup menu of every component in its
 * content. install registers an action customizer for the dock popups, then hands the content tree
 * to a ContentHelp, which tags each JComponent and gives it a popup menu. ContentHelp also listens
 * for added children and replaced popup menus, so later components and menus get the item too.
 * Every insertion goes through append, which keeps at most one help item per menu. appendFor lets
 * other popup builders add the item for the nearest tagged ancestor.
 */
package com.lanririx.cnc.ui;

import com.lanririx.cnc.ui.agent.CncUiMetadata;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableActionCustomizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

final class DockableHelp {
	private DockableHelp() {
	}

	/**
	 * Any id starting with "section-" maps to "section-analysis" before the switch is reached, and
	 * unknown ids fall back to "workspace"; for example "hq" gives "rendering" and "foo" gives
	 * "workspace".
	 */
	static String topic(String perspective, String id) {
		if (id.startsWith("section-")) {
			return "section-analysis";
		}
		return switch (id) {
			case "project", "visibility" -> "viewport";
			case "stock" -> "stock";
			case "engine" -> "simulation";
			case "verification" -> "verification";
			case "strategies" -> "strategies";
			case "model" -> "model";
			case "fixtures" -> "fixtures";
			case "simulated-stock", "inspection" -> "stock-inspection";
			case "toolpaths", "analysis-visibility" -> "analysis";
			case "rendering-controls", "hq" -> "rendering";
			case "report" -> "processing-report";
			default -> "workspace";
		};
	}

	static void install(DesignWorkspace.Dock dock, String perspective, String id) {
		String topic = topic(perspective, id);
		// For a dock key of "model" this gives "workspace.documentation.model", and the menu
		// itself is tagged with that id plus ".menu".
		String testId = "workspace.documentation." + dock.key().getKey();
		dock.component().putClientProperty("cnc.helpTopic", topic);
		DockableActionCustomizer customizer = new DockableActionCustomizer() {
			private void addHelp(JPopupMenu menu) {
				append(menu, testId, topic);
			}

			@Override
			public void visitSingleDockableTitleBarPopUp(JPopupMenu menu, Dockable dockable) {
				addHelp(menu);
			}

			@Override
			public void visitTabSelectorPopUp(JPopupMenu menu, Dockable dockable) {
				addHelp(menu);
			}
		};
		// These flags turn on the two popup kinds whose visit methods are overridden above.
		customizer.setSingleDockableTitleBarPopUpCustomizer(true);
		customizer.setTabSelectorPopUpCustomizer(true);
		dock.key().setActionCustomizer(customizer);
		new ContentHelp(testId, topic).install(dock.component());
	}

	/**
	 * Shared by the dock popups and the content menus, so the same menu never ends up with two
	 * help items.
	 */
	private static void append(JPopupMenu menu, String testId, String topic) {
		menu.setLightWeightPopupEnabled(false);
		// An existing test id on the menu is kept, so only untagged menus get this dock's id.
		if (menu.getClientProperty("ui.testId") == null) {
			CncUiMetadata.tag(menu, testId + ".menu", "contextMenu");
		}
		// An existing help item with the same topic ends the call without changes. One with
		// another topic is removed and replaced, so a menu reused under a new dock shows the new
		// topic.
		for (Component child : menu.getComponents()) {
			if ((child instanceof JMenuItem item)
					&& Boolean.TRUE.equals(item.getClientProperty("cnc.dockableDocumentation"))) {
				if (topic.equals(item.getClientProperty("cnc.helpTopic"))) {
					return;
				}
				menu.remove(item);
			}
		}
		int count = menu.getComponentCount();
		// Adds a separator only between existing entries and the help item: not in an empty menu,
		// and not after a separator that is already last.
		if (count > 0 && !(menu.getComponent(count - 1) instanceof JPopupMenu.Separator)) {
			menu.addSeparator();
		}
		JMenuItem item = SupportHelp.menuItem(testId, topic);
		item.putClientProperty("cnc.dockableDocumentation", Boolean.TRUE);
		menu.add(item);
	}

	/**
	 * Walks from the source up through its parents and uses the first ContentHelp found, so the
	 * innermost dock wins. If no ancestor is tagged, the menu is left unchanged.
	 */
	static void appendFor(JPopupMenu menu, Component source) {
		for (Component node = source; node != null; node = node.getParent()) {
			if (node instanceof JComponent component
					&& component.getClientProperty("cnc.contentHelp") instanceof ContentHelp help) {
				append(menu, help.testId, help.topic);
				return;
			}
		}
	}

	private static final class ContentHelp extends ContainerAdapter implements PropertyChangeListener {
		private final String testId;
		private final String topic;

		ContentHelp(String testId, String topic) {
			this.testId = testId;
			this.topic = topic;
		}

		/**
		 * Recurses through the whole subtree. Menu items and popups are skipped, so the help item
		 * and its menus are never tagged themselves.
		 */
		void install(Component node) {
			if (node instanceof JMenuItem || node instanceof JPopupMenu) {
				return;
			}
			if (node instanceof JComponent component) {
				Object current = component.getClientProperty("cnc.contentHelp");
				// Finding this same instance stops the walk, children included. That keeps a
				// repeated install, or a re-added subtree, from adding duplicate listeners.
				if (current == this) {
					return;
				}
				if (current instanceof ContentHelp old) {
					component.removeContainerListener(old);
					component.removePropertyChangeListener("componentPopupMenu", old);
				}
				component.putClientProperty("cnc.contentHelp", this);
				// Components marked with "ui.cameraActions" get no menu now, but they still get
				// the listeners below.
				if (component.getClientProperty("ui.cameraActions") == null) {
					ensureMenu(component);
				}
				component.addPropertyChangeListener("componentPopupMenu", this);
				component.addContainerListener(this);
			}
			if (node instanceof Container container) {
				for (Component child : container.getComponents()) {
					install(child);
				}
			}
		}

		/**
		 * If the component has no popup menu, text components get a cut/copy/paste menu and other
		 * components get an empty one. The help item goes in before the menu is set, so the
		 * property-change event this can cause finds the item already there and append returns.
		 */
		private void ensureMenu(JComponent component) {
			JPopupMenu menu = component.getComponentPopupMenu();
			if (menu == null) {
				menu = component instanceof JTextComponent text ? textMenu(text) : new JPopupMenu();
				append(menu, testId, topic);
				component.setComponentPopupMenu(menu);
			} else {
				append(menu, testId, topic);
			}
		}

		@Override
		public void componentAdded(ContainerEvent event) {
			install(event.getChild());
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// If a component's popup menu is set to null, ensureMenu builds a new one, so the help
			// item comes back.
			ensureMenu((JComponent) event.getSource());
		}
	}

	/**
	 * Cut, Copy, Paste and Select all act directly on the given text component.
	 */
	private static JPopupMenu textMenu(JTextComponent text) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem cut = menu.add("Cut");
		JMenuItem copy = menu.add("Copy");
		JMenuItem paste = menu.add("Paste");
		JMenuItem all = menu.add("Select all");
		cut.addActionListener(event -> text.cut());
		copy.addActionListener(event -> text.copy());
		paste.addActionListener(event -> text.paste());
		all.addActionListener(event -> text.selectAll());
		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				// Enable states are worked out each time the menu opens. For a read-only field
				// with a selection, Copy is enabled but Cut and Paste are not. Select all needs a
				// non-empty document.
				boolean selection = text.isEnabled() && text.getSelectionStart() != text.getSelectionEnd();
				cut.setEnabled(selection && text.isEditable());
				copy.setEnabled(selection);
				paste.setEnabled(text.isEnabled() && text.isEditable());
				all.setEnabled(text.isEnabled() && text.getDocument().getLength() > 0);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent event) {
			}
		});
		return menu;
	}
}
