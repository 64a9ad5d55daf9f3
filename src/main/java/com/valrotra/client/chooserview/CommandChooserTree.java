/*
 * Shows configured command groups and commands in an expanded, searchable JTree and turns one
 * chosen command into the result of a Future. getCommand builds a fresh tree model from the config
 * node, aborts an earlier Future that is still running and returns a new one. A single click, the
 * Enter key and the OK button all lead to selectCommand. selectCommand completes the Future and
 * notifies the container, which is held weakly, so it can close itself. commandAbortExternal lets
 * the container abort the current request, and it assumes getCommand has already run.
 */
package com.valrotra.client.chooserview;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.treeview.listeners.TreeSelectionListener;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.TreeSearchable;
import com.jidesoft.tree.SortableTreeModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * The Class CommandChooserTree displays the commands in a {@link JTree}
 * component so that the user can choose one of them.
 */
public class CommandChooserTree
{
	/** The log. */
	private static Logger log = Logger.getLogger(CommandChooserTree.class);
	
	/** The tree. */
	private JTree tree;
	
	/** The select button. */
	private JButton selectButton;
	
	/** The result callback. */
	private Future<Command> resultCallback;
	
	/** The scroll. */
	private JScrollPane scroll;
	
	/** The container. */
	private WeakReference<ICommandChooserContainer> container;
	
	/**
	 * Instantiates a new command chooser tree.
	 *
	 * @param container the container
	 * @param view the view
	 * @param local the local
	 */
	public CommandChooserTree(ICommandChooserContainer container, IGuiContext view, ILocal local) 
	{
		this.container = new WeakReference<ICommandChooserContainer>(container);
		
		tree = new JTree();
		tree.setCellRenderer(new TreeCellRenderer());
		tree.setEnabled(true);
		tree.setEditable(false);	
		
		TreeSearchable treeSearchable = new TreeSearchable(tree)
		{
			// Type-ahead search compares against the same text the renderer shows. Groups use
			// their translated display attribute, commands use their display name, and anything
			// else uses toString.
			protected String convertElementToString(Object o) 
			{
				TreePath path = (TreePath)o;
				o = path.getLastPathComponent();
				if (o instanceof DefaultMutableTreeNode)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)o;
					if (node.getUserObject() instanceof CfgNode)
					{
						return Translations.get(((CfgNode)node.getUserObject()).getAttribute("display"));
					}
					else if (node.getUserObject() instanceof Command)
					{
						return ((Command)node.getUserObject()).getConfiguration().getDisplay();
					}
				}
				return o.toString();
			}
		};
		// Matches are not limited to the start of the text.
		treeSearchable.setFromStart(false);		
		
		scroll = ComponentFactory.PANEL.createScrollPane(view, local, tree);
		scroll.setBorder(null);
		
		selectButton = ComponentFactory.BUTTON.create(view, local, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				selectCommand();
			}
		});
		selectButton.setText("OK");
		
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e) 
			{
				// The button is enabled only when exactly one row is selected and that row holds a
				// Command. Group rows, an empty selection and multiple selections all disable it.
				if (tree.getSelectionModel().getSelectionCount() != 1)
				{
					selectButton.setEnabled(false);
					return;
				}
				else
				{
					if (tree.getSelectionModel().getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode)
					{
						DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionModel().getSelectionPath().getLastPathComponent();
						if (node.getUserObject() instanceof Command)
						{
							selectButton.setEnabled(true);
							return;
						}
					}
				}
				selectButton.setEnabled(false);
			}
		});
		
		// Enter is routed to the OK button's action, so the keyboard and the button share
		// selectCommand.
		tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		tree.getActionMap().put("ENTER", selectButton.getAction());
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// One click is enough to choose. selectCommand ignores clicks on group rows and on
				// unavailable commands.
				if (e.getClickCount() == 1)
				{
					selectCommand();
				}
			}
		});
	}
	
	/**
	 * Select the actually selected command in the tree.
	 */
	private void selectCommand()
	{
		// These checks repeat the button rule, because a click or Enter can arrive with a group,
		// no row or an unavailable command selected. Such events are only logged.
		if (tree.getSelectionModel().getSelectionCount() != 1)
		{
			log.debug("Selection count != 1! Ignoring event.");
			return;
		}
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getSelectionModel().getSelectionPath().getLastPathComponent();
		if (node.getUserObject() instanceof Command)
		{
			Command command = (Command)node.getUserObject();
			if (!command.isAvailable())
			{
				log.debug("Command not available! Ignoring event.");
				return;
			}
			resultCallback.commandFinished(command);
			// The container is optional: if it has already been collected, the Future is still
			// completed and nothing else happens.
			ICommandChooserContainer container = this.container.get();
			if (container != null)
			{
				container.commandSelected();
			}
		}
		else
		{
			log.debug("No Command selected! Ignoring event.");
		}
	}
	
	/**
	 * Loads the commands of the given config node into the tree.
	 *
	 * @param model the config node
	 * @param selection the entity handle
	 * @return a future object
	 */
	public Future<Command> getCommand(CfgNode model, EntityHandle selection)
	{
		// The model is built before the old request is aborted. The invisible "root" string node
		// holds the top-level entries.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		this.loadModel(root, model, selection);
		
		DefaultTreeModel dModel = new DefaultTreeModel(root);
		
		if (resultCallback != null && resultCallback.isRunning())
		{
			resultCallback.commandAbort();
		}
		resultCallback = new Future<Command>();
		tree.setRootVisible(false);
		tree.setModel(new SortableTreeModel(dModel));
		// getRowCount is re-read on each pass, so rows revealed by expanding a group are reached
		// later in the same loop and nested groups open too. For example, expanding a single group
		// with two children turns 1 row into 3, and the loop continues over all of them.
		for (int i = 0; i < tree.getRowCount(); i++)
		{
			tree.expandRow(i);
		}
		
		return resultCallback;
	}
	
	/**
	 * Load model.
	 *
	 * @param root the root
	 * @param node the node
	 * @param selection the selection
	 */
	private void loadModel(DefaultMutableTreeNode root, CfgNode node, EntityHandle selection)
	{
		String perspective = Application.instance().getCurrentPerspectiveName();
		Collection<CfgNode> childNodes = node.getChildren();
		for (CfgNode child : childNodes)
		{			
			// Groups become branch nodes holding their CfgNode and are filled recursively.
			// Commands become leaf nodes holding the loaded Command, and other keys are skipped.
			if (child.getKey().equals("group"))
			{				
				CfgNode group = child;
				DefaultMutableTreeNode current = new DefaultMutableTreeNode(group);
				root.add(current);
				loadModel(current, child, selection);
			}
			else if (child.getKey().equals("command"))
			{
				Command command = CommandElementLoader.getCommand(child, false, perspective);
				command.getParameter(selection);
				DefaultMutableTreeNode current = new DefaultMutableTreeNode(command);
				root.add(current);
			}
		}
	}

	/**
	 * Gets the component.
	 *
	 * @return the component
	 */
	public JComponent getComponent() 
	{
		return scroll;
	}

	/**
	 * Abort the command.
	 */
	public void commandAbortExternal()
	{
		// A previous getCommand call is required, since resultCallback stays null until then.
		resultCallback.commandAbortExternal();
	}

	/**
	 * Gets the preferred size.
	 *
	 * @return the preferred size
	 */
	public Dimension getPreferredSize() 
	{
		return tree.getPreferredSize();
	}
	
	/**
	 * Gets the focus component.
	 *
	 * @return the focus component
	 */
	public Component getFocusComponent() 
	{
		return tree;
	}
}
