/*
 * Configuration node that keeps its children in insertion order in a list that is only allocated
 * on the first add. Duplicate keys are allowed, and lookups by key return the first matching
 * child. Every mutator calls ensureNodeMayBeModified first and keeps each child's parent pointer
 * in step with the list.
 */
package com.valrotra.tools.configuration;

import java.util.ArrayList;
import java.util.Collection;

public class ListNode extends AbstractCfgNode
{
    private static final long serialVersionUID = 1919242143L;

    /**
     * Returned while no child exists; it is shared by every instance, so callers must not add to
     * it.
     */
    private static final ArrayList<CfgNode> EMPTY_CHILDREN = new ArrayList<CfgNode>(0);

    private ArrayList<CfgNode> children = null;

    public ListNode(String key, CfgNode parent)
    {
        super(key, parent);
    }

    public ListNode(String key)
    {
        this(key, null);
    }

    @Override
    public Collection<CfgNode> getChildren()
    {
        // Returns the live list rather than a copy, so later adds show through it.
        return (children == null) ? EMPTY_CHILDREN : children;
    }

    @Override
    public boolean hasChild(String key)
    {
        if (children == null)
            return false;
        for (CfgNode cfgNode : children)
            if (cfgNode.getKey().equals(key))
                return true;
        return false;
    }

    @Override
    public CfgNode getChild(String key)
    {
        if (children != null)
            for (CfgNode cfgNode : children)
                if (cfgNode.getKey().equals(key))
                    return cfgNode;
        // A missing key throws instead of returning null; call hasChild first when absence is
        // expected.
        throw new CfgRuntimeException(this, "Missing XML child element:" + key);
    }

    @Override
    public boolean canAddChild(CfgNode child)
    {
        // Every child is accepted, including one whose key is already present.
        return true;
    }

    @Override
    public void addChild(CfgNode child)
    {
        ensureNodeMayBeModified("trying to add child {0}", child);
        child.setParent(this);
        ensureChildrenExists();
        children.add(child);
    }

    private void ensureChildrenExists()
    {
        if (children == null)
            children = new ArrayList<CfgNode>(1);
    }

    @Override
    public void addChild(CfgNode child, int position)
    {
        ensureNodeMayBeModified("trying to add child {0} at position {1}", child, position);
        child.setParent(this);
        ensureChildrenExists();
        // The position must lie between 0 and the current size, or ArrayList throws, after the
        // child's parent has already been set.
        children.add(position, child);
    }

    @Override
    protected CfgNode newInstance(CfgNode parent, boolean removeReferences)
    {
        return new ListNode(key, parent);
    }

    @Override
    protected CfgNode newInstance(String key, boolean removeReferences)
    {
        return new ListNode(key);
    }

    @Override
    public void replace(CfgNode child, CfgNode[] with)
    {
        ensureNodeMayBeModified("trying to add replace child {0}", child);
        if (children == null)
            throw new CfgRuntimeException("Child '" + child + "' not contained in " + this);
        // When the exact child is absent, a ListReferenceNode child with the same "rid" attribute
        // stands in for it. The different defaults "novalue1" and "novalue2" ensure that two nodes
        // without a rid never match.
        if (!children.contains(child))
        {
            for (CfgNode cfgNode : children)
                if (cfgNode instanceof ListReferenceNode && cfgNode.getAttribute("rid", "novalue1").equals(child.getAttribute("rid", "novalue2")))
                {
                    child = cfgNode;
                    ensureNodeMayBeModified("trying to add replace child {0}", child);
                }
        }

        if (!children.contains(child))
            throw new CfgRuntimeException("Child '" + child + "' not contained in " + this);
        int index = children.indexOf(child);
        // Inserting at one index from last to first keeps the replacements in their given order,
        // just ahead of the old child. For example, [a, X, b] with X replaced by [p, q] goes to
        // [a, q, X, b], then [a, p, q, X, b], and removing X leaves [a, p, q, b].
        for (int i = with.length - 1; i >= 0; i--)
        {
            CfgNode replacement = with[i];
            children.add(index, replacement);
            replacement.setParent(this);
        }
        children.remove(child);
        child.setParent(null);
    }

    @Override
    public void removeChild(CfgNode child)
    {
        ensureNodeMayBeModified("trying to remove child {0}", child);
        if (children == null)
            return;
        children.remove(child);
        child.setParent(null);
    }
}
