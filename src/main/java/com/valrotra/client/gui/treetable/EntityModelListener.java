package com.valrotra.client.gui.treetable;

import com.valrotra.client.configuration.BrowserConfig;

import javax.swing.event.TreeModelEvent;

/**
 * Receives the tree model events of an EntityModel, along with inserts that carry the per-node
 * configs.
 */
public interface EntityModelListener
{

   /**
    * Fired when children has been inserted
    * 
    * @param parent The EntityTreeNode which the children are inserted into
    * @param children The Children that has been inserted
    * @param config The BrowserConfig for the Children
    * @param tableName The tablename to be resolved for the children
    * @param pos The position the children was inserted. The value gives the position in the tree of
    *           the parent As the first row of a model has the value 0
    */
   public void entityTreeNodesInserted(EntityTreeNode[] parent, EntityTreeNode[] children, BrowserConfig[] config, String tableName, int pos);

   public void treeNodesChanged(TreeModelEvent e);

   public void treeNodesRemoved(TreeModelEvent e);

   public void treeStructureChanged(TreeModelEvent e);

}
