/*
 * Wraps a Swing DefaultTreeModel of EntityTreeNodes for a tree table: it resolves cell values and
 * editability per column from a BrowserConfig, writes edited values into the handles' entity or
 * relation dialogs, and adds, finds and removes nodes. Structural changes go through the tree
 * model, whose events an inner adapter forwards to registered EntityModelListeners, while
 * insertions skip the model's insert events and are reported directly with parents, configs, table
 * name and position. Collapsible table headers are requested by a structure change on a
 * PlaceHolderEntityTreeNode. cleanupEditMode drops the edit state that setValueAt builds.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.apache.log4j.lf5.viewer.categoryexplorer.TreeModelAdapter;

public class EntityModel
{

   private static Logger log = Logger.getLogger(EntityModel.class);

   protected BrowserConfig rootConfig;
   /**
    * Root for searches and handle collection; it stays null when the constructor got no parent,
    * and then lookups by handle return null while the tree model has its own empty root.
    */
   protected EntityTreeNode parent;
   protected DefaultTreeModel treeModel;
   /**
    * Receivers of the forwarded tree events and of insertion notices, called in registration
    * order.
    */
   protected List<EntityModelListener> entityTableListener = new ArrayList<EntityModelListener>();
   /**
    * The single adapter attached to treeModel, bridging Swing tree events to entityTableListener.
    */
   protected DefaultEntityTableModelListener tableModelListener = new DefaultEntityTableModelListener();

   public EntityTreeNode getRoot()
   {
      return parent;
   }

   public EntityModel(BrowserConfig config, EntityTreeNode parent)
   {
      this.parent = parent;
      // Without a parent the model gets an empty root with no handle, carrying only the config
      // name and the default table.
      if (parent == null)
      {
         treeModel = new DefaultTreeModel(new EntityTreeNode(null, null, null, config.getName(), EntityTreeNode.DEFAULT_TABLE, null));
      }
      else
      {
         treeModel = new DefaultTreeModel(parent);
      }
      // The adapter is attached before setBrowserConfig, so the structure change fired there and
      // every later model event pass through it.
      treeModel.addTreeModelListener(tableModelListener);
      setBrowserConfig(config);
   }

   /**
    * Builds the value object for one cell. The column index picks the visible column's name and
    * config, left empty and null when out of range, while the key comes from config for this
    * handle and its edit state. The attribute is read with fixed precedence: the entity dialog if
    * it holds the key, else the relation dialog for a relation key, else the column type
    * configured for the entity's type together with the handle's stored attribute.
    */
   protected TableCellValue getTableCellValueForAttribute(int column, EntityTreeNode node, BrowserConfig config)
   {

      EntityHandle e = node.getEntityHandle();

      String columnName = "";
      ColumnConfig[] cols = config.getVisibleColums();
      ColumnConfig columnConfig = null;
      if (column >= 0 && column < cols.length)
      {
         columnConfig = cols[column];
         columnName = columnConfig.getColumnName();
      }

      AttributeKey key = config.getKeyForColumn(column, e, e.isInEditMode());
      // A column with no key yields an INVALID-typed cell showing ### instead of a lookup.
      if (key == AttributeKey.NULL_KEY)
      {
         return new TableCellValue(new AttributeType("INVALID"), new Attribute(key, "###"), key, node, columnName, null);
      }
      AttributeType attributeType;
      Attribute attribute;
      if (e.getEntityDialog() != null && e.getEntityDialog().hasAttribute(key))
      {
         attributeType = e.getEntityDialog().getDialogType(key);
         attribute = e.getEntityDialog().getAttribute(key);
      }
      else if (key.isRelationAttribute() && e.getRelationDialog() != null && e.getRelationDialog().hasAttribute(key.getRelationAttribute()))
      {
         attributeType = e.getRelationDialog().getDialogType(key.getRelationAttribute());
         attribute = e.getRelationDialog().getAttribute(key.getRelationAttribute());
      }
      else
      {
         attributeType = config.getColumnType(column, e.getEntity().getType());
         attribute = e.getAttribute(key);
      }

      TableCellValue value = new TableCellValue(attributeType, attribute, key, node, columnName, columnConfig);

      return value;
   }

   /**
    * Column 0 and any handle not in edit mode are never editable. Otherwise a relation key is
    * judged only by the relation dialog when one exists, even if that dialog lacks the attribute,
    * and other keys by the entity dialog; the type must be editable or enabled and not hidden.
    * When no dialog holds the key the result is false.
    */
   public boolean isCellEditable(EntityTreeNode obj, int i, BrowserConfig config)
   {

      if (i == 0)
      {
         return false; // the first column is never editable
      }

      EntityHandle e = obj.getEntityHandle();

      if (!e.isInEditMode())
      {
         return false;
      }

      AttributeKey key = config.getKeyForColumn(i, e, e.isInEditMode());
      boolean isEditable = false;
      if (key.isRelationAttribute() && e.getRelationDialog() != null)
      {
         if (e.getRelationDialog().hasAttribute(key.getRelationAttribute()))
         {
            AttributeType type = e.getRelationDialog().getDialogType(key.getRelationAttribute());
            if (type != null)
            {
               isEditable = (type.isEditable() || type.isEnabled()) && !type.isHidden();
            }
         }
      }
      else if (e.getEntityDialog() != null && e.getEntityDialog().hasAttribute(key))
      {
         AttributeType type = e.getEntityDialog().getDialogType(key);
         if (type != null)
         {
            isEditable = (type.isEditable() || type.isEnabled()) && !type.isHidden();
         }
      }
      return isEditable;

   }

   public EntityTreeNode getTreeNodeByHandle(EntityHandle handle)
   {
      return getTreeNodeByHandle(parent, handle);
   }

   /**
    * Depth-first preorder search that compares handles by identity, not equals, and returns the
    * first matching node or null.
    */
   private EntityTreeNode getTreeNodeByHandle(EntityTreeNode parentNode, EntityHandle handle)
   {
      if (parentNode == null)
      {
         return null;
      }
      if (parentNode.getEntityHandle() == handle)
      {
         return parentNode;
      }
      for (int i = 0; i < parentNode.getChildCount(); i++)
      {
         EntityTreeNode node = (EntityTreeNode) parentNode.getChildAt(i);
         EntityTreeNode result = getTreeNodeByHandle(node, handle);
         if (result != null)
         {
            return result;
         }
      }
      return null;
   }

   public List<EntityTreeNode> getTreeNodesByEntity(TreeNode treeNode, Entity source)
   {
      return getTreeNodesByEntity(treeNode, new Entity[] { source });
   }

   public List<EntityTreeNode> getTreeNodesByEntity(TreeNode treeNode, Entity[] source)
   {
      return getTreeNodesByEntity(new ArrayList<EntityTreeNode>(), treeNode, Arrays.asList(source));
   }

   /**
    * Collects every node in the subtree whose handle's entity or relation is in source, compared
    * through List.contains and so by equals; a node matching on both is listed once, in preorder
    * from treeNode.
    */
   private List<EntityTreeNode> getTreeNodesByEntity(List<EntityTreeNode> collectedNodes, TreeNode treeNode, List<Entity> source)
   {
      if (treeNode == null)
      {
         return collectedNodes;
      }

      if (treeNode instanceof EntityTreeNode)
      {
         EntityHandle entityHandle = ((EntityTreeNode) treeNode).getEntityHandle();
         addIfSameAndNotContained(collectedNodes, (EntityTreeNode) treeNode, source, entityHandle.getEntity());
         addIfSameAndNotContained(collectedNodes, (EntityTreeNode) treeNode, source, entityHandle.getRelation());
      }
      for (int i = 0; i < treeNode.getChildCount(); i++)
      {
         TreeNode node = treeNode.getChildAt(i);
         getTreeNodesByEntity(collectedNodes, node, source);
      }
      return collectedNodes;
   }

   private void addIfSameAndNotContained(List<EntityTreeNode> collectedNodes, EntityTreeNode treeNode, List<Entity> source, Entity entity)
   {
      // Nodes lacking the entity or relation under test are skipped without error.
      if (source == null || entity == null)
      {
         return;
      }
      if (source.contains(entity))
      {
         if (collectedNodes.contains(treeNode))
         {
            return;
         }
         collectedNodes.add(treeNode);
      }
   }

   public void setBrowserConfig(BrowserConfig config)
   {
      rootConfig = config;

      // Fires a structure change on the root so listeners reload the whole tree; DefaultTreeModel
      // ignores the call when the root is null.
      treeModel.nodeStructureChanged(parent);
   }

   public List<EntityHandle> getAllHandles()
   {
      return parent.getHandles();
   }

   public Object getValueAt(Object o, int i, BrowserConfig config)
   {
      // Non-node objects get an empty string and an error log instead of a cell value.
      if (!(o instanceof EntityTreeNode))
      {
         log.error("selected object is not an entityTreeNode");
         return "";
      }
      return getTableCellValueForAttribute(i, (EntityTreeNode) o, config);
   }

   /**
    * Stores an edited cell value. A TableCellValue is first unwrapped to its attribute's raw
    * value, and the write is dropped unless isCellEditable agrees and isModified reports a real
    * change. Here the entity dialog is tried before the relation dialog; an Attribute copies
    * value, image and, when present, displayed value, while any other object becomes the value.
    * The dialog attribute and the handle are then flagged modified until cleanupEditMode clears
    * them.
    */
   public void setValueAt(Object value, EntityTreeNode node, int i, BrowserConfig config)
   {
      if (!(node instanceof EntityTreeNode))
      {
         log.error("selected object is not an entityTreeNode : " + node.getClass().getName());
         return;
      }
      if (value instanceof TableCellValue)
      {
         value = ((TableCellValue) value).getAttribute().getValue();
      }
      EntityHandle e = node.getEntityHandle();
      AttributeKey key = config.getKeyForColumn(i, e, e.isInEditMode());
      if (!isCellEditable(node, i, config))
      {
         return;
      }

      if (e.getEntityDialog() != null && e.getEntityDialog().hasAttribute(key))
      {

         if (!isModified(e.getEntityDialog().getAttribute(key), value))
            return;

         if (value instanceof Attribute)
         {
            e.getEntityDialog().getAttribute(key).setValue(((Attribute) value).getValue());
            e.getEntityDialog().getAttribute(key).setImage(((Attribute) value).getImage());
            if (((Attribute) value).hasDisplayedValue())
            {
               e.getEntityDialog().getAttribute(key).setDisplayedValue(((Attribute) value).getDisplayedValue());
            }
         }
         else
         {
            e.getEntityDialog().getAttribute(key).setValue(value);
         }
         e.getEntityDialog().getAttribute(key).setModified(true);
         e.setModifiedEntity(true);
      }
      else if (key.isRelationAttribute() && e.getRelationDialog() != null)
      {
         // Relation dialogs hold the inner key, so the key is unwrapped before the lookups and
         // writes below.
         key = key.getRelationAttribute();
         if (e.getRelationDialog().hasAttribute(key))
         {
            if (!isModified(e.getRelationDialog().getAttribute(key), value))
               return;

            if (value instanceof Attribute)
            {
               e.getRelationDialog().getAttribute(key).setValue(((Attribute) value).getValue());
               e.getRelationDialog().getAttribute(key).setImage(((Attribute) value).getImage());
               if (((Attribute) value).hasDisplayedValue())
               {
                  e.getRelationDialog().getAttribute(key).setDisplayedValue(((Attribute) value).getDisplayedValue());
               }
            }
            else
            {
               e.getRelationDialog().getAttribute(key).setValue(value);
            }
            e.getRelationDialog().getAttribute(key).setModified(true);
            e.setModifiedRelation(true);

         }
      }
   }

   /**
    * Compares the stored attribute with a new value, treating null and an empty string as no
    * change when the old value is null. Example: old null and new "" gives false; old "a" and a
    * new Attribute whose value is null gives true; old "a" and new "a" gives false through equals.
    */
   protected boolean isModified(Attribute oldValue, Object newValue)
   {
      if (newValue instanceof Attribute)
      {
         Attribute newAttribute = (Attribute) newValue;
         if (oldValue.getValue() == null)
         {
            return ((newAttribute.getValue() != null) && (!newAttribute.getValue().toString().isEmpty()));
         }
         else if (newAttribute.getValue() == null)
         {
            return true;
         }
         return !newAttribute.getValue().equals(oldValue.getValue());
      }
      if (oldValue.getValue() == null)
      {
         if (newValue == null)
         {
            return false;
         }
         else
         {
            return !newValue.toString().isEmpty();
         }
      }
      return !oldValue.getValue().equals(newValue);
   }

   public TreePath getPathToRoot(TreeNode node)
   {
      return new TreePath(treeModel.getPathToRoot(node));
   }

   /**
    * Turns a path of Integer child indices into a node path with the model root prepended.
    * Example: indices [2, 0] give [root, root's child 2, that node's child 0], one element longer
    * than the input; a component that is not an Integer fails the cast.
    */
   public TreePath getConvertedPath(TreePath path)
   {
      if (path == null)
      {
         return null;
      }
      Object[] pathObjects = new Object[path.getPathCount() + 1];
      Object actNode = pathObjects[0] = treeModel.getRoot();
      for (int i = 0; i < path.getPathCount(); i++)
      {
         pathObjects[i + 1] = treeModel.getChild(actNode, (Integer) path.getPathComponent(i));
         actNode = pathObjects[i + 1];
      }
      TreePath newPath = new TreePath(pathObjects);
      return newPath;
   }

   public void addEntityModelListener(EntityModelListener l)
   {
      entityTableListener.add(l);
   }

   public void removeEntityModelListener(EntityModelListener l)
   {
      entityTableListener.remove(l);
   }

   public EntityTreeNode getParentNode()
   {
      return parent;
   }

   /**
    * Removes every child the handle's node lists under tableName, and does nothing when the handle
    * is not in the tree.
    */
   public void removeTableHandles(EntityHandle sourceHandle, String tableName)
   {
      EntityTreeNode node = getTreeNodeByHandle(sourceHandle);
      if (node == null)
      {
         return;
      }
      Enumeration children = node.children(tableName);
      List<EntityHandle> handles = new ArrayList<EntityHandle>();
      while (children.hasMoreElements())
      {
         EntityTreeNode entityTreeNode = (EntityTreeNode) children.nextElement();
         handles.add(entityTreeNode.getEntityHandle());
      }
      removeHandles(handles.toArray(new EntityHandle[] {}));
   }

   /**
    * A TreeNode whose tree queries all delegate to an existing node, used here only as the source
    * of structure-change events for a collapsible table header. It carries the table name, config,
    * whether the header should expand, and a flag that a listener can set while handling the
    * event.
    */
   public static class PlaceHolderEntityTreeNode implements TreeNode
   {

      private EntityTreeNode originalNode;
      private String tableName;
      private BrowserConfig browserConfig;
      private boolean expand;
      /**
       * Starts false; postAppend reads it right after firing the event, so only a listener
       * reacting during that synchronous call can change the outcome.
       */
      private boolean tableInserted = false;

      public PlaceHolderEntityTreeNode(EntityTreeNode originalNode, BrowserConfig browserConfig, String tableName, boolean expand)
      {
         this.originalNode = originalNode;
         this.tableName = tableName;
         this.browserConfig = browserConfig;
         this.expand = expand;
      }

      @Override
      public TreeNode getChildAt(int childIndex)
      {
         return originalNode.getChildAt(childIndex);
      }

      @Override
      public int getChildCount()
      {
         return originalNode.getChildCount();
      }

      @Override
      public TreeNode getParent()
      {
         return originalNode.getParent();
      }

      @Override
      public int getIndex(TreeNode node)
      {
         return originalNode.getIndex(node);
      }

      @Override
      public boolean getAllowsChildren()
      {
         return originalNode.getAllowsChildren();
      }

      @Override
      public boolean isLeaf()
      {
         return originalNode.isLeaf();
      }

      @Override
      public Enumeration children()
      {
         return originalNode.children();
      }

      public EntityTreeNode getOriginal()
      {
         return originalNode;
      }

      public String getTableName()
      {
         return tableName;
      }

      public BrowserConfig getBrowserConfig()
      {
         return browserConfig;
      }

      public boolean shallExpand()
      {
         return expand;
      }

      public boolean isTableInserted()
      {
         return tableInserted;
      }

      public void setTableInserted(boolean tableInserted)
      {
         this.tableInserted = tableInserted;
      }

   }

   public EntityHandle[] insertNode(EntityTreeNode referenceNode, Relation[] relations, BrowserConfig config, IView view, String tableName,
            boolean resolveSubTablesByType, boolean insertAfter)
   {

      EntityTreeNode parentNode = (EntityTreeNode) referenceNode.getParent();
      // The position is taken before the insert changes the parent's children and is passed on so
      // listeners know where the new rows begin.
      int pos = parentNode.getInsertPosition(referenceNode, insertAfter);

      EntityTreeNode[] results = parentNode.insert(referenceNode, relations, view, config.getName(), tableName, insertAfter);

      return postAppend(referenceNode, config, tableName, resolveSubTablesByType, results, pos);
   }

   /**
    * 
    * @return If there are matching entityNodes: The EntityHandles, null if there are no matching
    *         entityNodes and no collpsableheader is shown
    */
   public EntityHandle[] appendNode(EntityTreeNode parentNode, Relation[] relations, BrowserConfig config, IView view, String tableName,
            boolean resolveSubTablesByType)
   {

      EntityTreeNode[] results = parentNode.add(relations, view, config.getName(), tableName);

      // Appends report position -1 to listeners instead of an index.
      return postAppend(parentNode, config, tableName, resolveSubTablesByType, results, -1);
   }

   /**
    * Converts the new nodes to handles and notifies listeners. With no nodes and collapse headers
    * enabled, a header is requested through a placeholder structure change; if a listener marked
    * its table inserted the empty array is returned, otherwise null, which is also the result when
    * headers are off. With nodes, each gets its actual parent and either the given config or, when
    * resolveSubTablesByType is set, the config registered for the node's browser type under the
    * same name, and one fireEntityNodeInserted call carries them all.
    */
   private EntityHandle[] postAppend(EntityTreeNode parentNode, BrowserConfig config, String tableName, boolean resolveSubTablesByType, EntityTreeNode[] results,
            int pos)
   {
      EntityHandle[] resultHandles = new EntityHandle[results.length];
      for (int i = 0; i < results.length; i++)
      {
         resultHandles[i] = results[i].getEntityHandle();
      }

      if (results.length == 0)
      {
         if (config.isShowCollapseHeader())
         {
            PlaceHolderEntityTreeNode node = new PlaceHolderEntityTreeNode(parentNode, config, tableName, true);
            treeModel.nodeStructureChanged(node);
            if (node.isTableInserted())
            {
               return resultHandles;
            }
         }
         return null;
      }

      EntityTreeNode[] parents = new EntityTreeNode[results.length];
      EntityTreeNode[] nodes = new EntityTreeNode[results.length];
      BrowserConfig[] configs = new BrowserConfig[results.length];
      for (int i = 0; i < results.length; i++)
      {

         nodes[i] = results[i];
         parents[i] = (EntityTreeNode) nodes[i].getParent();
         BrowserConfig subConfig = config;
         if (resolveSubTablesByType)
         {
            // Override BrowserConfig
            subConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(nodes[i].getBrowserType(), config.getName());
         }
         configs[i] = subConfig;

      }
      tableModelListener.fireEntityNodeInserted(parents, nodes, configs, tableName, pos);

      return resultHandles;
   }

   public void appendCollapsableHeader(final EntityHandle parentNode, final BrowserConfig config, final String tableName)
   {
      // Requests a collapsed header for the handle's node; unlike postAppend, no result of the
      // event is checked.
      treeModel.nodeStructureChanged(new PlaceHolderEntityTreeNode(getTreeNodeByHandle(parentNode), config, tableName, false));
   }

   /**
    * Empties a subtree bottom-up: it always takes child 0, clears its descendants first, then
    * removes it and fires a removal at index 0, so each event matches the parent as it was just
    * before that removal.
    */
   public void removeChildStructure(EntityTreeNode parentNode)
   {
      while (parentNode.getChildCount() > 0)
      {
         EntityTreeNode childNode = (EntityTreeNode) parentNode.getChildAt(0);
         if (childNode.getChildCount() > 0)
         {
            removeChildStructure(childNode);
         }
         parentNode.remove(0);
         treeModel.nodesWereRemoved(parentNode, new int[] { 0 }, new EntityTreeNode[] { childNode });
      }
   }

   /**
    * Removes handles in batches of consecutive entries sharing a parent, firing one
    * nodesWereRemoved per batch with indexes recorded before that batch is removed. Example: A and
    * B under P then C under Q remove A and B from P and fire, then remove C; the order A, C, B
    * instead yields three batches. Handles not found in the tree are skipped.
    */
   public void removeHandles(EntityHandle[] sourceHandles)
   {
      LinkedList<Integer> indexes = new LinkedList<Integer>();
      LinkedList<EntityTreeNode> nodes = new LinkedList<EntityTreeNode>();
      DefaultMutableTreeNode oldParent = null;
      DefaultMutableTreeNode currentParent = null;
      for (EntityHandle sourceHandle : sourceHandles)
      {
         EntityTreeNode node = getTreeNodeByHandle(sourceHandle);
         if (node != null)
         {
            currentParent = (DefaultMutableTreeNode) node.getParent();
            if (oldParent != null && oldParent != currentParent)
            {
               for (EntityTreeNode n : nodes)
               {
                  oldParent.remove(n);
               }
               treeModel.nodesWereRemoved(oldParent, getIntArray(indexes), nodes.toArray());
               nodes.clear();
               indexes.clear();
            }
            nodes.add(node);
            indexes.add(currentParent.getIndex(node));
            oldParent = currentParent;
         }
      }
      if (!nodes.isEmpty())
      {
         for (EntityTreeNode node : nodes)
         {
            oldParent.remove(node);
         }
         log.debug("removing rows: " + indexes);
         treeModel.nodesWereRemoved(oldParent, getIntArray(indexes), nodes.toArray());
      }
   }

   private int[] getIntArray(LinkedList<Integer> list)
   {
      int[] result = new int[list.size()];
      int i = 0;
      for (Integer value : list)
      {
         result[i++] = value;
      }
      return result;
   }

   public BrowserConfig getRootConfig()
   {
      return rootConfig;
   }

   public TreePath getPathForRow(String filter, EntityTreeNode parent, int child)
   {
      // The child is picked among the parent's children under the filter, and the path runs from
      // the model root down to it.
      return new TreePath(treeModel.getPathToRoot(parent.getChildAt(filter, child)));

   }

   /**
    * Detaches every Swing listener, including the internal adapter, so afterwards
    * EntityModelListeners, even newly added ones, get no tree events; only fireEntityNodeInserted
    * still reaches them.
    */
   public void removeAllListener()
   {
      TreeModelListener[] listener = treeModel.getTreeModelListeners();
      for (TreeModelListener treeModelListener : listener)
      {
         treeModel.removeTreeModelListener(treeModelListener);
      }
      entityTableListener.clear();
   }

   /**
    * Gathers one Relation per top-level child, as returned by that child's visible-entity query
    * for the browser.
    */
   public Relation[] getRelationNodes(IBrowser iBrowser)
   {
      List<Relation> roots = new ArrayList<>();
      Enumeration e = getRoot().children();
      while (e.hasMoreElements())
      {
         EntityTreeNode entityTreeNode = (EntityTreeNode) e.nextElement();
         roots.add(entityTreeNode.getVisibleEntityNodes(iBrowser));
      }
      return roots.toArray(new Relation[] {});
   }

   /**
    * implementation of TreeModelAdapter to connect DefaultTreeModelListener with listeners that
    * implement EntityModelListener To get additionally information about inserted nodes
    */
   class DefaultEntityTableModelListener extends TreeModelAdapter
   {
      @Override
      public void treeNodesChanged(TreeModelEvent treeModelEvent)
      {
         for (EntityModelListener entityModelListener : entityTableListener)
         {
            entityModelListener.treeNodesChanged(treeModelEvent);
         }
      }

      @Override
      public void treeNodesInserted(TreeModelEvent treeModelEvent)
      {
      }

      public void fireEntityNodeInserted(EntityTreeNode[] parent, EntityTreeNode[] child, BrowserConfig[] config, String tableName, int pos)
      {
         for (EntityModelListener entityModelListener : entityTableListener)
         {
            entityModelListener.entityTreeNodesInserted(parent, child, config, tableName, pos);
         }
      }

      @Override
      public void treeNodesRemoved(TreeModelEvent treeModelEvent)
      {
         for (EntityModelListener entityModelListener : entityTableListener)
         {
            entityModelListener.treeNodesRemoved(treeModelEvent);
         }
      }

      @Override
      public void treeStructureChanged(TreeModelEvent treeModelEvent)
      {
         for (EntityModelListener entityModelListener : entityTableListener)
         {
            entityModelListener.treeStructureChanged(treeModelEvent);
         }
      }
   }

   /**
    * Only direct children of the parent node are tested; a null parent means the root, and a
    * parent not in the tree gives an empty array.
    */
   public EntityHandle[] getMatchingChildHandles(EntityHandle parent, Entity entity, Entity relation, String tableName)
   {
      if (parent == null)
      {
         parent = getRoot().getEntityHandle();
      }

      EntityTreeNode parentNode = getTreeNodeByHandle(parent);
      ArrayList<EntityHandle> matchingHandles = new ArrayList<EntityHandle>();
      if (parentNode == null)
      {
         return new EntityHandle[0];
      }

      for (int i = 0; i < parentNode.getChildCount(); i++)
      {
         EntityTreeNode child = (EntityTreeNode) parentNode.getChildAt(i);
         if (child.matches(entity, relation, tableName))
         {
            matchingHandles.add(child.getEntityHandle());
         }
      }
      return matchingHandles.toArray(new EntityHandle[] {});

   }

   /**
    * Resets every handle collected from the root by dropping both dialogs and clearing both
    * modified flags, ending the edit state built by setValueAt.
    */
   public void cleanupEditMode()
   {
      List<EntityHandle> entityHandles = getAllHandles();
      for (Object handle : entityHandles)
      {
         EntityHandle entityHandle = (EntityHandle) handle;
         entityHandle.setEntityDialog(null);
         entityHandle.setModifiedEntity(false);
         entityHandle.setRelationDialog(null);
         entityHandle.setModifiedRelation(false);
      }
   }

}
