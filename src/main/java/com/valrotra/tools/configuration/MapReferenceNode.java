/*
 * Map node that shows a referenced map node's children plus a lazily created local TreeMap of
 * added children; the constructor requires the reference to be a map node. Lookups check the
 * referenced node first. An add is refused when the reference would refuse the child or when the
 * local map already holds its key. Only local children can be replaced or removed. getChildren
 * lists the referenced children, then the local ones in key order.
 */
package com.valrotra.tools.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class MapReferenceNode extends ReferenceNode
{
    private static final long serialVersionUID = 808038029988983300L;

    private Map<String, CfgNode> children = null;

    public MapReferenceNode(String key, CfgNode parent, CfgNode ref, String origin, MetaNode meta)
    {
        super(key, parent, ref, origin, meta);
        if (!CfgTools.isMapNode(ref))
            throw new CfgRuntimeException(ref, "reference must be map node");
    }

    @Override
    protected void ensureChildrenExists()
    {
        if (children == null)
            children = new TreeMap<String, CfgNode>();
    }

    @Override
    protected boolean containsChildLocally(CfgNode child)
    {
        return (children != null) ? children.containsValue(child) : false;
    }

    @Override
    protected void copyAdditionalChildren(CfgNode target, boolean removeReferences)
    {
        if (children != null)
            for (CfgNode child : children.values())
                target.addChild(child.copy(target));
    }

    private static String getChildKey(CfgNode childNode)
    {
        return childNode.getKey();
    }

    /**
     * Collects the replacement keys and rejects duplicates among them, then drops the replaced
     * child's key because that key is about to be freed. For example, replacing "x" with "x" and
     * "y" gives ["y"], while "y" and "y" throws.
     */
    private ArrayList<String> getNewKeys(CfgNode child, CfgNode[] with)
    {
        ArrayList<String> newKeys = new ArrayList<String>(with.length);
        for (CfgNode replacement : with)
        {
            String key = replacement.getKey();
            if (newKeys.contains(key))
                throw new CfgRuntimeException(this, "duplicate key in replacements");
            newKeys.add(key);
        }
        String key = child.getKey();
        newKeys.remove(key);
        return newKeys;
    }

    @Override
    protected CfgNode newInstance(CfgNode parent, boolean removeReferences)
    {
        if (removeReferences)
            return super.newInstance(parent, true);
        return new MapReferenceNode(key, parent, getReferencedNode(), origin, meta);
    }

    @Override
    protected CfgNode newInstance(String key, boolean removeReferences)
    {
        if (removeReferences)
            return super.newInstance(key, true);
        return new MapReferenceNode(key, null, getReferencedNode(), origin, meta);
    }

    @Override
    protected Collection<CfgNode> getOwnChildren()
    {
        return children.values();
    }

    @Override
    public boolean hasChild(String key)
    {
        if (getReferencedNode().hasChild(key))
            return true;
        return (children != null) ? children.containsKey(key) : false;
    }

    @Override
    public CfgNode getChild(String key)
    {
        if (getReferencedNode().hasChild(key))
            return getReferencedNode().getChild(key);
        if ((children != null) && children.containsKey(key))
            return children.get(key);
        throw new CfgRuntimeException(this, "Missing XML child element:" + key);
    }

    @Override
    public Collection<CfgNode> getChildren()
    {
        Collection<CfgNode> refChildren = getReferencedNode().getChildren();
        if ((children == null) || children.isEmpty())
            return refChildren;
        ArrayList<CfgNode> allChildren = new ArrayList<CfgNode>(refChildren.size() + children.size());
        allChildren.addAll(refChildren);
        allChildren.addAll(children.values());
        return allChildren;
    }

    @Override
    public boolean canAddChild(CfgNode child)
    {
        // The referenced node decides first; when it is a MapNode, a key already among its
        // children is refused.
        if (!getReferencedNode().canAddChild(child))
            return false;
        return (children == null) ? true : !children.containsKey(child.getKey());
    }

    @Override
    public void addChild(CfgNode child)
    {
        if (!canAddChild(child))
            throw new CfgRuntimeException("Key '" + child.getKey() + "' already contained in " + this);
        child.setParent(this);
        ensureChildrenExists();
        children.put(child.getKey(), child);
    }

    @Override
    public void replace(CfgNode child, CfgNode[] with)
    {
        ArrayList<String> newKeys = getNewKeys(child, with);
        // New keys are checked against both referenced and local children before anything is
        // modified.
        for (String key : newKeys)
            if (hasChild(key))
                throw new CfgRuntimeException(this, "replacement has already contained key");
        String childKey = getChildKey(child);
        // A child that comes only from the reference cannot be replaced here.
        if (!containsChildLocally(child))
            throw new CfgRuntimeException("Child '" + child.getKey() + "' not contained in " + this);
        CfgNode originalChild = getChild(childKey);
        if (originalChild != child)
            throw new CfgRuntimeException("Child '" + child + "' not contained in " + this);
        CfgNode originalParent = child.getParent(false);
        if (originalParent != this)
            throw new CfgRuntimeException("Child '" + child + "' has wrong parent");
        // After removal, the loop below rolls back as MapNode does if any replacement key is
        // already present.
        children.remove(getChildKey(originalChild));
        originalChild.setParent(null);
        for (CfgNode node : with)
            if (hasChild(getChildKey(node)))
            {
                children.put(getChildKey(originalChild), originalChild);
                originalChild.setParent(originalParent);
                throw new CfgRuntimeException("Child '" + getChildKey(node) + "' already contained in " + this);
            }
        for (CfgNode node : with)
        {
            children.put(getChildKey(node), node);
            node.setParent(this);
        }
    }

    @Override
    public void removeChild(CfgNode child)
    {
        // Only locally added children can be removed.
        if (!containsChildLocally(child))
            throw new NodeFromRepositoryMayNotBeModifiedException(this, "trying to remove child " + child);
        child.setParent(null);
        children.remove(child.getKey());
    }
}
