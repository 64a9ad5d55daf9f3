/*
 * Opens a popup menu of the given items beside a button whenever the mouse is pressed or released
 * on a component this listener is attached to. It shows the open button's border only while the
 * mouse is over that component. The menu copies the open button's font and colours. While the menu
 * is visible, the open button and the action button, where each is a HoverButton, show their
 * toggle indicator.
 */
package com.veltaren.client.gui.toolbar;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.HoverButton;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMouseListener extends MouseAdapter {
	private JPopupMenu menu = new JPopupMenu();
	private JButton menuOpenButton;
	private JButton actionButton;

	public PopupMouseListener(JButton menuOpenButton, JButton actionButton, List<JMenuItem> entries) {
		this.menuOpenButton = menuOpenButton;
		this.actionButton = actionButton;
		menu.setFont(menuOpenButton.getFont());
		menu.setBackground(menuOpenButton.getBackground());
		menu.setForeground(menuOpenButton.getForeground());
		menu.setBorder(ComponentFactory.MENU.createBorder());

		// With the content area unfilled and the button transparent, only the border drawn on
		// hover marks the button.
		menuOpenButton.setContentAreaFilled(false);
		menuOpenButton.setOpaque(false);

		for (JMenuItem action : entries)
			menu.add(action);

		// The indicators are set when the menu appears and cleared both when it hides and when it
		// is cancelled.
		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				if (PopupMouseListener.this.menuOpenButton instanceof HoverButton) {
					HoverButton button = (HoverButton) PopupMouseListener.this.menuOpenButton;
					button.setToggleIndicator(true);
				}
				if (PopupMouseListener.this.actionButton instanceof HoverButton) {
					HoverButton button = (HoverButton) PopupMouseListener.this.actionButton;
					button.setToggleIndicator(true);
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (PopupMouseListener.this.menuOpenButton instanceof HoverButton) {
					HoverButton button = (HoverButton) PopupMouseListener.this.menuOpenButton;
					button.setToggleIndicator(false);
				}
				if (PopupMouseListener.this.actionButton instanceof HoverButton) {
					HoverButton button = (HoverButton) PopupMouseListener.this.actionButton;
					button.setToggleIndicator(false);
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				if (PopupMouseListener.this.menuOpenButton instanceof HoverButton) {
					HoverButton button = (HoverButton) PopupMouseListener.this.menuOpenButton;
					button.setToggleIndicator(false);
				}
				if (PopupMouseListener.this.actionButton instanceof HoverButton) {
					HoverButton button = (HoverButton) PopupMouseListener.this.actionButton;
					button.setToggleIndicator(false);
				}
			}
		});
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Both press and release call showMenu.
		showMenu();
	}

	public void showMenu() {
		// The menu opens level with the button's top, 3 pixels in from its right edge: for a
		// 20-pixel-wide button, at x = 17.
		menu.show(menuOpenButton, menuOpenButton.getSize().width-3, 0);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		showMenu();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		menuOpenButton.setBorderPainted(true);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		menuOpenButton.setBorderPainted(false);
	}
}
