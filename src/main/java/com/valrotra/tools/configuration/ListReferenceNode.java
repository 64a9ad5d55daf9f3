/*
 * List node that shows a referenced list node's children followed by its own locally added
 * children; the constructor rejects any reference that is not a list node. Lookups and replace try
 * the referenced node first, while add and remove only touch the local list. Removing a child that
 * is not local throws NodeFromRepositoryMayNotBeModifiedException. Copies either keep the same
 * reference or, with removeReferences, are built by the superclass.
 */
package com.valrotra.tools.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListReferenceNode extends ReferenceNode
{
    private static final long serialVersionUID = -1389931331096652108L;

    /**
     * Only locally added children live here, and the list stays null until the first add.
     */
    private List<CfgNode> children = null;

    public ListReferenceNode(String key, CfgNode parent, CfgNode ref, String origin, MetaNode meta)
    {
        super(key, parent, ref, origin, meta);
        if (!CfgTools.isListNode(ref))
            throw new CfgRuntimeException(ref, "reference must be list node");
    }

    @Override
    protected void ensureChildrenExists()
    {
        if (children == null)
            children = new ArrayList<CfgNode>(1);
    }

    @Override
    protected boolean containsChildLocally(CfgNode child)
    {
        return (children != null) ? children.contains(child) : false;
    }

    @Override
    protected void copyAdditionalChildren(CfgNode target, boolean removeReferences)
    {
        // Only local children are copied, each with the target as its new parent; referenced
        // children are not copied here.
        if (children != null)
            for (CfgNode child : children)
                target.addChild(child.copy(target));
    }

    @Override
    protected CfgNode newInstance(CfgNode parent, boolean removeReferences)
    {
        if (removeReferences)
            return super.newInstance(parent, true);
        return new ListReferenceNode(key, parent, getReferencedNode(), origin, meta);
    }

    @Override
    protected CfgNode newInstance(String key, boolean removeReferences)
    {
        if (removeReferences)
            return super.newInstance(key, true);
        return new ListReferenceNode(key, null, getReferencedNode(), origin, meta);
    }

    @Override
    public boolean hasChild(String key)
    {
        // The referenced node is checked first, so a local child with the same key as a referenced
        // one is never returned by getChild.
        if (getReferencedNode().hasChild(key))
            return true;
        if (children != null)
        {
            for (CfgNode cfgNode : children)
                if (cfgNode.getKey().equals(key))
                    return true;
        }
        return false;
    }

    @Override
    public CfgNode getChild(String key)
    {
        if (getReferencedNode().hasChild(key))
            return getReferencedNode().getChild(key);
        if (children != null)
        {
            for (CfgNode cfgNode : children)
                if (cfgNode.getKey().equals(key))
                    return cfgNode;
        }
        throw new CfgRuntimeException(this, "Missing XML child element:" + key);
    }

    @Override
    protected Collection<CfgNode> getOwnChildren()
    {
        // Null until a local child has been added.
        return children;
    }

    @Override
    public Collection<CfgNode> getChildren()
    {
        Collection<CfgNode> refChildren = getReferencedNode().getChildren();
        // Without local children, the referenced node's own collection is returned directly.
        // Otherwise a new list holds the referenced children first, then the local ones: a
        // reference [a, b] with local [c] gives [a, b, c].
        if ((children == null) || children.isEmpty())
            return refChildren;
        ArrayList<CfgNode> allChildren = new ArrayList<CfgNode>(refChildren.size() + children.size());
        allChildren.addAll(refChildren);
        allChildren.addAll(children);
        return allChildren;
    }

    @Override
    public boolean canAddChild(CfgNode child)
    {
        return true;
    }

    @Override
    public void addChild(CfgNode child)
    {
        // The child is appended to the local list only; the referenced node stays unchanged.
        child.setParent(this);
        ensureChildrenExists();
        children.add(child);
    }

    @Override
    public void replace(CfgNode child, CfgNode[] with)
    {
        // A referenced child is replaced inside the referenced node itself, so the change applies
        // to that shared node rather than to this one.
        if (getReferencedNode().containsChild(child))
        {
            getReferencedNode().replace(child, with);
            return;
        }
        ensureNodeMayBeModified("trying to replace child {0}", child);
        if ((children != null) && (children.contains(child)))
        {
            int index = children.indexOf(child);
            // Same reverse-order insertion as ListNode, so the replacements keep their given order
            // at the old child's position.
            for (int i = with.length - 1; i >= 0; i--)
            {
                CfgNode replacement = with[i];
                children.add(index, replacement);
                replacement.setParent(this);
            }
            children.remove(child);
            child.setParent(null);
            return;
        }
        throw new CfgRuntimeException("Child '" + child + "' not contained in " + this);
    }

    @Override
    public void removeChild(CfgNode child)
    {
        // Only locally added children can be removed; referenced children belong to the repository
        // node.
        if (!containsChildLocally(child))
            throw new NodeFromRepositoryMayNotBeModifiedException(this, "trying to remove child " + child);
        child.setParent(null);
        children.remove(child);
    }
}
