/*
 * Replacement for the commercial JIDE class com.jidesoft.pane.FloorTabbedPane, written from its
 * callers in this project: an outlook-bar style pane. Every tab has a button (made by the
 * createButton hook from an action that selects the tab); the buttons of the tabs up to the
 * selected one sit on top, then the selected tab's component, then the other buttons. A change
 * of the selection is told to the ChangeListeners. Tabs change at once: the animation settings
 * (steps, delays) are not used.
 */
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FloorTabbedPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final List<Tab> tabs = new ArrayList<Tab>();
	private int selectedIndex = -1;

	private final class Tab {
		final Component component;
		final TabAction action;
		AbstractButton button;

		Tab(Component component, TabAction action) {
			this.component = component;
			this.action = action;
		}
	}

	private final class TabAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		TabAction(String title, Icon icon, String tip) {
			super(title, icon);
			putValue(SHORT_DESCRIPTION, tip);
		}

		public void actionPerformed(ActionEvent e) {
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).action == this) {
					setSelectedIndex(i);
				}
			}
		}
	}

	public FloorTabbedPane() {
		setLayout(new FloorLayout());
	}

	/**
	 * The hook that makes the button of a tab.
	 */
	protected AbstractButton createButton(Action action) {
		return new JButton(action);
	}

	public void addTab(String title, Icon icon, Component component, String tip) {
		Tab tab = new Tab(component, new TabAction(title, icon, tip));
		tabs.add(tab);
		tab.button = createButton(tab.action);
		add(tab.button);
		add(component);
		component.setVisible(false);
		if (selectedIndex < 0) {
			setSelectedIndex(0);
		}
		revalidate();
	}

	@Override
	public void remove(Component component) {
		int index = indexOfComponent(component);
		if (index < 0) {
			super.remove(component);
			return;
		}
		Tab tab = tabs.remove(index);
		super.remove(tab.button);
		super.remove(tab.component);
		if (selectedIndex >= tabs.size() || selectedIndex == index) {
			int newIndex = tabs.isEmpty() ? -1 : Math.min(index, tabs.size() - 1);
			selectedIndex = -1;
			if (newIndex >= 0) {
				setSelectedIndex(newIndex);
			} else {
				fireStateChanged();
			}
		} else if (selectedIndex > index) {
			selectedIndex--;
		}
		revalidate();
		repaint();
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		if (index < -1 || index >= tabs.size() || index == selectedIndex) {
			return;
		}
		selectedIndex = index;
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).component.setVisible(i == index);
		}
		revalidate();
		repaint();
		fireStateChanged();
	}

	public void setSelectedComponent(Component component) {
		int index = indexOfComponent(component);
		if (index >= 0) {
			setSelectedIndex(index);
		}
	}

	public int indexOfComponent(Component component) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).component == component) {
				return i;
			}
		}
		return -1;
	}

	public Component getComponentAt(int index) {
		return tabs.get(index).component;
	}

	public void setIconAt(int index, Icon icon) {
		tabs.get(index).action.putValue(Action.SMALL_ICON, icon);
	}

	public void setTitleAt(int index, String title) {
		tabs.get(index).action.putValue(Action.NAME, title);
	}

	public Vector<AbstractButton> getButtons() {
		Vector<AbstractButton> buttons = new Vector<AbstractButton>();
		for (Tab tab : tabs) {
			buttons.add(tab.button);
		}
		return buttons;
	}

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}

	protected void fireStateChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
			listener.stateChanged(event);
		}
	}

	public void setSteps(int steps) {
	}

	public void setStepDelay(int stepDelay) {
	}

	public void setInitDelay(int initDelay) {
	}

	/**
	 * Buttons up to the selected tab on top, the selected component in the middle, the other
	 * buttons at the bottom.
	 */
	private class FloorLayout implements LayoutManager {

		public void addLayoutComponent(String name, Component component) {
		}

		public void removeLayoutComponent(Component component) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int width = 0;
			int height = 0;
			for (Tab tab : tabs) {
				Dimension button = tab.button.getPreferredSize();
				width = Math.max(width, button.width);
				height += button.height;
			}
			if (selectedIndex >= 0) {
				Dimension selected = tabs.get(selectedIndex).component.getPreferredSize();
				width = Math.max(width, selected.width);
				height += selected.height;
			}
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}

		public Dimension minimumLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int height = 0;
			for (Tab tab : tabs) {
				height += tab.button.getPreferredSize().height;
			}
			return new Dimension(insets.left + insets.right, height + insets.top + insets.bottom);
		}

		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int x = insets.left;
			int width = parent.getWidth() - insets.left - insets.right;
			int top = insets.top;
			int bottom = parent.getHeight() - insets.bottom;
			for (int i = 0; i <= selectedIndex && i < tabs.size(); i++) {
				AbstractButton button = tabs.get(i).button;
				int height = button.getPreferredSize().height;
				button.setBounds(x, top, width, height);
				top += height;
			}
			for (int i = tabs.size() - 1; i > selectedIndex; i--) {
				AbstractButton button = tabs.get(i).button;
				int height = button.getPreferredSize().height;
				bottom -= height;
				button.setBounds(x, bottom, width, height);
			}
			if (selectedIndex >= 0) {
				tabs.get(selectedIndex).component.setBounds(x, top, width, Math.max(0, bottom - top));
			}
		}
	}
}
