/*
 * Implements the shared behaviour of configuration tree nodes: a fixed key, a parent link, a
 * value, attributes with optional insertion order, origins and an optional meta node, while
 * subclasses supply the children and the newInstance factories. Path lookup, child counting,
 * filtering, visiting and indexing are all built on the subclass's getChildren. Setters,
 * removeAttribute and setMeta call ensureNodeMayBeModified before changing state; it throws only
 * when repository references are in use, quick load is off and the node sits below a resolved
 * RepositoryNode. Copying first creates an empty node through newInstance, then copyInternals
 * fills it and copies the children recursively.
 */
package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains base functionallity for {@link CfgNode}'s.
 * 
 */
abstract class AbstractCfgNode implements CfgNode {
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final long serialVersionUID = -4797842097842857302L;

    /**
     * Used for the repository-parent warning, the null-value redirect in setAttribute and the
     * debug banner in dump.
     */
    private final static Logger log = LoggerFactory.getLogger(AbstractCfgNode.class);

    /** Returned as attribute names when there are no attributes. */
    protected final static ArrayList<String> EMPTY_ATTRIBUTE_NAMES = new ArrayList<String>(0);

    /** The origin used for not storing the origins. */
    protected final static String NOT_STORED = null;

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** The parent node. */
    protected CfgNode parent;

    /** Meta information of this node. */
    protected MetaNode meta = null;

    /** The key for this node. */
    protected final String key;

    /** The attributes. */
    protected Map<String, String> attributes = null;

    /** Where does the node come from. */
    protected String origin = null;

    /** Value of node. */
    protected String value = null;

    /** Only used, if {@link CfgProperties#setStoreAttributeOrder(boolean)} is true. */
    protected ArrayList<String> attributeNames = null;

    /**
     * Maps the attributes to their origins.
     */
    protected transient Map<String, String> attributeOrigins = null;

    // ------------------------------------------------------------------------
    // Code
    // ------------------------------------------------------------------------

    /**
     * Creates a new node.
     * 
     * @param key The key
     * @param parent The parent node
     */
    public AbstractCfgNode(final String key, final CfgNode parent) {
        // A null parent makes this node a root for isRoot, getRoot and getPath.
        this.key = key;
        this.parent = parent;
    }

    /**
     * Creates a new node.
     * 
     * @param key The key
     */
    public AbstractCfgNode(final String key) {
        // The node stays a root until setParent is called.
        this(key, null);
    }

    // ------------------------------------------------------------------------
    // Node interface
    // ------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public String getKey() {
        return key;
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode getParent() {
        // Whether the repository-parent warning is logged depends on the global
        // CfgProperties.isUseRepositoryReferences flag.
        return getParent(CfgProperties.isUseRepositoryReferences());
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode getParent(final boolean check) {
        // The exception is only built to capture a stack trace for the warning; it is never
        // thrown, and the parent is returned either way.
        if (check && parent instanceof RepositoryNode) {
            final ParentIsRepositoryException e = new ParentIsRepositoryException(
                    this, "this might be a problem");
            log.warn(StringUtils.getStackTraceString(e));
        }
        return parent;
    }

    /** {@inheritDoc} */
    @Override
    public void setParent(final CfgNode parent) {
        // The check runs before the assignment, so a refused change leaves the old parent in
        // place.
        ensureNodeMayBeModified("trying to set parent to {0}", parent);
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRoot() {
        // Root means only "no parent"; whether that node is a RootNode is checked separately by
        // getRoot.
        return parent == null;
    }

    /** {@inheritDoc} */
    @Override
    public RootNode getRoot() {
        // Walks upward with getParent(false) so that no repository warning is logged at each step.
        CfgNode current = this;
        while (!current.isRoot()) {
            current = current.getParent(false);
        }
        // A detached subtree whose topmost node is not a RootNode yields null, which get and
        // canResolve then use as their start for absolute paths.
        return (current instanceof RootNode) ? (RootNode) current : null;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Builds the key, then " = value" if a value is set, then the attributes in braces if
        // there are any, and finally the result of _CfgTools.getClassName in square brackets.
        final StringBuilder buffer = new StringBuilder(key);
        if (value != null) {
            buffer.append(" = ").append(value);
        }
        if (hasAttributes()) {
            buffer.append(" {").append(attributesToString()).append('}');
        }
        return buffer
                .append(" [")
                .append(_CfgTools.getClassName(this))
                .append(']')
                .toString();
    }

    /**
     * @return the list of attributes. Syntax as in a opening tag of a xml file.
     */
    protected String attributesToString() {
        // Each attribute name is rendered as name="value", and the entries are passed to
        // StringUtils.getReadableList with ", " as the separator.
        return StringUtils.getReadableList(AbstractCfgNode.this.getAttributeNames(),
                ", ", new StringUtils.Formatter<String>() {
            private final StringBuffer buffer = new StringBuffer();
            /** {@inheritDoc} */
            @Override
            public String toString(final String element) {
                // The formatter reuses a single buffer for every element, so it must be cleared
                // before each one is written.
                buffer.setLength(0);
                buffer.append(element)
                .append("=\"")
                .append(getAttribute(element))
                .append('"');
                return buffer.toString();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasAttribute(final String attribute) {
        // Holds the same rule as hasAttribute elsewhere: a null map means the node has no
        // attributes at all.
        return attributes != null && attributes.containsKey(attribute);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasAttributes() {
        return (this.attributes != null) && !this.attributes.isEmpty();
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<String> getAttributeNames() {
        // When order is not tracked, the map's live key set is returned, so its iteration order is
        // whatever the HashMap gives.
        if (!CfgProperties.isStoreAttributeOrder()) {
            return attributes == null ? EMPTY_ATTRIBUTE_NAMES :
                (Collection<String>) attributes.keySet();
        }
        // When order is tracked, a filled map with no name list means the two structures are out
        // of step; the node refuses to guess an order and throws instead.
        if (attributeNames == null && attributes != null) {
            throw new CfgRuntimeException(
                    "probably using serialized configuration without development "
                  + "information in development mode");
        }
        return attributeNames == null ? EMPTY_ATTRIBUTE_NAMES : attributeNames;
    }

    /** {@inheritDoc} */
    @Override
    public String getAttribute(final String attribute) {
        // setAttribute never stores a null value, so containsKey together with get is enough to
        // tell a missing attribute from one that is present.
        if (attributes != null && attributes.containsKey(attribute)) {
            return attributes.get(attribute);
        }
        throw new CfgRuntimeException(this, "Missing XML attribute '" + attribute + "'");
    }

    /** {@inheritDoc} */
    @Override
    public String getAttribute(final String attribute, final String defaultValue) {
        // The default is used only when the attribute is absent, never for a stored value.
        if (attributes != null && attributes.containsKey(attribute)) {
            return attributes.get(attribute);
        }
        return defaultValue;
    }

    /** {@inheritDoc} */
    @Override
    public void setAttribute(final String attribute, final String value) {
        // Always runs the modification check.
        setAttribute(attribute, value, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setAttribute(final String attribute, final String value,
            final boolean checkModificationAllowed) {
        // A null value is sent to removeAttribute, and that method always runs the modification
        // check, even when checkModificationAllowed is false.
        if (value == null) {
            if (log.isDebugEnabled()) {
                log.debug(
                        "setAttribute called with null value on {} ::: {} " +
                        "==> redirecting to removeAttribute", this, attribute);
            }
            removeAttribute(attribute);
            return;
        }
        if (checkModificationAllowed) {
            ensureNodeMayBeModified("trying to set attribute {0} to {1}", attribute, value);
        }
        // The map is created lazily, so nodes without attributes hold no map.
        ensureAttributesExist();
        attributes.put(attribute, value);
        if (!CfgProperties.isStoreAttributeOrder()) {
            return;
        }
        ensureAttributeNamesExists();
        // Setting an existing attribute again keeps its position, while a new attribute is
        // appended at the end of the order list.
        if (!attributeNames.contains(attribute)) {
            attributeNames.add(attribute);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeAttribute(final String attribute) {
        // The check happens even when the attribute is absent, so removing a missing attribute can
        // still throw inside a resolved repository.
        ensureNodeMayBeModified("trying to remove attribute {0}", attribute);
        if (attributes != null) {
            attributes.remove(attribute);
        }
        // The order list is touched only when order tracking is on, which keeps it in step with
        // the map.
        if (!CfgProperties.isStoreAttributeOrder()) {
            return;
        }
        if (attributeNames != null) {
            attributeNames.remove(attribute);
        }
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode get(final String path) {
        // Absolute path? Then start from the root
        CfgNode current = path.startsWith("/") ? getRoot() : this;
        // TODO add quoting to support [=]/ characters or use xPath
        final StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
        // StringTokenizer drops empty tokens, so "a//b" resolves like "a/b", and "/" alone returns
        // the root. Example: from /x/y, the path "../z" moves to x and then to its child z.
        while (tokenizer.hasMoreTokens()) {
            final String pathToken = tokenizer.nextToken();
            if (pathToken.equals("..")) {
                // getParent() is used here, so each ".." step can log the repository-parent
                // warning.
                if (current.getParent() == null) {
                    throw new CfgRuntimeException(current + " is root");
                } else {
                    current = current.getParent();
                }
            } else if (pathToken.equals(".")) {
                continue;
            } else {
                // hasChild is checked first so that a missing key raises a CfgRuntimeException
                // naming the current node and the token.
                if (!current.hasChild(pathToken)) {
                    throw new CfgRuntimeException(
                            current + " contains no key: " + pathToken);
                }
                current = current.getChild(pathToken);
            }
        }
        // An empty or "." path returns this node itself.
        return current;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canResolve(final String path) {
        // Absolute path? Then start from the root
        CfgNode current = path.startsWith("/") ? getRoot() : this;
        // TODO add quoting to support [=]/ characters or use xPath
        final StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
        // Follows exactly the same steps as get but answers false where get would throw; an empty
        // path resolves to true.
        while (tokenizer.hasMoreTokens()) {
            final String pathToken = tokenizer.nextToken();
            if (pathToken.equals("..")) {
                if (current.getParent() == null) {
                    return false;
                } else {
                    current = current.getParent();
                }
            } else if (pathToken.equals(".")) {
                continue;
            } else {
                if (!current.hasChild(pathToken)) {
                    return false;
                }
                current = current.getChild(pathToken);
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void visitChildren(final NodeVisitor visitor) {
        // Visits the direct children only, in the iteration order of getChildren.
        final Collection<CfgNode> children = getChildren();
        for (final CfgNode node : children) {
            visitor.visit(node);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void visitChildren(final NodeFilter filter, final NodeVisitor visitor) {
        // Children rejected by the filter are skipped and are not passed to the visitor.
        final Collection<CfgNode> children = getChildren();
        for (final CfgNode node : children) {
            if (filter.accepts(node)) {
                visitor.visit(node);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getChildCount() {
        // Delegates to the size of the subclass's children collection.
        return getChildren().size();
    }

    /** {@inheritDoc} */
    @Override
    public int getChildCount(final NodeFilter filter) {
        // Counts in one pass over the children without building a list.
        int childCount = 0;
        final Collection<CfgNode> children = getChildren();
        for (final CfgNode node : children) {
            if (filter.accepts(node)) {
                childCount++;
            }
        }
        return childCount;
    }

    // ------------------------------------------------------------------------
    // Copy mechanism
    // ------------------------------------------------------------------------

    /**
     * Copies the attributes including the order.
     * 
     * @param dest The destination node
     */
    protected void copyAttributes(final CfgNode dest) {
        // Passing false skips the modification check on the destination, and iterating
        // getAttributeNames carries the attribute order over when order is tracked.
        final Collection<String> names = getAttributeNames();
        for (final String name : names) {
            dest.setAttribute(name, getAttribute(name), false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode copyWithNewKey(final String key) {
        // The copy keeps any references.
        return copyWithNewKey(key, false);
    }

    /**
     * Copies the node and changes the key.
     * 
     * @param key The new key of the copy
     * @param removeReferences Shall references be removed or not
     * @return The copied node with new child references
     */
    public CfgNode copyWithNewKey(final String key, final boolean removeReferences) {
        // The subclass decides the new node's parent; this method only fills in the copied
        // contents.
        final CfgNode node = newInstance(key, removeReferences);
        copyInternals(node, removeReferences);
        return node;
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode copy(final CfgNode parent) {
        // The copy keeps any references.
        return copy(parent, false);
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode copy(final CfgNode parent, final boolean removeReferences) {
        // The new parent is handed to the factory before the contents are copied, so the copy is
        // already linked to it while copyInternals runs.
        final CfgNode node = newInstance(parent, removeReferences);
        copyInternals(node, removeReferences);
        return node;
    }

    /**
     * Copies the basic (value, attributes etc) to the target.
     * 
     * @param target The target to fill
     * @param removeReferences Shall references be removed or not
     */
    protected void copyInternals(final CfgNode target, final boolean removeReferences) {
        // Copies attributes, origin, value, meta and children, in that order. setOrigin on the
        // target does nothing when origins are not stored, and attribute origins are not carried
        // over.
        copyAttributes(target);
        if (origin != null) {
            target.setOrigin(origin);
        }
        if (value != null) {
            target.setValue(value);
        }
        if (meta != null) {
            // The meta node is copied with the target as its parent, and setMeta then reparents it
            // to the target as well.
            target.setMeta((MetaNode) getMeta().copy(target, removeReferences));
        }
        // TODO: copy attribute origins
        this.visitChildren(new NodeVisitor() {
            /** {@inheritDoc} */
            @Override
            public void visit(final CfgNode child) {
                // Each child is copied with the target as its parent and then added, which makes
                // the whole copy deep and recursive.
                target.addChild(child.copy(target, removeReferences));
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode newInstance() {
        // The cast picks the parent overload over the String key overload.
        return newInstance((CfgNode) null, false);
    }

    /**
     * Creates a new instance of this class with the given parent.<br/>
     * See the similar Object.clone method.
     * 
     * @param parent The parent, if null the instance is not allowed to resolve .. in its path
     * (see  {@link #get(String)})
     * @param removeReferences Shall references be removed or not
     * @return New instance of this
     */
    protected abstract CfgNode newInstance(final CfgNode parent, final boolean removeReferences);

    /**
     * Creates a new instance of this class with the given key.<br/>
     * See the similar Object.clone method.
     * 
     * @param key The key for the copy
     * @param removeReferences Shall references be removed or not
     * @return New instance of this
     */
    protected abstract CfgNode newInstance(final String key, final boolean removeReferences);

    /** {@inheritDoc} */
    @Override
    public int indexOfChild(final CfgNode child) {
        // Compares by identity (==), not equals, and the index follows the iteration order of
        // getChildren.
        int i = 0;
        for (final CfgNode cfgNode : getChildren()) {
            if (child == cfgNode) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode getChildAt(final int index) {
        // Linear scan; a negative index or one not less than the child count yields null.
        int i = 0;
        for (final CfgNode cfgNode : getChildren()) {
            if (i == index) {
                return cfgNode;
            }
            i++;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode[] getChildren(final NodeFilter filter) {
        // Returns a new array each time, so changing it does not alter the node.
        final List<CfgNode> matchingChilds = getChildrenByFilter(filter);
        return matchingChilds.toArray(new CfgNode[0]);
    }

    /**
     * Collects the accepted children into a fresh list in the order of getChildren.
     */
    private List<CfgNode> getChildrenByFilter(final NodeFilter filter) {
        final Collection<CfgNode> children = getChildren();
        final List<CfgNode> matchingChilds = new ArrayList<CfgNode>();
        for (final CfgNode node : children) {
            if (filter.accepts(node)) {
                matchingChilds.add(node);
            }
        }
        return matchingChilds;
    }

    /** {@inheritDoc} */
    @Override
    public CfgNode[] getChildren(final String key) {
        // KeyFilter selects the direct children with this key.
        return getChildren(new KeyFilter(key));
    }

    /** {@inheritDoc} */
    @Override
    public List<CfgNode> getChildrenByKey(final String key) {
        // Same selection as getChildren(String), but as a list; it is empty when nothing matches.
        return getChildrenByFilter(new KeyFilter(key));
    }

    /** {@inheritDoc} */
    @Override
    public void getAllChildren(final String key, final List<CfgNode> list) {
         // Post-order traversal: descendants are added before this node, and this node itself is
         // included if its key matches. Example: for a tree a → b → a searched for "a", the inner
         // a is added first and the outer a second.
         for (final CfgNode child : this.getChildren()) {
            child.getAllChildren(key, list);
        }
        if (this.getKey().equals(key)) {
            list.add(this);
        }
    }

    // ------------------------------------------------------------------------
    // Debugging helpers
    // ------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void dump() {
        // The separator line is logged only at debug level; the dump itself is left to
        // CfgTools.dump.
        if (log.isDebugEnabled()) {
            log.debug("===============================");
        }
        CfgTools.dump("", this);
    }

    /** {@inheritDoc} */
    @Override
    public String getPath() {
        // Prepends "/key" for each node up to, but not including, the root. Example: root → app →
        // db gives "/app/db", while the root itself gives "".
        final StringBuilder p = new StringBuilder();
        CfgNode current = this;
        while (!current.isRoot()) {
            p.insert(0, current.getKey()).insert(0, '/');
            current = current.getParent(false); // for speedup, checking unnecessary here
        }
        return p.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void setOrigin(final String origin) {
        // When origins are not stored, the call returns without storing and without running the
        // modification check.
        if (!CfgProperties.isStoreOrigins()) {
            return;
        }
        ensureNodeMayBeModified("trying to set origin to {0}", origin);
        this.origin = origin;
    }

    /** {@inheritDoc} */
    @Override
    public String getOrigin() {
        // Stays null when origins are not stored.
        return origin;
    }

    /** {@inheritDoc} */
    @Override
    public void setAttributeOrigin(final String attribute, final CfgNode node) {
        // Does nothing when origins are not stored, so getAttributeOrigin then returns NOT_STORED.
        if (!CfgProperties.isStoreOrigins()) {
            return;
        }
        String origin = Getter.getOrigin(node);
        ensureNodeMayBeModified("trying to set origin of attribute {0} to {1}",
                attribute, origin);
        // The map is created lazily and is transient, so after deserialization it is null and
        // lookups fall back to the node's own origin.
        if (attributeOrigins == null) {
            attributeOrigins = new ConcurrentHashMap<String, String>(3);
        }
        attributeOrigins.put(attribute, origin);
    }

    /** {@inheritDoc} */
    @Override
    public String getAttributeOrigin(final String attribute) {
        // NOT_STORED is null, so callers cannot tell "disabled" apart from "unset".
        if (!CfgProperties.isStoreOrigins()) {
            return NOT_STORED;
        }
        if (attributeOrigins != null && attributeOrigins.containsKey(attribute)) {
            return attributeOrigins.get(attribute);
        }
        // With no specific entry for the attribute, the origin comes from this node via
        // Getter.getOrigin.
        return Getter.getOrigin(this);
    }

    /** {@inheritDoc} */
    @Override
    public int getAttributePosition(final String attribute) {
        // Returns -1 while no order list exists, which is the case when order tracking is off.
        return attributeNames == null ? -1 : attributeNames.indexOf(attribute);
    }

    /** {@inheritDoc} */
    @Override
    public void setAttribute(final String attribute, final String value, final int position) {
        // The value is set first, so the position step finds the attribute present; the position
        // is applied only when order is tracked.
        setAttribute(attribute, value);
        setAttributePosition(attribute, position);
    }

    /** {@inheritDoc} */
    @Override
    public void setAttributePosition(final String attribute,final int position) {
        // This is a no-op when order is off or the attribute is missing, and in those cases no
        // modification check runs.
        if (!CfgProperties.isStoreAttributeOrder() || !hasAttribute(attribute)) {
            return;
        }
        ensureNodeMayBeModified("trying to set attribute {0} to position {1}",
                attribute, position);
        ensureAttributeNamesExists();
        // The position applies to the list after removal. Example: moving a to 2 in [a, b, c]
        // gives [b, c] and then [b, c, a]; a position larger than the shortened list makes add
        // throw IndexOutOfBoundsException.
        attributeNames.remove(attribute);
        attributeNames.add(position, attribute);
    }

    /** {@inheritDoc} */
    @Override
    public void validateAttributes(final String... allowedAttributes) {
        // Checks the map keys rather than the order list; the name "rid" passes even when it is
        // not listed.
        final List<String> allowed = Arrays.asList(allowedAttributes);
        if (this.attributes == null) {
            return;
        }
        // This local set hides the attributeNames field of the same name.
        final Set<String> attributeNames = this.attributes.keySet();
        for (final String name : attributeNames) {
            if (!allowed.contains(name) && !"rid".equals(name)) {
                throw new CfgRuntimeException(
                        this, "Attribute '" + name + "' is not allowed in this node.");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fillAttributeReplacements(final String replacement, final String value) {

        // Replace in all attributes
        final Collection<String> names = getAttributeNames();
        // Only values that actually change are written back, so unchanged attributes never trigger
        // the modification check. Writing to an existing key does not add a name, so iterating the
        // live names collection stays valid.
        for (final String name : names) {
            final String originalValue = getAttribute(name);
            final String replacementValue = StringUtils.fillIn(originalValue, replacement, value);

            if (!originalValue.equals(replacementValue)) {
                setAttribute(name, replacementValue);
            }
        }

        // Now handle all children
        final Collection<CfgNode> children = getChildren();
        // Recurses into every child, so the replacement applies to the whole subtree.
        for (final CfgNode child : children) {
            child.fillAttributeReplacements(replacement, value);
        }
    }

    // ------------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------------

    /**
     * Creates {@link #attributeNames} if not already done.
     */
    private void ensureAttributeNamesExists() {
        // Created on first use only; it stays null while order is not tracked.
        if (attributeNames == null) {
            attributeNames = new ArrayList<String>(3);
        }
    }

    /**
     * Creates {@link #attributes} if not already done.
     */
    private void ensureAttributesExist() {
        // Lazy creation means nodes without attributes keep a null map, which the readers treat as
        // empty.
        if (attributes == null) {
            attributes = new HashMap<String, String>(3);
        }
    }

    // ------------------------------------------------------------------------
    // Code
    // ------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public MetaNode getMeta() {
        // May be null.
        return this.meta;
    }

    /** {@inheritDoc} */
    @Override
    public void setMeta(final MetaNode meta) {
        // The old meta node is detached by clearing its parent, and the new one is linked to this
        // node, so a meta node points back to at most this owner.
        ensureNodeMayBeModified("trying to set meta node");
        if (this.meta != null) {
            this.meta.setParent(null);
        }
        this.meta = meta;
        if (this.meta != null) {
            this.meta.setParent(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getValue() {
        // A plain field read; no check runs.
        return this.value;
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(final String value) {
        // The check runs before the assignment, so a refused change leaves the old value.
        ensureNodeMayBeModified("trying to set value to {0}", value);
        this.value = value;
    }

    /**
     * Turns null parameters into "<null>" so that message building never fails on them.
     */
    private static String toString(final Object value) {
        return value == null ? "<null>" : value.toString();
    }

    /**
     * Throws if this node is part of a repository whose references are resolved.
     * 
     * @param message The message to translate, followed by its parameters
     */
    protected void ensureNodeMayBeModified(final Object... message) {
        // Enforcement is active only when quick load is off and repository references are in use;
        // otherwise every modification is allowed.
        if (!(CfgProperties.isDataModelQuickLoad() ?
                false : CfgProperties.isUseRepositoryReferences())) {
            return;
        }
        // Outside a resolved repository the change is allowed.
        if (!isReferencesResolvedAndIsInRepository()) {
            return;
        }
        if (message == null || message.length == 0) {
            throw new NodeFromRepositoryMayNotBeModifiedException(
                    this, "node in repository may not be modified");
        }
        // A single element is used as the message as it is, without translation.
        if (message.length == 1) {
            throw new NodeFromRepositoryMayNotBeModifiedException(
                    this, toString(message[0]));
        }
        // The first element is the pattern and the rest are its parameters. Example: ("trying to
        // set value to {0}", "x") gives params ["x"], and the pattern is passed to the translator
        // with it.
        final String[] params = new String[message.length - 1];
        for (int i = 1 ; i < message.length; i++) {
            params[i - 1] = toString(message[i]);
        }
        final String fullMessage =
            Translations.getTranslator().translate(toString(message[0]), params);
        throw new NodeFromRepositoryMayNotBeModifiedException(this, fullMessage);
    }

    /**
     * Null means "not yet computed". Once set, the cached answer is not cleared anywhere in this
     * class, including by setParent.
     */
    Boolean isReferencesResolvedAndIsInRepository = null;

    /**
     * Determines whether the references of the tree this node is part of are resolved and
     * the node is part of a {@link RepositoryNode repository}.
     * @return true only if this nodes tree contains a repository node and when this
     * {@link RepositoryNode#isReferencesResolved() repository is resolved}.
     */
    protected boolean isReferencesResolvedAndIsInRepository() {
        // A cached answer is reused without walking the parents again.
        if (isReferencesResolvedAndIsInRepository != null) {
            return isReferencesResolvedAndIsInRepository;
        }
        // The search starts at the parent, so only ancestors are examined; it stops at the nearest
        // RepositoryNode and uses that repository's resolution state.
        CfgNode current = getParent(false);
        while (current != null) {
            if (current instanceof RepositoryNode) {
                isReferencesResolvedAndIsInRepository =
                    ((RepositoryNode) current).isReferencesResolved();
                return isReferencesResolvedAndIsInRepository;
            }
            current = current.getParent(false);
        }
        // No repository was found among the ancestors.
        isReferencesResolvedAndIsInRepository = false;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsChild(final CfgNode child) {
        // Uses the collection's contains, which relies on equals, unlike indexOfChild, which
        // compares by identity.
        return getChildren().contains(child);
    }
}
