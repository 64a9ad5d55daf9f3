package com.valrotra.client.chooserview;

import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * The Class CommandChooserView is an implementation of {@link ICommandChooserView}
 * that displays a {@link CommandChooserTree} component.
 */
public class CommandChooserView extends AbstractSimpleView implements ICommandChooserView, ICommandChooserContainer
{
	/** The log. */
	private static Logger log = Logger.getLogger(CommandChooserView.class);
	
	/** The tree. */
	private CommandChooserTree tree;

	/**
	 * Instantiates a new command chooser view.
	 *
	 * @param name the name
	 */
	public CommandChooserView(String name)
	{
		this(null, name);
	}
	
	/**
	 * Instantiates a new command chooser view.
	 *
	 * @param parent the parent
	 * @param name the name
	 */
	public CommandChooserView(IView parent, String name) 
	{
		super(parent, new ViewDescription("commandchooser", name));
	}
	
	@Override
	public void configure(CfgNode node) throws CfgException 
	{
		super.configure(node);		
		
		// Outline views get no tree, so getCommand and abortCommandExternal would then fail on a
		// null tree.
		if (this.isOutline())
		{
			return;
		}
		
		// Reconfiguring replaces the tree, dropping the old one together with any pending Future.
		this.getContent().removeAll();
		tree = new CommandChooserTree(this, this, this.getLocal());
		this.getContent().add(tree.getComponent(), BorderLayout.CENTER);
		this.getContent().revalidate();
		this.getContent().repaint();
	}
	
	@Override
	public Future<Command> getCommand(CfgNode model, EntityHandle selection)
	{
		return tree.getCommand(model, selection);
	}
	
	/**
	 * Aborts the running command selection.
	 */
	public void abortCommandExternal()
	{
		tree.commandAbortExternal();
	}
	
	@Override
	public void commandSelected() 
	{
		// When embedded in a floating view, the view closes once a choice is made; a docked view
		// stays open.
		if (ViewUtils.getEnclosingFloatingView(this) != null)
		{
			ViewUtils.getEnclosingFloatingView(this).hide();
		}
	}

	@Override
	public void setReference(JComponent component) 
	{
	}	
}
