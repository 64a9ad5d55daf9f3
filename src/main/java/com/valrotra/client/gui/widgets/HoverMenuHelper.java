/*
 * Shows a popup menu below a button when the mouse rests on it, and hides it again once the
 * pointer is off both the button and the menu, unless a click pinned it. install stores the
 * builder, button and two display flags and adds mouse listeners: entering starts a 250 ms delayed
 * show, and pressing pins the menu and shows it at once. showContextMenu builds a fresh menu, adds
 * a listener that resets all state when it closes, and queues the display, which then starts a
 * repeating timer that polls the pointer. The menu, the pinned flag and both timers are shared
 * between Swing listeners and the timers' own threads.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.tools.HoverButton;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.GuiTools;
import com.valrotra.tools.configuration.CfgException;

import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

public class HoverMenuHelper
{
	private static final Logger log = Logger.getLogger( HoverMenuHelper.class );

	/**
	 * Timers are never reused: each mouse entry and each displayed menu creates a new one, and
	 * cancel discards its pending tasks.
	 */
	Timer showPopupTimer = null;
	Timer hidePopupTimer = null;
	/**
	 * Volatile because the hide timer's thread reads it while mouse and popup listeners write it.
	 */
	volatile boolean pinned = false;
	/**
	 * Null while no menu exists; set by showContextMenu and cleared by dismiss and by the popup
	 * listener.
	 */
	ContextMenu menu;
	IBuildPopup builder;
	HoverButton button;
	private boolean updateCommandStates;
	private boolean reorganizeLayout;

	/**
	 * Walks up from the deepest component under the pointer, jumping from a popup to its invoker,
	 * so a submenu opened from the popup counts as inside it. For example, the pointer on a
	 * submenu item goes item, submenu, invoker item, popup, and returns true. Any tooltip under
	 * the pointer also counts.
	 */
	private boolean isMouseOverComponent(JComponent popup)
	{
		if (popup == null)
		{
			return false;
		}

		Component componentToCheck = findComponentUnderMouse();
		while (componentToCheck != null)
		{
			if (componentToCheck == popup)
			{
				return true;
			}
			
			// Tooltips aren't JPopupMenus, so we need to check this explicitly.
			if (componentToCheck instanceof JToolTip)
			{
				return true;
			}

			if (componentToCheck instanceof JPopupMenu)
			{
				componentToCheck = ((JPopupMenu) componentToCheck).getInvoker();
			}
			else
			{
				componentToCheck = componentToCheck.getParent();
			}
		}

		return false;
	}

	/**
	 * Returns null when the pointer is over none of the application's windows.
	 */
	public Component findComponentUnderMouse()
	{
		Window window = findWindow();
		if (window == null)
		{
			return null;
		}
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		Point location = pointerInfo.getLocation();
		// Converts in place from screen coordinates to the window's coordinates, which
		// getDeepestComponentAt expects.
		SwingUtilities.convertPointFromScreen(location, window);
		return SwingUtilities.getDeepestComponentAt(window, location.x, location.y);
	}

	private Window findWindow()
	{
		for (Window window : Window.getWindows())
		{
			// With true, child components count too; a null result means the pointer is outside
			// this window, and the first hit in getWindows order wins.
			if (window.getMousePosition(true) != null)
			{
				return window;
			}
		}
		return null;
	}

	/**
	 * Cancelling both timers first keeps a pending show or a hide poll from acting on the menu
	 * after it is dropped.
	 */
	public void dismiss() {
		if (showPopupTimer != null) {showPopupTimer.cancel();}
		if (hidePopupTimer != null) {hidePopupTimer.cancel();}
		if (menu != null) {menu.setVisible(false);}
		menu = null;
	}

	/**
	 * Install hover menu listeners for the specified button.
	 */
	public void install(final HoverButton button, final IBuildPopup builder, boolean updateCommandStates, boolean reorganizeLayout)
	{
		this.builder = builder;
		this.button = button;
		this.updateCommandStates = updateCommandStates;
		this.reorganizeLayout = reorganizeLayout;
		button.setShowContentOnHover(true);
		GuiTools.setDoNotCancelPopup(button);

		button.addMouseListener(new WidgetTools.PaintBorderListener(button) {
			@Override
			public void mousePressed( MouseEvent e )
			{
				// A click on a pinned menu hides it; otherwise the menu is pinned and shown.
				if (pinned && menu != null)
				{
					// No state is reset here; the popup listener added in showContextMenu resets
					// the pinned flag and indicator when the menu closes.
					menu.setVisible(false);
				}
				else if( !button.isEnabled() )
				{
					return;
				}
				else
				{
					// Stops hide polling so the pinned menu stays open while the pointer wanders
					// off.
					if( hidePopupTimer != null )
					{
						hidePopupTimer.cancel();
					}
					pinned = true;
					button.setToggleIndicator(true);
					showContextMenu();
				}
			}

			@Override
			public void mouseEntered( MouseEvent e )
			{
				// Runs on the timer's own thread after 250 ms; a menu that is already visible is
				// not rebuilt.
				showPopupTimer = new Timer();
				showPopupTimer.schedule( new TimerTask()
					{
						public void run()
						{
							if( menu == null || !menu.isVisible() )
							{
								showContextMenu();
							}

						}
					}, 250 );

			}

			@Override
			public void mouseExited( MouseEvent e )
			{
				// Leaving within 250 ms cancels the pending show; an open menu is left to the hide
				// timer.
				if( showPopupTimer != null )
				{
					showPopupTimer.cancel();
				}
			}
		});

	}

	/**
	 * A new menu is built on each call; if building fails, the error is logged and the menu field
	 * keeps its previous value.
	 */
	private void showContextMenu()
	{
		if (menu != null && menu.isVisible()) {return;}  // menu already visible

		try
		{
			menu = builder.buildPopupMenu();
		}
		catch (CfgException e)
		{
			log.error("Unable to build popup", e);
			return;
		}

		// Both close callbacks do the same reset, so the next show builds a new menu and the
		// button's indicator is cleared.
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0)
			{
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
			{
				if( showPopupTimer != null )
				{
					showPopupTimer.cancel();
				}
				if( hidePopupTimer != null )
				{
					hidePopupTimer.cancel();
				}
				button.setToggleIndicator(false);
				pinned = false;
				menu = null;
			}

			public void popupMenuCanceled(PopupMenuEvent arg0)
			{
				if( showPopupTimer != null )
				{
					showPopupTimer.cancel();
				}
				if( hidePopupTimer != null )
				{
					hidePopupTimer.cancel();
				}
				button.setToggleIndicator(false);
				pinned = false;
				menu = null;
			}
		});

		// The field is checked again at run time because the menu may have been dismissed after
		// this was queued.
		Runnable popupRunnable = new Runnable()
		{

			public void run()
			{
				if( menu != null )
				{
					try
					{
						if (button.isVisible())
						{
							JPopupMenu parentPopup = getParentPopup();
							if (parentPopup != null) {
								// Show the menu relative to the invoker of the parent popup,
								// positioned just below the button.
								Component invoker = parentPopup.getInvoker();
								// Example: button at screen (300,200) and invoker at (100,150)
								// give offset (200,50), so the menu appears at (200, 50 + button
								// height) relative to the invoker, directly under the button.
								int offsetX = button.getLocationOnScreen().x - invoker.getLocationOnScreen().x;
								int offsetY = button.getLocationOnScreen().y - invoker.getLocationOnScreen().y;
								menu.show(invoker, offsetX, offsetY + button.getHeight(), updateCommandStates, reorganizeLayout);
							}
							else {
								// Show the menu just below the button.
								menu.show(button, 0, button.getHeight(), updateCommandStates, reorganizeLayout);
							}
						}
					}
					// Menu display failure is not fatal, e.g. when the component is no longer showing on the screen.
					catch (IllegalComponentStateException ex)
					{
						log.warn(ex.getMessage(), ex);
						// Returning here means no hide timer is started for this menu.
						return;
					}

					// Polls every 250 ms, starting after 250 ms, and hides the menu once the
					// pointer is off both components and it is not pinned.
					hidePopupTimer = new Timer();
					hidePopupTimer.schedule( new TimerTask()
					{
							@Override
							public void run()
							{
								// isMouseOverComponent returns false for null, so a menu cleared
								// in between only fails the last test.
								if( !isMouseOverComponent(menu) &&
										!isMouseOverComponent(button) &&
											!pinned && menu != null )
								{
									menu.setVisible(false);
								}
							}
					}, 250, 250);
				}
			}
		};
		SwingThreadRunner.invokeLater( popupRunnable );
	}

	/**
	 * Get the popup menu that contains the button.
	 * @return the parent popup menu or null if no parent popup menu.
	 */
	private JPopupMenu getParentPopup()
	{
		Component c = button;
		while (c != null) {
			if (c instanceof JPopupMenu) {
				return (JPopupMenu) c;
			}
			else {
				c = c.getParent();
			}
		}
		return null;
	}

	/**
	 * Supplies a new menu for each show; a CfgException cancels that show with a logged error.
	 */
	public static interface IBuildPopup
	{
		ContextMenu buildPopupMenu() throws CfgException;
	}
}
