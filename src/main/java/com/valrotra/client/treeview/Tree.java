/*
 * Swing tree that turns user events into configured commands. The listeners call onClick,
 * onDoubleclick and onExpand, which look up a BrowserConfig for the node's entity type and browser
 * view and run each configured command wrapped in a TreeCommand, so its results are added under
 * the node. Root node attributes set root visibility, root handles and default icons at
 * construction. Clicking a node in a region of History nodes records on each ancestor which child
 * leads to it, and TreeCellRenderer draws that trail. The model must be a SortableTreeModel whose
 * root is a TreeNode, since several methods cast to these.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.simpletree.TreeSelectionTools;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.treeview.listeners.TreeFocusListener;
import com.valrotra.client.treeview.listeners.TreeKeyListener;
import com.valrotra.client.treeview.listeners.TreeMouseListener;
import com.valrotra.client.treeview.listeners.TreeMouseMotionListener;
import com.valrotra.client.treeview.listeners.TreeSelectionListener;
import com.valrotra.client.treeview.listeners.TreeWillExpandListener;
import com.valrotra.datamodel.Relation;
import com.jidesoft.swing.TreeSearchable;
import com.jidesoft.tree.SortableTreeModel;

import java.awt.Point;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class Tree extends JTree {

	private static Logger log = Logger.getLogger(Tree.class);

	/**
	 * One shared instance, so mouseEntered and mouseExited add and remove the same listener; hover
	 * selection only runs while the pointer is over the tree.
	 */
	private TreeMouseMotionListener mouseMotionListener = new TreeMouseMotionListener();

	/**
	 * The root's user object names the tree, and its attributes configure how the tree is
	 * displayed.
	 */
	public Tree(TreeModel model) {
		super(model);

		// set name of tree
		TreeNode root = (TreeNode)model.getRoot();
		setName(root.getUserObject().toString());

		// select root
		TreePath rootPath = new TreePath(root.getPath());
		setSelectionPath(rootPath);

        // isRootVisible
        if (root.hasAttribute("Visible"))
            setRootVisible(root.getAttribute("Visible").getBooleanValue());

        // ShowsRootHandles
        if (root.hasAttribute("Showroothandle"))
            setShowsRootHandles(root.getAttribute("Showroothandle").getBooleanValue());

		// render nodes
        TreeCellRenderer cellRenderer = new TreeCellRenderer();
        // The renderer is kept in a local so the root's Defaulticon and Defaultopenicon attributes
        // can be passed to it; nodes without their own Icon attribute fall back to these.
        setCellRenderer(cellRenderer);
        if (root.hasAttribute("Defaulticon"))
            cellRenderer.setDefaultIcon((String) root.getAttribute("Defaulticon").getValue());
        if (root.hasAttribute("Defaultopenicon"))
            cellRenderer.setDefaultOpenIcon((String) root.getAttribute("Defaultopenicon").getValue());

		addMouseListener(new TreeMouseListener());
		addTreeWillExpandListener(new TreeWillExpandListener());
		addTreeSelectionListener(new TreeSelectionListener());
		addKeyListener(new TreeKeyListener());
		addFocusListener(new TreeFocusListener());
		
		setUI(new TreeUI());
		// TreeSearchable installs itself on the tree when constructed, so the instance is not
		// stored.
		new TreeSearchable(this);
		
		// Single selection keeps getSelectionPath meaningful for the renderer's underline and for
		// mouseMoved.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		setRowHeight(20);
		putClientProperty("JTree.lineStyle", "None");
		// Swing only asks registered components for tooltip text, so without this the renderer's
		// tooltips would not show.
		ToolTipManager.sharedInstance().registerComponent(this);

	}

	// this method is called after a click on a node.
	// Method only called if configuration for tree exists.
	public void onClick(TreeNode treeNode) {
		Relation relation = treeNode.getRelation();
		Command[] commands = new Command[0];

		// The history trail is updated first, before any of the click's commands run.
		setHistory(treeNode);

		// A node whose relation role is "command" carries a ready Command in its command attribute
		// and runs it directly; other nodes look up onclick commands from configuration.
		if ("command".equals(relation.getRoleName())) {
			Command command = (Command)treeNode.getAttribute("command").getValue();
			command.execute();
		} else {
			String browserview = relation.getTableName();
			// A null table name maps to the wildcard view "*", so the configuration lookup still
			// has a key.
			if (browserview == null) browserview = "*";
			BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(treeNode.getEntityType(), browserview, "onclick");
			if (config != null) {
				// Commands depend on the current perspective; with no config the array stays empty
				// and nothing runs.
				commands = config.getOnClick(Application.instance().getCurrentPerspectiveName());
			}
			for(int i = 0; i < commands.length; i++) {

				// Each configured command gets a fresh TreeCommand, bound to this node's entity
				// handle, which runs it and inserts the result under the node with standard output
				// suppressed.
				Command treeCommand = CommandFactory.createCommand("TreeCommand", new TreeCommand());
				treeCommand.getConfiguration().setSuppressStandardOutput(true);

				treeCommand.getParameter().setParameter("executeCommand", commands[i]);
				treeCommand.getParameter(treeNode.getEntityHandle());
					
				// The returned future is not waited on here, unlike in TreeExpandAllCommand.
				treeCommand.execute();			
			}
		}
	}
	
	/**
	 * Same lookup and wrapping as onClick, but for the ondoubleclick configuration, with no
	 * history update and no command-role branch.
	 */
	public void onDoubleclick(TreeNode treeNode) {
		Relation relation = treeNode.getRelation();
		Command[] commands = new Command[0];
		String browserview = relation.getTableName();
		if (browserview == null) browserview = "*";
		BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(treeNode.getEntityType(), browserview, "ondoubleclick");
		if (config != null) {
			commands = config.getOnDoubleClick(Application.instance().getCurrentPerspectiveName());
		}
		for(int i = 0; i < commands.length; i++) {

			Command treeCommand = CommandFactory.createCommand("TreeCommand", new TreeCommand());
			treeCommand.getConfiguration().setSuppressStandardOutput(true);

			treeCommand.getParameter().setParameter("executeCommand", commands[i]);
			treeCommand.getParameter(treeNode.getEntityHandle());
				
			treeCommand.execute();			
		}
	}

	/**
	 * Right click toggles the whole subtree: an expanded node collapses with all its descendants,
	 * and a collapsed one expands recursively, which can load children through commands.
	 */
	public void onRightclick(TreeNode treeNode) {
		TreePath path = new TreePath(treeNode.getPath());
		if (isExpanded(path)) 
			collapseAll(treeNode);
		else 
			expandAll(treeNode);

	}
	
	/**
	 * Loads children when a node opens by running its onhandleopen commands, the same
	 * configuration TreeExpandAllCommand uses for each node.
	 */
	public void onExpand(TreeNode treeNode) {
		Relation relation = treeNode.getRelation();
		Command[] commands = new Command[0];
		String browserview = relation.getTableName();
		if (browserview == null) browserview = "*";
		BrowserConfig config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(treeNode.getEntityType(), browserview, "onhandleopen");
		if (config != null) {
			commands = config.getOnHandleOpen(Application.instance().getCurrentPerspectiveName());
		}
		for(int i = 0; i < commands.length; i++) {

			Command treeCommand = CommandFactory.createCommand("TreeCommand", new TreeCommand());
			treeCommand.getConfiguration().setSuppressStandardOutput(true);

			treeCommand.getParameter().setParameter("executeCommand", commands[i]);
			treeCommand.getParameter(treeNode.getEntityHandle());
				
			treeCommand.execute();			
		}
	}

	public void onCollapse(TreeNode treeNode) {
		
	}
	
	public void onSelect(TreeNode treeNode) {

	}
	
	/**
	 * Sorting the model would drop expansion and selection, so the expanded descendant paths and
	 * the selected path are saved first and restored afterwards.
	 */
	public void sort() {
        // save all the expanded nodes in the tree
		Enumeration<TreePath> expandedChildren = getExpandedDescendants(new TreePath(((TreeNode) getModel().getRoot())
                .getPath()));
        // save the selection
        TreePath selectedPath = getSelectionPath();
        
        // sort the whole model
        ((SortableTreeModel) getModel()).sort();
        
        // re-expand last nodes
        while (expandedChildren.hasMoreElements())
            expandPath(expandedChildren.nextElement());
        // reset the selection
        setSelectionPath(selectedPath);
	}
	
	 /**
	  * Delegates to TreeExpandAllCommand with first=true, so only the top-level command expands
	  * the Swing paths, after all descendants are loaded; a null node is rejected.
	  */
	 public void expandAll(TreeNode treeNode) {
	        if (treeNode == null) throw new IllegalArgumentException();
	        Command c = CommandFactory.createCommand("expandAll", new TreeExpandAllCommand());
	        c.getParameter(treeNode.getEntityHandle());
	        c.getParameter().setParameter("first", "true");
	        c.execute();
	    }
	
	 /**
     * collapseAll
     */
    public void collapseAll(final TreeNode treeNode) {
        if (treeNode == null) throw new IllegalArgumentException();
                
        try {
            // Runs the collapse on the Swing thread and waits for it; interruption or an exception
            // in the runnable is printed and the method returns.
            SwingThreadRunner.invokeAndWait(new Runnable() {
                public void run() {
                    // Calls the private TreePath overload, which recurses depth first.
                    collapseAll(new TreePath(treeNode.getPath()));
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * collapseAll Internal
     * 
     * @param parent
     */
    private void collapseAll(TreePath parent) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        // Children are collapsed before their parent, so the descendants are also closed when the
        // parent is opened again later.
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                collapseAll(path);
            }
        }
        // The parent is collapsed last, then nodeChanged repaints it so its closed icon shows.
        collapsePath(parent);
        ((SortableTreeModel) getModel()).nodeChanged((TreeNode) parent.getLastPathComponent());
    }
    
    /**
     * Recomputes the history trail for a clicked node. If the node lies in a History region, every
     * node in the region loses its history, then each ancestor up to the region's top points to
     * its child on the path. Example: clicking C under B under A, all with History true, gives
     * A→B, B→C, C→null.
     */
    public void setHistory(final TreeNode selectedNode) {
        // Null means the node has no History attribute or it is false, and then nothing changes.
        final TreeNode historyParent = getHistoryParent(selectedNode);
    
        if (historyParent != null) {
            // The selected node ends the trail, so its own history is null; the renderer draws it
            // bold italic.
            selectedNode.setHistory(null);
    
            try {
                SwingThreadRunner.invokeAndWait(new Runnable() {
                    public void run() {
                        TreeNode runningNode = selectedNode;
                        TreeNode parentNode;
    
                        // First recursively set the historyNode to null
                        clearHistory(historyParent, selectedNode);
                        // Walks up from the selected node to historyParent, pointing each parent
                        // at the child below it and repainting that child through the underlying
                        // DefaultTreeModel.
                        while (runningNode != historyParent) {
                            parentNode = ((TreeNode) runningNode.getParent());
                            parentNode.setHistory(runningNode);
                            ((DefaultTreeModel) ((SortableTreeModel) (getModel())).getActualModel()).nodeChanged(runningNode);
                            runningNode = parentNode;
                        }
                        ((DefaultTreeModel) ((SortableTreeModel) (getModel())).getActualModel()).nodeChanged(historyParent);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * getHistoryParent
     * 
     * @param node
     * @return the topmost ancestor reachable through nodes with history enabled, or null
     */
    private TreeNode getHistoryParent(TreeNode node) {
    
        if (!node.hasAttribute("History"))
            return null;
    
        if (!node.getAttribute("History").getBooleanValue())
            return null;
    
        TreeNode historyParent = node;
        boolean hasHistory = true;
        TreeNode parent = null;
    
        // Climbs while each parent has History true, and stops at the first parent without it or
        // at the root. Example: root (no History) → A (true) → B (true) → C: starting from C, the
        // loop accepts B and A, rejects root and returns A.
        while (hasHistory && historyParent.getParent() != null) {
            parent = (TreeNode) historyParent.getParent();
            if (!parent.hasAttribute("History"))
                hasHistory = false;
            else
                hasHistory = parent.getAttribute("History").getBooleanValue();
    
            if (hasHistory)
                historyParent = parent;
        }
    
        return historyParent;
    }
    
    /**
     * Resets history in the whole subtree. Children on the path to the selected node are skipped
     * for repaint here, because the trail walk in setHistory repaints them.
     */
    private void clearHistory(TreeNode node, TreeNode selectedNode) {
        node.setHistory(null);
    
        for (Enumeration<TreeNode> children = TreeSelectionTools.toEcsTreeNodeEnumeration(node.children()); children.hasMoreElements();) {
            TreeNode child = (TreeNode) children.nextElement();
            clearHistory(child, selectedNode);
            if (!child.isNodeDescendant(selectedNode))
                ((DefaultTreeModel) ((SortableTreeModel) (getModel())).getActualModel()).nodeChanged(child);
        }
    }
	
	public void focusGained() {
		
	}
	
	/**
	 * Selection here follows the pointer, so it is dropped when focus leaves, as it is in
	 * mouseExited.
	 */
	public void focusLost() {
		clearSelection();
	}
	
	/**
	 * Hover tracking starts when the pointer enters; focus is requested so the key listener
	 * receives keys.
	 */
	public void mouseEntered() {
		addMouseMotionListener(mouseMotionListener);
		requestFocus();
	}
	
	public void mouseExited() {
		removeMouseMotionListener(mouseMotionListener);
		clearSelection();
	}
   
	/**
	 * Selects the row under the pointer and repaints both the old and the new row, so the
	 * renderer's underline follows the pointer; a point outside any row changes nothing.
	 */
	public void mouseMoved(Point newLocation) {
        TreePath path = getPathForLocation(newLocation.x, newLocation.y);
        TreePath selectedPath = getSelectionPath();
    
        if (path != null) {	        
            if (selectedPath == null) setSelectionPath( path );
            else {
                if (!path.getLastPathComponent().equals( selectedPath.getLastPathComponent() )) {
                	setSelectionPath( path );
                	((DefaultTreeModel) ((SortableTreeModel) (getModel())).getActualModel()).nodeChanged((TreeNode)selectedPath.getLastPathComponent());
                }
            }
            ((DefaultTreeModel) ((SortableTreeModel) (getModel())).getActualModel()).nodeChanged((TreeNode)path.getLastPathComponent());
        }
    }
}
