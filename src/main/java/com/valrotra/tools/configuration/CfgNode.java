package com.valrotra.tools.configuration;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 *
 * Represents the nodes in a configuration tree.<br>
 * <br>
 * {@link #equals(Object) Equal} {@link #toString() String} representation does not mean that two
 * node are equal; equal has to be checked by wisely choosing what attributes shall be compared.<br>
 * <br>
 * Nodes are <code>Serializable</code> with following limitations:
 * <ul>
 *   <li>{@link CfgException CfgException} (and subclasses of it) contain the erroneous node and
 *       could thus cause problems while deserializing; if you are not sure, that the exceptions's
 *       node is <code>Serializable</code> as well, you can <code>null</code> it within the catch
 *       block.</li>
 * </ul>
 * 
 */
public interface CfgNode extends Serializable {

    // ------------------------------------------------------------------------
    // Code
    // ------------------------------------------------------------------------

    /**
     * @return the parent node
     */
    CfgNode getParent();

    /**
     * @param check Determines whether to check getParent.
     * @return the parent node
     */
    CfgNode getParent(boolean check);

    /**
     * @param parent The parent node to set
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setParent(final CfgNode parent);

    /**
     * @return the node containing meta informations of this node, might be {@code null}
     */
    MetaNode getMeta();

    /**
     * Sets the {@link MetaNode} and updates its {@link #setParent(CfgNode) parent}.
     * @param node the meta node for this node.
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setMeta(MetaNode node);

    /**
     * @return the key of this node
     */
    String getKey();

    /**
     * @return true, if this node has no parent
     */
    boolean isRoot();

    /**
     * @return the root node of the tree
     */
    RootNode getRoot();

    /**
     * @param key The key of the searched child node
     * @return True, if a child with the given key exists
     */
    boolean hasChild(final String key);

    /**
     * @param key The key of the searched child node
     * @return the child with the given key
     */
    CfgNode getChild(final String key);

    /**
     * @return collection of all children of this node
     */
    Collection<CfgNode> getChildren();

    /**
     * Returns the index of the child node in the children. Or <code>-1</code>, if the list is not
     * supported/the node is not part of the children.<br>
     * This method is an indicator for the order of the children, the implementation might not
     * return the correct position.
     * 
     * @param child The node to search for
     * @return The index of the node or <code>-1</code> on failure
     */
    int indexOfChild(final CfgNode child);

    /**
     * Returns the child node at the given index. Or <code>null</code>, if the list is not
     * supported or the index is out of range.<br>
     * This method is an indicator for the order of the children and requires a CfgNode which does
     * provide a fast iterator (and possibly the given index as well).
     * 
     * @param index The index to search the child node
     * @return The node at the index or <code>null</code> if the index is out of range or the
     *         children are not ordered
     */
    CfgNode getChildAt(final int index);

    /**
     * Returns all children with the given filter.
     * 
     * @param filter Only matching nodes are wanted
     * @return all children matching the filter
     */
    CfgNode[] getChildren(NodeFilter filter);

    /**
     * Returns all children or the given key.
     * 
     * @param key Key of the searched nodes
     * @return nodes with the given key
     */
    CfgNode[] getChildren(String key);

    /**
     * Returns list of all children nodes with the given key or the empty list, if no children with
     * the given key was found.
     * 
     * @param key The key of the wanted nodes
     * @return the list of all children nodes with the given key, never <code>null</code>
     */
    List<CfgNode> getChildrenByKey(String key);

    /**
     * Recursively adds the nodes with the given 'key' to the given list.
     * 
     * @param key The key of the searched nodes
     * @param list The list where all nodes are added
     */
    void getAllChildren(String key, List<CfgNode> list);

    /**
     * @param child The node that shall be added
     * @return <code>true</code>, if <code>null</code> or not a cycle
     */
    boolean canAddChild(CfgNode child);

    /**
     * Adds the given node to this node.
     * 
     * @param child The node to add
     * @throws CfgRuntimeException Iff a cycle would occur.
     */
    void addChild(CfgNode child);

    /**
     * Adds the given node to this node and tries to reestablish the order of the nodes.
     * 
     * @param child The node to add
     * @param position The position where to add the node
     * @throws CfgRuntimeException if a cycle would occur.
     */
    void addChild(CfgNode child, int position);

    /**
     * Returns the node based on the path. The path resembles a unix directory structure:
     * <ul>
     *   <li>A path starting with <code>/</code> starts at the root node.</li>
     *   <li>The directory separator is the <code>/</code> character.</li>
     *   <li><code>.</code> resembles the current directory.</li>
     *   <li><code>..</code> resembles the parent.</li>
     * </ul>
     * 
     * @param path Path to the node
     * @return The requested node
     * @throws CfgRuntimeException if the node is not found
     */
    CfgNode get(String path);

    /**
     * Returns <code>true</code>, if this path represents a cfgnode. This method throws no
     * exception.
     * 
     * @param path The path to check
     * @return True, if the path ends with a single node
     * @see #get(String)
     */
    boolean canResolve(String path);

    /**
     * NodeVisitor Visits all children of this node.
     * 
     * @param visitor Visitor to use
     */
    void visitChildren(NodeVisitor visitor);

    /**
     * NodeVisitor Visits all children of this node that are accepted by the filter.
     * 
     * @param filter Filter to check
     * @param visitor Visitor to use
     */
    void visitChildren(NodeFilter filter, NodeVisitor visitor);

    /**
     * @return the number of subnodes contained within this node
     */
    int getChildCount();

    /**
     * @param filter The filter to use
     * @return the number of subnodes contained within this node accepted by the filter
     */
    int getChildCount(NodeFilter filter);

    /**
     * Returns <code>true</code>, if node contains the attribute.
     * 
     * @param attribute The attribute of the searched node
     * @return <code>true</code> <code>true</code>, if node contains the attribute
     */
    boolean hasAttribute(final String attribute);

    /**
     * @see #getAttributeNames()
     * @return <code>true</code>, if node contains attributes
     */
    boolean hasAttributes();

    /**
     * Returns the attribute names; their order is only kept if
     * {@link CfgProperties#setStoreAttributeOrder(boolean) CfgProperties.setStoreAttributeOrder}
     * is set to true.
     * 
     * @return the attributes of this node.
     * @see #setAttribute(String, String)
     * @see #getAttribute(String)
     */
    Collection<String> getAttributeNames();

    /**
     * Gets an attribute from the node.
     * 
     * @param attribute The name of the attribute to get
     * @return the value of the attribute
     * @throws CfgRuntimeException if the attribute is not available
     */
    String getAttribute(final String attribute);

    /**
     * Gets an attribute from the node or returns the default value, if the attribute is not
     * available.
     * 
     * @param attribute The name of the attribute to get
     * @param defaultValue Default value to return, if the attribute is not available
     * @return the value of the attribute
     */
    String getAttribute(final String attribute, final String defaultValue);

    /**
     * Sets an attribute into a node.<br>
     * If the given value is <code>null</code> this method redirects the call to
     * {@link #removeAttribute(String)}.<br>
     * This is the same as calling
     * {@link #setAttribute(String, String, boolean) setAttribute(attribute, value, true)}.
     * 
     * @param attribute The name of the attribute to set
     * @param value The value of the attribute to set
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setAttribute(final String attribute, final String value);

    /**
     * Sets an attribute into a node.<br>
     * If the given value is <code>null</code> this method redirects the call to
     * {@link #removeAttribute(String)}.
     * 
     * @param attribute The name of the attribute to set
     * @param value The value of the attribute to set
     * @param checkModificationAllowed <code>false</code>, if there shall be no check whether the
     *        modification is allowed (it should be also done for internal modifications)
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository and <code>checkModificationAllowed</code> is <code>true</code>
     */
    void setAttribute(final String attribute, final String value,
                                 final boolean checkModificationAllowed);

    /**
     * Removes an attribute from the node.
     * 
     * @param attribute The name of the attribute to delete
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void removeAttribute(final String attribute);

    /**
     * Creates a deep copy of the CfgNode with the given parent, see
     * {@link #copy(CfgNode, boolean) copy}.
     * 
     * @param parent The parent of the copy
     * @return A copy of the node
     */
    CfgNode copy(final CfgNode parent);

    /**
     * Creates a deep copy of the CfgNode. The result will be the deep copy with the new parent and
     * child nodes.
     * 
     * @param parent The parent of the copy
     * @param removeReferences if <code>true</code> references will be removed.
     * @return A copy of the node
     */
    CfgNode copy(final CfgNode parent, boolean removeReferences);

    /**
     * Creates a copy of the node with a new key.
     * 
     * @param key New key for the copy
     * @return Copy with new key, see {@link #copy(CfgNode, boolean) copy}
     */
    CfgNode copyWithNewKey(final String key);

    /**
     * Dumps the tree onto the logger (only dumps, if debug is enabled).
     */
    void dump();

    /**
     * Returns the absolute path to this node from the (current) root node.
     * 
     * @return The path to this node
     */
    String getPath();

    /**
     * Sets the origin of the node.
     * 
     * @param origin The origin of this node
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setOrigin(final String origin);

    /**
     * Gets the origin of the node.
     * 
     * @return The origin of the node or <code>null</code>, if not supported
     */
    String getOrigin();

    /**
     * @param value Value of this node (means not an attribute value)
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setValue(final String value);

    /**
     * @return the value of this node
     */
    String getValue();

    /**
     * Sets the origin for an attribute. If there is already an origin set for this attribute, it
     * will be overriden.
     * 
     * @param attribute The attribute whose origin to set
     * @param node Node whose origin is copied
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setAttributeOrigin(final String attribute, final CfgNode node);

    /**
     * Gets the origin of an attribute.<br>
     * If the attribute origin is not defined, the {@link #getOrigin() node origin} is returned.
     * 
     * @param attribute Name of the attribute whose origin is returned
     * @return the origin or <code>null</code>, if the attribute or the node origin is not set
     */
    String getAttributeOrigin(final String attribute);

    /**
     * Returns the position of the attribute.
     * 
     * @param attribute Name of the attribute
     * @return the index of the attribute or -1, if not supported or the attribute is not found
     */
    int getAttributePosition(final String attribute);

    /**
     * Sets the position of an attribute. If the implementation does not implement this method, the
     * attribute will be set; no exception will be thrown.<br>
     * Insertion of the value at the index, all values from
     * <code>index</code> to the end of the previous list are shifted by one to the right.
     * 
     * @param attribute Name of the attribute
     * @param value The value to set
     * @param position the new position
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setAttribute(final String attribute, final String value, final int position);

    /**
     * Sets the position of an attribute. The order of the other attributes is kept.<br>
     * This method is a noop, if {@link #hasAttribute(String)} returns false.
     * 
     * @param attribute Name of the arrtibute
     * @param position Position to set to
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void setAttributePosition(final String attribute, final int position);

    /**
     * Replaces the child node oldChild with the given replacement nodes.
     * 
     * @param oldChild the child to remove first
     * @param replacement the children to replace old child
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void replace(CfgNode oldChild, CfgNode[] replacement);

    /**
     * Removes the child node oldChild (and should nullify the parent property of the node
     * <code>oldChild</code>.
     * 
     * @param oldChild the child to remove first
     * @throws NodeFromRepositoryMayNotBeModifiedException if the node is in references resolved
     * repository
     */
    void removeChild(CfgNode oldChild);

    /**
     * Validates the node against a given set of allowed attribute names.
     * Nodes name "rid" is always allowed.
     * 
     * @param allowedAttributes Set of valid attribute names
     *
     * @throws CfgRuntimeException if an invalid attribute is found within this node
     */
    void validateAttributes(final String... allowedAttributes);

    /**
     * Recurses into all attributes of this node and replaces all occurances of replace with with.
     * 
     * @param replace Original placeholder
     * @param with Replacement for the placeholder
     */
    void fillAttributeReplacements(final String replace, final String with);

    /**
     * @param child Node to search
     * @return <code>true</code>, if the node is one of the children of this node
     */
    boolean containsChild(final CfgNode child);

    /**
     * Creates a new empty node of the same implementation as this one.<br>
     * The node is not a copy of this node nor will the new node get added to this node;
     * attributes, origins, value etc will all not be set.
     * @return a new empty node of the same type as this one.
     */
    CfgNode newInstance();
}
