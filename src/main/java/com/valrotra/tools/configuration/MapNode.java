/*
 * Node that keys its children by getChildKey (the node key unless a subclass overrides it) in a
 * TreeMap, so keys are unique and iteration runs in ascending key order. addChild refuses
 * duplicates, and the positional add ignores the position. replace swaps one child for several
 * only if none of the new keys clash, and on a clash it restores the original child.
 */
package com.valrotra.tools.configuration;

import java.util.Collection;
import java.util.TreeMap;

public class MapNode extends AbstractCfgNode
{
    private static final long serialVersionUID = 391946129L;

    /**
     * TreeMap sorts by natural String order and rejects a null key with a NullPointerException.
     */
    protected final TreeMap<String, CfgNode> children = new TreeMap<String, CfgNode>();

    public MapNode(String key, CfgNode parent)
    {
        super(key, parent);
    }

    public MapNode(String key)
    {
        this(key, null);
    }

    @Override
    public Collection<CfgNode> getChildren()
    {
        // Live view of the values in key order, not a copy.
        return children.values();
    }

    @Override
    public boolean hasChild(String key)
    {
        return children.containsKey(key);
    }

    @Override
    public CfgNode getChild(String key)
    {
        if (!children.containsKey(key))
            throw new CfgRuntimeException(this, "Missing XML child element:" + key);
        return children.get(key);
    }

    @Override
    public boolean canAddChild(CfgNode child)
    {
        return !hasChild(getChildKey(child));
    }

    @Override
    public void addChild(CfgNode child)
    {
        ensureNodeMayBeModified("trying to add child {0}", child);
        String childKey = getChildKey(child);
        if (hasChild(childKey))
            throw new CfgRuntimeException("Key '" + childKey + "' already contained in " + this);
        child.setParent(this);
        children.put(childKey, child);
    }

    @Override
    public void addChild(CfgNode child, int position)
    {
        // The position is ignored, because the TreeMap orders children by key.
        addChild(child);
    }

    @Override
    protected CfgNode newInstance(CfgNode parent, boolean removeReferences)
    {
        return new MapNode(key, parent);
    }

    @Override
    protected CfgNode newInstance(String key, boolean removeReferences)
    {
        return new MapNode(key);
    }

    @SuppressWarnings("boxing")
    @Override
    public void replace(CfgNode child, CfgNode[] with)
    {
        ensureNodeMayBeModified("trying to replace child {0}", child);
        String childKey = getChildKey(child);
        // The child must be present by key, be that exact object, and have this node as its parent
        // before anything changes.
        if (!hasChild(childKey))
            throw new CfgRuntimeException("Child '" + child.getKey() + "' not contained in " + this);
        CfgNode originalChild = getChild(childKey);
        if (originalChild != child)
            throw new CfgRuntimeException("Child '" + child + "' not contained in " + this);
        CfgNode originalParent = child.getParent(false);
        if (originalParent != this)
            throw new CfgRuntimeException("Child '" + child + "' has wrong parent");
        // The old child is removed first so that a replacement reusing its key is not counted as a
        // clash. For example, replacing "x" with "x" and "y" only requires "y" to be free.
        children.remove(getChildKey(originalChild));
        originalChild.setParent(null);
        // All clashes are checked before any insertion, so a failure puts the original child back
        // and leaves the map as it was.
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
        ensureNodeMayBeModified("trying to remove child {0}", child);
        // Removal goes by key, so it removes whichever child currently holds that key.
        children.remove(getChildKey(child));
        child.setParent(null);
    }

    protected String getChildKey(CfgNode node)
    {
        return node.getKey();
    }
}
