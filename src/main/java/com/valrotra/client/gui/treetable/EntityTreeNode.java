/*
 * Builds and maintains a Swing tree of entity nodes, each wrapping an EntityHandle plus the
 * browser view name, table name and type used to look up its BrowserConfig. Children come from
 * Relation trees, either all at once through the package constructor or merged in later through
 * add and insert, which reuse existing children for relations already shown. Config lookups are
 * cached per node in configCache and drive lookahead expansion in isLeaf. The reverse direction,
 * getRelationNode and getVisibleEntityNodes, turns the node subtree back into Relation trees.
 */
package com.valrotra.client.gui.treetable;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class EntityTreeNode extends DefaultMutableTreeNode {

    private static Logger log = Logger.getLogger(EntityTreeNode.class);
    private EntityHandle handle;
    /**
     * Separate from the Swing parent link, which add and insert set on the child; this one is only
     * assigned by the constructor.
     */
    private EntityTreeNode parent;
    private AttributeKey labelAttribute;
    String browserViewName;
    String tableName;

    public static String DEFAULT_TABLE = "default";
    private EntityType browserType = null;

    /**
     * Keyed by the containedNode argument of getHandleBrowserConfig; each node keeps its own
     * cache.
     */
    Map<String, BrowserConfig> configCache = new HashMap<>();

    public ImageIcon getCachedNodeIcon() {
		return cachedNodeIcon;
	}

	public void setCachedNodeIcon(ImageIcon cachedNodeIcon) {
		this.cachedNodeIcon = cachedNodeIcon;
	}

	/**
	 * Only stored here; nothing in this class computes it, so callers set it and read it back.
	 */
	private ImageIcon cachedNodeIcon = null;

    /**
     * Builds a whole subtree at once: each child relation becomes a child node with its own table
     * name and type taken from that relation, while view name and label attribute are passed down
     * unchanged.
     */
    EntityTreeNode(IView view, Relation node, EntityTreeNode parent, AttributeKey labelAttribute, String browserViewName, String tableName, EntityType browserType) {
        this(new EntityHandle(node.getRightNode(), node.getRelation(), node.getRelationName(), node.getRoleName()), parent, labelAttribute, browserViewName, tableName, browserType);
        // The handle is only assigned inside the delegated constructor, so linking to the view
        // must come after this(...).
        handle.linkToView(view);
        Relation[] relations = node.getChildren();
        for(Relation relation:relations) {
            EntityTreeNode subNode = new EntityTreeNode(view, relation, this, labelAttribute, browserViewName, relation.getTableName(), relation.getTableType());
            add(subNode);
        }
    }

    protected EntityTreeNode(EntityHandle e, EntityTreeNode parent, AttributeKey labelAttribute, String browserViewName, String tableName, EntityType browserType) {
        handle = e;
        this.parent = parent;
        this.labelAttribute = labelAttribute;
        this.browserViewName = browserViewName;
        this.tableName = tableName;
        this.browserType = browserType;
    }

    @Override
	public boolean isLeaf() {
        if(browserViewName == null) {
            log.error("Found EntityTreeNode without BrowserConfig! "+handle);
            return true;
        }

        if(!super.isLeaf())
            return false;

        String lookaheadRelation[] = getHandleBrowserConfig("lookahead").getLookaheadRelations();
        for(String relation:lookaheadRelation) {
            if(handle.getEntity().hasRelation(relation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the config specific to containedNode first, then falls back to the general config for
     * the entity type and view. A null result is stored but does not count as a hit on the next
     * call, so the lookup is repeated.
     */
    protected BrowserConfig getHandleBrowserConfig(String containedNode) {
        BrowserConfig config = configCache.get(containedNode);
        if(config != null) {
            return config;
        }

        config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(handle.getEntity().getType(), browserViewName, containedNode);
        if(config == null) {
            config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(handle.getEntity().getType(), browserViewName);
        }
        configCache.put(containedNode, config);
        return config;
    }
    
    /**
     * Same lookahead test as isLeaf but ignores existing children, and any exception is logged and
     * turns into false.
     */
    public boolean hasLookAheadChilds() {
        try {
           if(browserViewName == null) {
               log.error("Found EntityTreeNode without BrowserConfig! "+handle);
               return false;
           }

           String lookaheadRelation[] = getHandleBrowserConfig("lookahead").getLookaheadRelations();
           for(String relation:lookaheadRelation) {
               if(handle.getEntity().hasRelation(relation)) {
                   return true;
               }
           }
        } catch(Exception e) {
           log.error(e.getMessage(),e);
        }
        return false;

    }
    
    /**
     * Plain Swing leaf test, without the lookahead rule of isLeaf.
     */
    public boolean hasNoChildElements() {
    	return super.isLeaf();
    }

    public AttributeKey getLabelAttribute() {
        return labelAttribute; 
    }
    
    public EntityHandle getEntityHandle() {
        return handle;
    }

    @Override
	public String toString() {
        return "TreeNode("+handle+")";
    }

    public boolean hasChildEntity(Entity entity, Entity relation, String tableName) {
        return getChildHandle(entity, relation, tableName) != null;
    }

    public EntityHandle getChildHandle(Entity entity, Entity relation, String tableName) {
        EntityTreeNode node = getChild(entity, relation, tableName);
        if(node == null)
            return null;
        return node.getEntityHandle();
    }

    /**
     * Returns the first child with the same table name and entity id. A child whose handle has no
     * relation matches whatever relation is asked for; otherwise the relation ids must also match.
     */
    private EntityTreeNode getChild(Entity entity, Entity relation, String tableName) {
        for(int i=0; i<getChildCount(); i++) {
            EntityTreeNode node = (EntityTreeNode) getChildAt(i);
            if(node.getTableName().equals(tableName) && node.getEntityHandle().getEntity().equalsId(entity)) {
                if(node.getEntityHandle().getRelation() == null) {
                    return node;
                }
                if(node.getEntityHandle().getRelation().equalsId(relation)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Appends new nodes at the end; the result holds every node created, at any depth, in creation
     * order.
     */
    public EntityTreeNode[] add(Relation[] relations, IView view, String browserViewName, String tableName) {
        ArrayList<EntityTreeNode> result = new ArrayList<>();
        add(relations, view, browserViewName, result, tableName, null, true);
        return result.toArray(new EntityTreeNode[0]);
    }

    public EntityTreeNode[] insert(EntityTreeNode referenceNode, Relation[] relations, IView view, String browserViewName, String tableName, boolean insertAfter) {
        ArrayList<EntityTreeNode> result = new ArrayList<>();
        add(relations, view, browserViewName, result, tableName, referenceNode, insertAfter);
        return result.toArray(new EntityTreeNode[0]);
    }

    /**
     * Works in two phases. Relations already shown under this node, with the same entity, relation
     * and table, get the existing handle as their representation and only have their children
     * merged into that existing node. The rest become new nodes, each followed by its own
     * children, and all descendants get the tableName passed in here rather than the table name of
     * their relation.
     */
    private void add(Relation[] relationArray, IView view, String browserViewName, List<EntityTreeNode> newRelations, String tableName, EntityTreeNode referenceNode, boolean insertAfter) {
        List<Relation> alreadyContained = new ArrayList<>();
        List<Relation> newNodes = new ArrayList<>();

        for(Relation relation:relationArray) {
            EntityHandle contained = getChildHandle(relation.getRightNode(), relation.getRelation(), tableName);
            if(contained != null) {
                alreadyContained.add(relation);
                relation.setRepresentation(contained);
            }
            else
                newNodes.add(relation);
        }

        for(Relation relation:alreadyContained) {
            relation.setRepresentation(getChildHandle(relation.getRightNode(), relation.getRelation(), tableName));
            getChild(relation.getRightNode(), relation.getRelation(), tableName).add(relation.getChildren(), view, browserViewName, newRelations, tableName, null, true);
        }

        // -1 means append. Otherwise pos is incremented after each insert so several new nodes
        // keep their order; with a reference at index 2 and insertAfter, they go to 3, 4, and so
        // on.
        int pos = referenceNode == null ? -1 : getInsertPosition(referenceNode, insertAfter);
        for(Relation relation:newNodes) {
            EntityHandle tempHandle;
            // A handle already attached to the relation is reused, so the node and the relation
            // share one handle.
            if(relation.getRepresentation() != null && relation.getRepresentation() instanceof EntityHandle) {
                tempHandle = (EntityHandle) relation.getRepresentation();
                tempHandle.linkToView(view);
            }
            else {
                tempHandle = new EntityHandle(relation);
                tempHandle.linkToView(view);
                tempHandle.setEntityDialog(relation.getRightDialog());
                relation.setRepresentation(tempHandle);
            }
            EntityTreeNode newNode = new EntityTreeNode(tempHandle, this, getLabelAttribute(), browserViewName, tableName, relation.getTableType());
            newRelations.add(newNode);

            if(pos == -1)
                add(newNode);
            else
                insert(newNode, pos++);

            newNode.add(relation.getChildren(), view, browserViewName, newRelations, tableName, null, true);
        }
    }

    /**
     * Throws when referenceNode is not a child. With 3 children and the reference at index 2,
     * insertAfter gives -1 (append) and insert-before gives 2; with the reference at index 0,
     * insertAfter gives 1.
     */
    public int getInsertPosition(EntityTreeNode referenceNode, boolean insertAfter) {
        int pos = getIndex(referenceNode);
        if(pos == -1)
            throw new IllegalArgumentException("reference node not found");
        if(pos == getChildCount()-1 && insertAfter)
            return -1;
        return insertAfter ? pos+1 : pos;
    }

    /**
     * Rebuilds a Relation tree that mirrors this node and all its descendants, taking the table
     * type from the "attribute" config rather than from getBrowserType.
     */
    public Relation getRelationNode() {
        Relation node = new Relation(getEntityHandle().getRelation(), getEntityHandle().getEntity());
        node.setRightDialog(getEntityHandle().getEntityDialog());
        node.setRelationDialog(getEntityHandle().getRelationDialog());
        node.setRelationName(getEntityHandle().getRelationName());
        node.setRoleName(getEntityHandle().getRelationRole());
        node.setTableName(getTableName());
        node.setTableType(getHandleBrowserConfig("attribute").getEntityType());
        for(int i=0; i<getChildCount(); i++) {
            EntityTreeNode childNode = (EntityTreeNode) getChildAt(i);
            Relation rel = childNode.getRelationNode();
            node.addRelations(new Relation[]{rel});
        }
            
        return node;
    }

    /**
     * Like getRelationNode, but a child the browser reports as hidden is dropped together with its
     * whole subtree, and the table type comes from getBrowserType.
     */
    public Relation getVisibleEntityNodes(IBrowser browser) {
        Relation node = new Relation(getEntityHandle().getRelation(), getEntityHandle().getEntity());
        node.setRightDialog(getEntityHandle().getEntityDialog());
        node.setRelationDialog(getEntityHandle().getRelationDialog());
        node.setRelationName(getEntityHandle().getRelationName());
        node.setRoleName(getEntityHandle().getRelationRole());
        node.setTableName(getTableName());
        node.setTableType(getBrowserType());
        for(int i=0; i<getChildCount(); i++) {
            EntityTreeNode childNode = (EntityTreeNode) getChildAt(i);
            if(browser.isEntityHandleVisible(childNode.getEntityHandle())) {
                Relation rel = childNode.getVisibleEntityNodes(browser);
                node.addRelations(new Relation[]{rel});
            }
        }

        return node;
    }
    
    public List<EntityHandle> getHandles() {
        return getHandles(new ArrayList<EntityHandle>());
    }
    
    /**
     * Pre-order walk: this node's handle comes first, then each child's subtree in child order.
     */
    protected List<EntityHandle> getHandles(ArrayList<EntityHandle> handles) {
        handles.add(getEntityHandle());
        for(int i=0; i<getChildCount(); i++) {
            EntityTreeNode childNode = (EntityTreeNode) getChildAt(i);
            childNode.getHandles(handles);
        }

        return handles;
    }

    public int getChildCount(String filter) {
        return childList(filter).size();
    }

    public Enumeration<EntityTreeNode> children(String filter) {
        ArrayList<EntityTreeNode> list = childList(filter);
        return Collections.enumeration(list);
    }

    /**
     * Keeps only the direct children whose table name equals filter, in child order; the filtered
     * index methods below count positions within this list.
     */
    private ArrayList<EntityTreeNode> childList(String filter) {
        ArrayList<EntityTreeNode> list = new ArrayList<>();
        for(int i=0; i<getChildCount(); i++) {
            EntityTreeNode node = (EntityTreeNode) getChildAt(i);
            if(node.getTableName().equals(filter))
                list.add(node);
        }
        return list;
    }

    public TreeNode getChildAt(String filter, int childIndex) {
        return childList(filter).get(childIndex);
    }

    /**
     * Compares by identity, not equals, and returns the position within the filtered list rather
     * than among all children.
     */
    public int getIndex(String filter, TreeNode node) {
        List<EntityTreeNode> l = childList(filter);
        for(int i=0; i<l.size(); i++) {
            EntityTreeNode o = l.get(i);
            if(o == node)
                return i;
        }
        return -1;
    }

    /**
     * Direct children only; grandchildren are not included.
     */
    public Entity[] getEntities() {
        List<Entity> entities = new ArrayList<>();
        for(int i=0; i<getChildCount(); i++) {
            EntityTreeNode childNode = (EntityTreeNode) getChildAt(i);
            entities.add(childNode.getEntityHandle().getEntity());
        }
        return entities.toArray(new Entity[0]);
    }

    public String getBrowserViewName() {
        return browserViewName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * An explicit type wins unless it is null or NULL_TYPE, in which case the entity's own type is
     * used.
     */
    public EntityType getBrowserType() {
        if(browserType != null && browserType != EntityType.NULL_TYPE)
            return browserType;
        return getEntityHandle().getEntity().getType();
    }

	/**
	 * A null relation or tableName acts as a wildcard here. The entity is always compared by id,
	 * so it must be non-null.
	 */
	public boolean matches(Entity entity, Entity relation, String tableName) {
		if(!entity.equalsId(getEntityHandle().getEntity()))
			return false;
		if(relation != null && !relation.equalsId(getEntityHandle().getRelation()))
			return false;
		if(tableName != null && !tableName.equals(getTableName()))
			return false;
		return true;
	}
}
