package com.valrotra.client.gui.widgets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Lets a widget placed in a popup menu take part in the menu's selection: when the mouse enters
 * the widget, items armed before and submenus opened from them are closed, as a menu item would
 * do.
 */
public class MenuElementHelper extends MouseAdapter
{
	private final JComponent component;

	/**
	 * Private: use install, which also registers the listener.
	 */
	private MenuElementHelper(JComponent component)
	{
		this.component = component;
	}

	public static MenuElementHelper install(JComponent component)
	{
		MenuElementHelper helper = new MenuElementHelper(component);
		component.addMouseListener(helper);
		return helper;
	}

	/**
	 * Removes the listener, after which the helper has no effect.
	 */
	public void dismiss()
	{
		component.removeMouseListener(this);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, component);
		// Outside a popup menu there is no menu selection to change.
		if (popup == null)
		{
			return;
		}
		// The selected path is cut after the popup that holds the widget.
		MenuSelectionManager manager = MenuSelectionManager.defaultManager();
		MenuElement[] path = manager.getSelectedPath();
		for (int i = 0; i < path.length; i++)
		{
			if (path[i] == popup)
			{
				// When the popup is already last in the path, nothing changes. A popup that is not
				// in the path leaves the selection alone too.
				if (i < path.length - 1)
				{
					// For example, a path of menu bar, menu, popup, armed item and submenu popup
					// becomes menu bar, menu, popup.
					manager.setSelectedPath(Arrays.copyOf(path, i + 1));
				}
				return;
			}
		}
	}
}
