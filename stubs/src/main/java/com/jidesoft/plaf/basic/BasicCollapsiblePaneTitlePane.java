/*
 * Replacement for the commercial JIDE class com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane,
 * written from its callers in this project: the title bar of a CollapsiblePane with its title
 * icon (else icon) and title, the optional title component and the expand button. A click on the
 * bar collapses or expands a collapsible pane; popup clicks go on to the pane's own mouse
 * listeners. The background is painted by the look and feel's jide-oss ThemePainter.
 */
package com.jidesoft.plaf.basic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.UIDefaultsLookup;

public class BasicCollapsiblePaneTitlePane extends JComponent {

	private static final long serialVersionUID = 1L;

	private final CollapsiblePane pane;
	private final JLabel label = new JLabel();
	private final JLabel expandButton = new JLabel();
	private final JPanel east = new JPanel(new BorderLayout(2, 0));
	private JComponent titleComponent;

	public BasicCollapsiblePaneTitlePane(CollapsiblePane pane) {
		this.pane = pane;
		setLayout(new BorderLayout(4, 0));
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		east.setOpaque(false);
		east.add(expandButton, BorderLayout.EAST);
		add(label, BorderLayout.CENTER);
		add(east, BorderLayout.EAST);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && BasicCollapsiblePaneTitlePane.this.pane.isCollapsible()) {
					BasicCollapsiblePaneTitlePane.this.pane.collapse(!BasicCollapsiblePaneTitlePane.this.pane.isCollapsed());
				}
				forward(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				forward(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				forward(e);
			}
		};
		addMouseListener(mouse);
		label.addMouseListener(mouse);
		expandButton.addMouseListener(mouse);
	}

	/**
	 * Popup clicks reach the pane's own mouse listeners.
	 */
	private void forward(MouseEvent e) {
		if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
			pane.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, pane));
		}
	}

	/**
	 * Shows the pane's current title, icons, title component and state.
	 */
	public void update() {
		Icon icon = pane.getTitleIcon() != null ? pane.getTitleIcon() : pane.getIcon();
		label.setIcon(icon);
		label.setText(pane.getTitle());
		Font font = UIManager.getFont("CollapsiblePane.titleFont");
		if (font != null) {
			label.setFont(font);
		}
		Color foreground = UIManager.getColor(pane.isEmphasized() ? "CollapsiblePane.emphasizedForeground" : "CollapsiblePane.foreground");
		if (foreground != null) {
			label.setForeground(foreground);
		}
		if (titleComponent != pane.getTitleComponent()) {
			if (titleComponent != null) {
				east.remove(titleComponent);
			}
			titleComponent = pane.getTitleComponent();
			if (titleComponent != null) {
				east.add(titleComponent, BorderLayout.CENTER);
			}
		}
		expandButton.setIcon(new ChevronIcon(!pane.isCollapsed()));
		expandButton.setVisible(pane.isCollapsible() && pane.isShowExpandButton());
		setOpaque(pane.isTitlePaneOpaque());
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!pane.isTitlePaneOpaque()) {
			return;
		}
		Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
		Object painter = UIDefaultsLookup.get("Theme.painter");
		if (painter instanceof ThemePainter) {
			try {
				if (pane.isEmphasized()) {
					((ThemePainter) painter).paintCollapsiblePaneTitlePaneBackgroundEmphasized(pane, g, rect, SwingConstants.NORTH, ThemePainter.STATE_DEFAULT);
				} else {
					((ThemePainter) painter).paintCollapsiblePaneTitlePaneBackground(pane, g, rect, SwingConstants.NORTH, ThemePainter.STATE_DEFAULT);
				}
				return;
			} catch (RuntimeException e) {
				// painted plainly below
			}
		}
		Color background = pane.isEmphasized() ? UIManager.getColor("CollapsiblePane.emphasizedBackground") : pane.getBackground();
		g.setColor(background != null ? background : getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * An up (expanded) or down (collapsed) chevron.
	 */
	private static final class ChevronIcon implements Icon {

		private final boolean up;

		ChevronIcon(boolean up) {
			this.up = up;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.getForeground() != null ? c.getForeground() : Color.DARK_GRAY);
			for (int i = 0; i < 2; i++) {
				int top = y + 3 + i * 4;
				if (up) {
					g2.drawLine(x + 2, top + 3, x + 5, top);
					g2.drawLine(x + 5, top, x + 8, top + 3);
				} else {
					g2.drawLine(x + 2, top, x + 5, top + 3);
					g2.drawLine(x + 5, top + 3, x + 8, top);
				}
			}
			g2.dispose();
		}

		public int getIconWidth() {
			return 11;
		}

		public int getIconHeight() {
			return 13;
		}
	}
}
