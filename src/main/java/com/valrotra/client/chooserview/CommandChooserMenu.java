/*
 * Builds a Swing popup menu from a command configuration tree and reports the user's pick through
 * a Future. getCommand aborts an earlier request that is still running, creates a new Future,
 * fills the menu through the recursive loadModel and shows it beside the component given to
 * setReference, which must therefore be set first. A menu item's action completes the Future with
 * its command. The popup listener aborts the Future externally when the menu closes without a
 * choice. The view and the invoker are held only weakly, so both must still be alive when
 * getCommand and display run.
 */
package com.valrotra.client.chooserview;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The Class CommandChooserMenu is an implementation of {@link ICommandChooser}
 * that displays the commands as popup menu.
 */
public class CommandChooserMenu implements ICommandChooser
{
	/** The view. */
	private WeakReference<IView> view;
	
	/** The invoker. */
	private WeakReference<JComponent> invoker;
	
	/** The result callback. */
	private Future<Command> resultCallback;
		
	/**
	 * Instantiates a new command chooser menu.
	 *
	 * @param view the view
	 * @throws CfgException the cfg exception
	 */
	public CommandChooserMenu(IView view) throws CfgException
	{
		this.view = new WeakReference<IView>(view);
	}
	
	@Override
	public Future<Command> getCommand(CfgNode model, EntityHandle selection)
	{
		// Only one request is live at a time: a previous Future that is still running is aborted
		// before it is replaced.
		if (resultCallback != null && resultCallback.isRunning())
		{
			resultCallback.commandAbort();
		}
		resultCallback = new Future<Command>();
		// The close listener captures this local, so a late close event can abort only the request
		// it belongs to and not a newer one.
		final Future<Command> callback = resultCallback;
		
		final JPopupMenu menu = ComponentFactory.MENU.createPopupMenu(view.get(), view.get().getLocal(), null);
		this.loadModel(menu, null, view.get(), view.get().getLocal(), model, selection);
		
		menu.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) 
			{
				// When the menu closes because an item was clicked, the close can come before the
				// item's action runs. The abort therefore waits until pending Swing work has run;
				// by then the action may have completed the Future, and the isRunning check skips
				// the abort.
				SwingThreadRunner.waitForSwingUpdate();
				SwingThreadRunner.invokeDelayed(new Runnable(){ @Override public void run() {
					if (callback.isRunning())
					{
						callback.commandAbortExternal();
					}
				}});
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) 
			{
				if (resultCallback.isRunning())
				{
					resultCallback.commandAbortExternal();
				}
			}
		});
		
		// Showing is queued on the Swing event thread with x set to the invoker's width and y set
		// to 0. The menu therefore opens at the invoker's top-right corner, e.g. at (120, 0)
		// relative to an invoker 120 pixels wide.
		SwingThreadRunner.invokeLater(new Runnable(){ @Override public void run() {
			display(menu, invoker.get().getSize().width, 0);
		}});
		
		return resultCallback;
	}
	
	/**
	 * Display.
	 *
	 * @param menu the menu
	 * @param x the x
	 * @param y the y
	 */
	private void display(JPopupMenu menu, int x, int y) 
	{
		// The weak reference must still hold the component passed to setReference; get() yields
		// null otherwise.
		Component component = this.invoker.get();
		int myParentPosX = component.getLocationOnScreen().x;
		int myParentPosY = component.getLocationOnScreen().y;
		int myScreenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int myScreenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;

		int myX;
		int myY;
		Dimension preferredSize = menu.getPreferredSize();
		int myWidth = preferredSize.width;
		int myHeight = preferredSize.height;
		if ((myParentPosX + x + myWidth) > myScreenWidth)
		{
			myX = x - myWidth;
		}
		else
		{
			myX = x;
		}
		if ((y + myHeight + myParentPosY) > myScreenHeight)
		{
			myY = y - myHeight;
		}
		else
		{
			myY = y;
		}
		
		menu.setEnabled(true);
        menu.show(component, x, y);
    }
	
	/**
	 * Load model.
	 *
	 * @param root the root
	 * @param current the current
	 * @param context the context
	 * @param local the local
	 * @param node the node
	 * @param selection the selection
	 */
	private void loadModel(JPopupMenu root, JMenu current, IGuiContext context, ILocal local, CfgNode node, EntityHandle selection)
	{
		// The perspective is read once per recursion level and handed to CommandElementLoader for
		// every command at that level.
		String perspective = Application.instance().getCurrentPerspectiveName();
		Collection<CfgNode> childNodes = node.getChildren();
		for (CfgNode child : childNodes)
		{			
			// Children keyed "group" become nested submenus that are filled recursively, children
			// keyed "command" become items, and any other key is skipped.
			if (child.getKey().equals("group"))
			{
				ImageIcon icon = ResourceLoader.getInstance().loadImageIcon(Translations.get(child.getAttribute("icon", null)), Application.instance().getDefaultFontIconSize());
				JMenu groupMenu = ComponentFactory.MENU.createContextMenu(context, local, icon, Translations.get(child.getAttribute("display")));
				(current == null ? root : current).add(groupMenu);
				loadModel(root, groupMenu, context, local, child, selection);
			}
			else if (child.getKey().equals("command"))
			{
				// Each command is loaded afresh from its config node and is given the selection
				// before its item is built.
				final Command command = CommandElementLoader.getCommand(child, false, perspective);
				command.getParameter(selection);
				
				AbstractAction action = new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						// The field is read at click time, so the item completes whichever request
						// is current.
						resultCallback.commandFinished(command);
					}
					
					@Override
					public boolean isEnabled() {
						// Availability is reported through the action, so an unavailable command
						// yields a disabled item instead of being left out.
						return command.isAvailable();
					}
				};
				
				JMenuItem item = ComponentFactory.MENU.createContextMenuItem(context, local, action);
				String display = command.getConfiguration().getDisplay();
				item.setText(display);
				item.setIcon(command.getConfiguration().getIcon(item.getFont()));
				String cleanToolTip = ComponentFactory.getCleanToolTip(command.getConfiguration().getDescription());
				// The tooltip is dropped when it would only repeat the item text.
				item.setToolTipText(Objects.equals(display, cleanToolTip) ? null : cleanToolTip);
				
				(current == null ? root : current).add(item);
			}
		}
	}

	@Override
	public void setReference(JComponent component)
	{
		invoker = new WeakReference<JComponent>(component);
	}
}
