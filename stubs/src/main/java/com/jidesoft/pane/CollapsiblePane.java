/*
 * Replacement for the commercial JIDE class com.jidesoft.pane.CollapsiblePane, written from its
 * callers in this project: a panel with a title bar (title, icon, optional title component and
 * expand button, drawn by its CollapsiblePaneUI) above a content pane that can be collapsed and
 * expanded (by the program or by a click on the title bar). Collapsing asks vetoable change
 * listeners first ("collapsed"), then tells the CollapsiblePaneListeners. It collapses at once:
 * the animation settings (steps, delays), the style and the focus and content area flags are not
 * used.
 */
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.PanelUI;

import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;
import com.jidesoft.plaf.CollapsiblePaneUI;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane;
import com.jidesoft.plaf.vsnet.VsnetCollapsiblePaneUI;

public class CollapsiblePane extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final String COLLAPSED_PROPERTY = "collapsed";

	private String title;
	private Icon icon;
	private Icon titleIcon;
	private JComponent titleComponent;
	private JComponent contentPane;
	private boolean collapsed;
	private boolean notCollapsible;
	private boolean emphasized;
	private boolean titlePaneNotOpaque;
	private boolean expandButtonHidden;

	public CollapsiblePane() {
		this(null, null);
	}

	public CollapsiblePane(String title) {
		this(title, null);
	}

	public CollapsiblePane(String title, Icon icon) {
		this.title = title;
		this.icon = icon;
		JPanel content = new JPanel(new BorderLayout());
		content.setOpaque(false);
		setContentPane(content);
		updateTitle();
	}

	@Override
	public void updateUI() {
		setUI(new VsnetCollapsiblePaneUI());
	}

	public void setUI(CollapsiblePaneUI ui) {
		super.setUI(ui);
	}

	/**
	 * Only CollapsiblePaneUIs are taken; any other panel UI is replaced by the default one.
	 */
	@Override
	public void setUI(PanelUI ui) {
		super.setUI(ui instanceof CollapsiblePaneUI ? ui : new VsnetCollapsiblePaneUI());
	}

	@Override
	public CollapsiblePaneUI getUI() {
		return (CollapsiblePaneUI) ui;
	}

	// ------------------------------------------------------------------ content

	public JComponent getContentPane() {
		return contentPane;
	}

	/**
	 * A container that is no JComponent is put into a panel.
	 */
	public void setContentPane(Container container) {
		if (this.contentPane != null) {
			remove(this.contentPane);
		}
		JComponent contentPane = null;
		if (container instanceof JComponent) {
			contentPane = (JComponent) container;
		} else if (container != null) {
			contentPane = new JPanel(new BorderLayout());
			contentPane.setOpaque(false);
			contentPane.add(container, BorderLayout.CENTER);
		}
		this.contentPane = contentPane;
		if (contentPane != null) {
			add(contentPane);
			contentPane.setVisible(!collapsed);
		}
		revalidate();
		repaint();
	}

	// ------------------------------------------------------------------ collapsing

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) throws PropertyVetoException {
		if (this.collapsed == collapsed) {
			return;
		}
		fireVetoableChange(COLLAPSED_PROPERTY, Boolean.valueOf(this.collapsed), Boolean.valueOf(collapsed));
		firePaneEvent(collapsed ? CollapsiblePaneEvent.COLLAPSIBLE_PANE_COLLAPSING : CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDING);
		this.collapsed = collapsed;
		if (contentPane != null) {
			contentPane.setVisible(!collapsed);
		}
		revalidate();
		repaint();
		updateTitle();
		firePropertyChange(COLLAPSED_PROPERTY, !collapsed, collapsed);
		firePaneEvent(collapsed ? CollapsiblePaneEvent.COLLAPSIBLE_PANE_COLLAPSED : CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDED);
	}

	/**
	 * Collapses or expands the pane unless a listener vetoes it.
	 */
	public void collapse(boolean collapse) {
		try {
			setCollapsed(collapse);
		} catch (PropertyVetoException e) {
			// vetoed: the pane stays as it is
		}
	}

	public boolean isCollapsible() {
		return !notCollapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.notCollapsible = !collapsible;
		updateTitle();
	}

	public void addCollapsiblePaneListener(CollapsiblePaneListener listener) {
		listenerList.add(CollapsiblePaneListener.class, listener);
	}

	private void firePaneEvent(int id) {
		CollapsiblePaneListener[] listeners = listenerList.getListeners(CollapsiblePaneListener.class);
		if (listeners.length == 0) {
			return;
		}
		CollapsiblePaneEvent event = new CollapsiblePaneEvent(this, id);
		for (CollapsiblePaneListener listener : listeners) {
			switch (id) {
				case CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDING:
					listener.paneExpanding(event);
					break;
				case CollapsiblePaneEvent.COLLAPSIBLE_PANE_EXPANDED:
					listener.paneExpanded(event);
					break;
				case CollapsiblePaneEvent.COLLAPSIBLE_PANE_COLLAPSING:
					listener.paneCollapsing(event);
					break;
				default:
					listener.paneCollapsed(event);
					break;
			}
		}
	}

	// ------------------------------------------------------------------ title bar

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		updateTitle();
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		updateTitle();
	}

	public Icon getTitleIcon() {
		return titleIcon;
	}

	public void setTitleIcon(Icon titleIcon) {
		this.titleIcon = titleIcon;
		updateTitle();
	}

	public JComponent getTitleComponent() {
		return titleComponent;
	}

	public void setTitleComponent(JComponent titleComponent) {
		this.titleComponent = titleComponent;
		updateTitle();
	}

	public boolean isEmphasized() {
		return emphasized;
	}

	public void setEmphasized(boolean emphasized) {
		this.emphasized = emphasized;
		updateTitle();
	}

	public void setFocusPainted(boolean focusPainted) {
	}

	public void setContentAreaFilled(boolean contentAreaFilled) {
	}

	public boolean isTitlePaneOpaque() {
		return !titlePaneNotOpaque;
	}

	public void setTitlePaneOpaque(boolean titlePaneOpaque) {
		this.titlePaneNotOpaque = !titlePaneOpaque;
		updateTitle();
	}

	public boolean isShowExpandButton() {
		return !expandButtonHidden;
	}

	public void setShowExpandButton(boolean showExpandButton) {
		this.expandButtonHidden = !showExpandButton;
		updateTitle();
	}

	public void setStyle(int style) {
	}

	public void setSteps(int steps) {
	}

	public void setStepDelay(int stepDelay) {
	}

	public void setInitDelay(int initDelay) {
	}

	/**
	 * Lets the title bar show the current title, icons, component and state.
	 */
	private void updateTitle() {
		if (ui instanceof CollapsiblePaneUI) {
			Component titlePane = ((CollapsiblePaneUI) ui).getTitlePane();
			if (titlePane instanceof BasicCollapsiblePaneTitlePane) {
				((BasicCollapsiblePaneTitlePane) titlePane).update();
			}
		}
	}
}
