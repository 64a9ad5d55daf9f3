/*
 * Replacement for the commercial JIDE class com.jidesoft.plaf.basic.BasicCollapsiblePaneUI,
 * written from its callers in this project: puts a BasicCollapsiblePaneTitlePane into the
 * CollapsiblePane and lays the pane out with the layout manager of the createLayoutManager hook
 * (a CollapsiblePaneLayout: the title bar on top, below it the content pane unless collapsed).
 */
package com.jidesoft.plaf.basic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.CollapsiblePaneUI;

public class BasicCollapsiblePaneUI extends CollapsiblePaneUI {

	protected CollapsiblePane _pane;
	protected BasicCollapsiblePaneTitlePane _titlePane;

	public static ComponentUI createUI(JComponent c) {
		return new BasicCollapsiblePaneUI();
	}

	@Override
	public void installUI(JComponent c) {
		_pane = (CollapsiblePane) c;
		Color background = UIManager.getColor("CollapsiblePane.background");
		if (background != null && (c.getBackground() == null || c.getBackground() instanceof UIResource)) {
			c.setBackground(new ColorUIResource(background));
		}
		_titlePane = createTitlePane(_pane);
		c.add(_titlePane, 0);
		c.setLayout(createLayoutManager());
		_titlePane.update();
	}

	@Override
	public void uninstallUI(JComponent c) {
		if (_titlePane != null) {
			c.remove(_titlePane);
		}
		_titlePane = null;
		_pane = null;
	}

	@Override
	public Component getTitlePane() {
		return _titlePane;
	}

	protected BasicCollapsiblePaneTitlePane createTitlePane(CollapsiblePane pane) {
		return new BasicCollapsiblePaneTitlePane(pane);
	}

	/**
	 * The hook that creates the pane's layout manager.
	 */
	protected LayoutManager createLayoutManager() {
		return new CollapsiblePaneLayout(this);
	}

	/**
	 * Lays the title bar out on top at its preferred height and the content pane below it.
	 */
	protected class CollapsiblePaneLayout implements LayoutManager {

		public CollapsiblePaneLayout(BasicCollapsiblePaneUI ui) {
		}

		public void addLayoutComponent(String name, Component component) {
		}

		public void removeLayoutComponent(Component component) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			return size(parent, true);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return size(parent, false);
		}

		private Dimension size(Container parent, boolean preferred) {
			Insets insets = parent.getInsets();
			int width = 0;
			int height = 0;
			for (Component component : parent.getComponents()) {
				if (!component.isVisible()) {
					continue;
				}
				Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
				width = Math.max(width, size.width);
				height += size.height;
			}
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}

		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int x = insets.left;
			int y = insets.top;
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;
			int titleHeight = 0;
			if (_titlePane != null && _titlePane.getParent() == parent) {
				titleHeight = _titlePane.getPreferredSize().height;
				_titlePane.setBounds(x, y, width, titleHeight);
			}
			for (Component component : parent.getComponents()) {
				if (component != _titlePane && component.isVisible()) {
					component.setBounds(x, y + titleHeight, width, Math.max(0, height - titleHeight));
				}
			}
		}
	}
}
