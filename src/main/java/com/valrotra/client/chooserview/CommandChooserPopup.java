/*
 * Shows a CommandChooserTree inside a resizable, non-movable JIDE popup and acts as the tree's
 * container. getCommand lets the tree create the Future and load the commands, then sizes and
 * shows the popup. It also adds a listener that aborts through the tree if the popup closes while
 * the Future still runs. When the tree reports a choice, commandSelected hides the popup, and
 * setReference sets the popup's owner.
 */
package com.valrotra.client.chooserview;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The Class CommandChooserPopup displays a {@link CommandChooserTree} component
 * in a popup window.
 * 
 * @see ICommandChooserContainer
 */
public class CommandChooserPopup implements ICommandChooser, ICommandChooserContainer
{	
	/** The popup. */
	private JidePopup popup;
	
	/** The tree. */
	private CommandChooserTree tree;
	
	/** The popup size. */
	private Dimension popupSize;
	
	/**
	 * Instantiates a new command chooser popup.
	 *
	 * @param view the view
	 * @param popupSize the popup size or null for optimal size
	 * @throws CfgException the cfg exception
	 */
	public CommandChooserPopup(IView view, Dimension popupSize) throws CfgException
	{
		this.popupSize = popupSize;
		// The popup passes itself as the container, so a selection in the tree reaches
		// commandSelected.
		tree = new CommandChooserTree(this, view, view.getLocal());
		
		popup = new JidePopup();
		ComponentFactory.PANEL.configure(popup, view, view.getLocal());
		popup.setResizable(true);
		popup.setMovable(false);
		popup.setFocusable(true);
		popup.setPopupBorder(ComponentFactory.createLineBorder());
		popup.getContentPane().add(tree.getComponent());
	}
	
	@Override
	public Future<Command> getCommand(CfgNode model, EntityHandle selection)
	{
		final Future<Command> resultCallback = tree.getCommand(model, selection);
		
		// A fixed size given to the constructor takes precedence; with null, the popup is packed
		// to fit its content.
		if (popupSize != null)
		{
			popup.setPreferredPopupSize(popupSize);
		}
		else
		{
			popup.packPopup();
		}
		// Focus goes to the tree, so arrow keys, type-ahead search and Enter work as soon as the
		// popup appears.
		popup.setDefaultFocusComponent(tree.getFocusComponent());
		popup.showPopup();
		
		popup.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (resultCallback.isRunning())
				{
					tree.commandAbortExternal();					
				}
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				if (resultCallback.isRunning())
				{
					tree.commandAbortExternal();					
				}
			}
		});
		
		return resultCallback;
	}

	@Override
	public void setReference(JComponent component)
	{
		popup.setOwner(component);
	}
	
	@Override
	public void commandSelected() 
	{
		popup.hidePopup();
	}
}
