/*
 * Contract for a view that holds one or more Tree components. Callers find the tree for an index,
 * node or entity handle, read its selection and root, select nodes by id or handle, and graft
 * command results under a parent node. TreeCommand calls addToTree to insert results, and
 * TreeExpandAllCommand calls getTree(TreeNode) to expand a subtree.
 */
package com.valrotra.client.treeview;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.RelationListResult;

import java.util.Properties;

public interface ITreeView extends IView{
	public abstract Tree getTree();
	
	public abstract Tree getTree(int index);
	
	public abstract Tree getTree(TreeNode treeNode);
	
	public abstract Tree getTree(EntityHandle entityHandle);
	
	public abstract TreeNode getSelectedNode(Tree tree);
	
	public abstract EntityHandle[] getSelectedEntityHandlePath(Tree tree);
	
	public abstract TreeNode getRootNode(Tree tree);
	
	public abstract void setVisibleForUser();
	
	public abstract boolean selectNode(Tree tree, String entityId);

	public abstract boolean selectNode(EntityHandle handle);

	/**
	 * The four addToTree overloads match each result shape TreeCommand accepts; the properties
	 * carry the keys isleaf, browserview, history and labelsize when the command sets them.
	 */
	public abstract void addToTree(EntityListResult result, TreeNode parent, Properties properties);

	public abstract void addToTree(Entity[] result, TreeNode parent, Properties properties);

	public abstract void addToTree(RelationListResult result, TreeNode parent, Properties properties);

	public abstract void addToTree(Relation[] result, TreeNode parent, Properties properties);

	public abstract void expandAll(TreeNode parent);

	public abstract void expandAll(EntityHandle handle);

	public abstract void collapseAll(TreeNode parent);

	public abstract void collapseAll(EntityHandle handle);

}
