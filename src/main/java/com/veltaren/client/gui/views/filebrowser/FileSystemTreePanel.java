package com.veltaren.client.gui.views.filebrowser;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

/**
 * The Class FileSystemTreePanel provides the standard panel for the left file explorer panel.
 * With this you browser the available file systems and choose to go to a specific directory. 
 */
public class FileSystemTreePanel extends JPanel {
	/**
	 * The tree with the possible file system entry points
	 */
	private JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("loading ...")));

	/**
	 * Creates a File System tree panel. This panel is meant to be used at let side of
	 * the File explorer, and shows the different entry points in the system to file systems, and the tree expansion of those.
	 */
	public FileSystemTreePanel() {
		super();
		// Large-model mode suits trees whose nodes are filled on demand as branches open.
		tree.setLargeModel(true);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		
		// Client property read by the Metal look and feel to draw connecting lines; other look and
		// feels may ignore it.
		tree.putClientProperty("JTree.lineStyle", "Angled");
		
		// Tree expand event for triggering the loading of new subtrees
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				// Every node that can be expanded is cast to FileTreeNode, so a model built from
				// other node types will throw here on expansion.
				FileTreeNode node = (FileTreeNode) event.getPath().getLastPathComponent();
				// Children are loaded lazily just before expansion; anything thrown by explore
				// propagates out of the listener instead of vetoing the expansion.
				node.explore();
			}
			
			@Override
			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
		});
		
		setLayout(new BorderLayout());
		add(tree, BorderLayout.CENTER);
	}

	/**
	 * Sets the model.
	 *
	 * @param model the new model
	 */
	public void setModel(final DefaultTreeModel model) {
		// The placeholder "loading ..." model from construction stays until this is called.
		tree.setModel(model);
	}
	
	/**
	 * Gets the tree.
	 *
	 * @return the tree
	 */
	public JTree getTree() {
		return tree;
	}
}
