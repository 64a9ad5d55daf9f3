package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration.Merger;
import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods to read, build, compare and convert {@link CfgNode} trees.
 */
public class CfgTools {
    private static final Logger log = LoggerFactory.getLogger(CfgTools.class);

    /** Shown for menu entries without an icon, so their texts stay aligned. */
    private static final String EMPTY_ICON = "icons/16x16/empty.png";

    private CfgTools() {
    }

    // ------------------------------------------------------------------------
    // Building trees
    // ------------------------------------------------------------------------

    /**
     * Adds the node to the parent.
     *
     * @throws CfgException if the parent can't take the node, e.g. a map node that already has a
     * child with this key
     */
    public static void add(final CfgNode node, final CfgNode parent) throws CfgException {
        // Map nodes reject a second child with the same key; checking first reports this as a
        // CfgException naming the parent.
        if (!parent.canAddChild(node)) {
            throw new CfgException(parent, "Unable to add " + node + ": key already contained");
        }
        parent.addChild(node);
    }

    /**
     * Adds the node to the parent at the given position.
     */
    public static void add(final CfgNode node, final CfgNode parent, final int position) throws CfgException {
        if (!parent.canAddChild(node)) {
            throw new CfgException(parent, "Unable to add " + node + ": key already contained");
        }
        parent.addChild(node, position);
    }

    /**
     * Adds a <code>&lt;parameter name="..." value="..."/&gt;</code> child.
     */
    public static void addParameterNode(final CfgNode node, final String name, final String value) {
        final CfgNode parameter = new ListNode("parameter", node);
        parameter.setAttribute("name", name);
        parameter.setAttribute("value", value);
        node.addChild(parameter);
    }

    /**
     * @return the first <code>parameter</code> child with the given name or <code>null</code>
     */
    public static CfgNode getParameterNode(final CfgNode node, final String name) {
        for (final CfgNode parameter : node.getChildren("parameter")) {
            if (name.equals(parameter.getAttribute("name", null))) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Maps the names of the <code>parameter</code> children to their <code>value</code>
     * attribute; a parameter without value maps to its node (as
     * {@link com.valrotra.client.kernel.CommandParameter#addParameter(CfgNode)} does).
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getParameterMap(final CfgNode node) {
        // A LinkedHashMap keeps the parameters in document order.
        final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (final CfgNode parameter : node.getChildren("parameter")) {
            final Object value = parameter.hasAttribute("value") ? parameter.getAttribute("value") : parameter;
            // A later parameter with the same name replaces the earlier one here, while
            // getParameterNode returns the first one.
            parameters.put(parameter.getAttribute("name"), value);
        }
        // Values are Strings or CfgNodes, so T must cover both, e.g. Object; with T as String,
        // reading a value-less parameter fails with ClassCastException at the caller.
        return (Map<String, T>) parameters;
    }

    /**
     * Copies the attributes and (copies of) the children of source to target.
     */
    public static void copy(final CfgNode source, final CfgNode target) {
        copyAttributes(source, target);
        for (final CfgNode child : source.getChildren()) {
            // Each child is copied with target as its parent, so source keeps its children; they
            // are appended after any children target already has.
            target.addChild(child.copy(target));
        }
    }

    public static void copyAttributes(final CfgNode source, final CfgNode target) {
        // The loop runs over a copy of the names, so it stays valid even when source and target
        // are the same node.
        for (final String name : new ArrayList<String>(source.getAttributeNames())) {
            target.setAttribute(name, source.getAttribute(name));
        }
    }

    /**
     * Copies the attribute, if source is given and has it.
     */
    public static void copyAttributeIfAvailable(final String attribute, final CfgNode source, final CfgNode target) {
        copyAttributeIfAvailable(attribute, source, target, false);
    }

    /**
     * Copies the attribute, if source is given and has it.
     *
     * @param removeIfMissing <code>true</code> to remove the attribute from target, if source has
     * none, so target follows source
     */
    public static void copyAttributeIfAvailable(final String attribute, final CfgNode source, final CfgNode target,
            final boolean removeIfMissing) {
        if (source != null && source.hasAttribute(attribute)) {
            target.setAttribute(attribute, source.getAttribute(attribute));
        } else if (removeIfMissing && target.hasAttribute(attribute)) {
            target.removeAttribute(attribute);
        }
    }

    /**
     * Moves all children of source to target.
     */
    public static void moveChildren(final CfgNode source, final CfgNode target) {
        // A copy of the list is iterated because removeChild changes source's children during the
        // loop; the children keep their order in target.
        for (final CfgNode child : new ArrayList<CfgNode>(source.getChildren())) {
            source.removeChild(child);
            target.addChild(child);
        }
    }

    // ------------------------------------------------------------------------
    // Looking up nodes
    // ------------------------------------------------------------------------

    /**
     * @return the first child with the key or <code>null</code>
     */
    public static CfgNode getChild(final CfgNode node, final String key) {
        // A missing key gives null here instead of being passed to getChild.
        return node.hasChild(key) ? node.getChild(key) : null;
    }

    /**
     * @return the last child with the key or <code>null</code>
     */
    public static CfgNode getLastChild(final CfgNode node, final String key) {
        final CfgNode[] children = node.getChildren(key);
        return children.length == 0 ? null : children[children.length - 1];
    }

    /**
     * Merges all children with the key into one node: the attributes of later children override
     * those of earlier ones, the children are appended in order.
     *
     * @return the merged node, the child itself if there is only one, <code>null</code> if there
     * is none
     */
    public static CfgNode getMergedNode(final CfgNode node, final String key) throws CfgException {
        if (node == null) {
            return null;
        }
        final CfgNode[] children = node.getChildren(key);
        if (children.length == 0) {
            return null;
        }
        if (children.length == 1) {
            return children[0];
        }
        // Later children are merged into a copy of the first, so the tree stays unchanged. With
        // a="1", a="2" and a child without "a", the merged node has a="2". A single child is
        // returned itself, not as a copy.
        final CfgNode merged = children[0].copy(null, true);
        for (int i = 1; i < children.length; i++) {
            copy(children[i], merged);
        }
        return merged;
    }

    /**
     * @return the node for the (absolute) path or <code>null</code>, if there is none
     */
    public static CfgNode getNodeForPath(final RootNode root, final String path) {
        // canResolve is checked first, so an unknown path gives null.
        return root.canResolve(path) ? root.get(path) : null;
    }

    /**
     * @return the directory the tree was read from or <code>null</code>, if it wasn't read from a
     * directory
     */
    public static File getOriginDirectory(final RootNode root) {
        // A directory entry's value is IConfiguration.DIRECTORY, then ":::", then the path; the
        // first such entry wins.
        final String prefix = IConfiguration.DIRECTORY + ":::";
        for (final CfgNode origin : _CfgTools.getOriginEntries(root)) {
            if (origin.getValue() != null && origin.getValue().startsWith(prefix)) {
                return new File(origin.getValue().substring(prefix.length()));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Typed values
    // ------------------------------------------------------------------------

    /**
     * Reads a point given as "x, y".
     *
     * @param defaultValue used, if the attribute is missing; may be <code>null</code>
     * @param optional if <code>true</code>, a missing attribute without default gives
     * <code>null</code>, otherwise it is an error
     * @throws CfgException if the value can't be read
     */
    public static Point getPoint(final CfgNode node, final String attribute, final String defaultValue,
            final boolean optional) throws CfgException {
        // The default applies only when the attribute is missing; a missing attribute with a null
        // default gives null.
        final String value = node.getAttribute(attribute, defaultValue);
        if (value == null) {
            if (optional) {
                return null;
            }
            throw new CfgException(node, Translations.get("configuration.getter.missing_attribute.exception", attribute));
        }
        try {
            // Spaces are removed first, so "10, 20" is passed on as "10,20"; tabs and other
            // whitespace stay.
            return StringUtils.getPoint(value.replace(" ", ""));
        } catch (IllegalArgumentException e) {
            throw new CfgException(node, "Invalid point '" + value + "' in attribute " + attribute, e);
        }
    }

    /**
     * See {@link #getPoint(CfgNode, String, String, boolean)}; the attribute is required unless a
     * default is given.
     */
    public static Point getPoint(final CfgNode node, final String attribute, final String defaultValue)
            throws CfgException {
        return getPoint(node, attribute, defaultValue, false);
    }

    /**
     * @return the translated "display" attribute, or the translated name of the "display" child,
     * or the default
     */
    public static String getTranslatedDisplay(final CfgNode node, final String defaultValue) {
        String display = node.getAttribute("display", null);
        if (display == null && node.hasChild("display")) {
            display = node.getChild("display").getAttribute("name", null);
        }
        // An empty "display" attribute gives the default without looking at the "display" child,
        // because it is not null.
        if (display == null || display.isEmpty()) {
            return defaultValue;
        }
        // The display value is a translation key, not the shown text.
        return Translations.get(display);
    }

    public static ImageIcon getIcon(final CfgNode node, final boolean useEmptyIconAsDefault, final Font font) {
        return getIcon(node, useEmptyIconAsDefault, font, false);
    }

    /**
     * Loads the icon of the "icon" attribute, or of the "icon" attribute of the "display" child,
     * in the size that fits the font.
     *
     * @param useEmptyIconAsDefault if <code>true</code>, a node without icon gets an empty icon
     * @return the icon or <code>null</code>
     */
    public static ImageIcon getIcon(final CfgNode node, final boolean useEmptyIconAsDefault, final Font font,
            final boolean darkTheme) {
        String iconPath = node.getAttribute("icon", null);
        if (iconPath == null && node.hasChild("display")) {
            iconPath = node.getChild("display").getAttribute("icon", null);
        }
        if (iconPath == null) {
            iconPath = useEmptyIconAsDefault ? EMPTY_ICON : null;
        }
        // The font is passed so that an icon size fitting the text height can be chosen.
        return iconPath == null ? null : ResourceLoader.getInstance().loadImageIcon(iconPath, font, darkTheme);
    }

    // ------------------------------------------------------------------------
    // Node kinds
    // ------------------------------------------------------------------------

    public static boolean isFileNode(final CfgNode node) {
        return hasMetaChild(node, "_file_");
    }

    public static boolean isDirectoryNode(final CfgNode node) {
        return hasMetaChild(node, "_directory_");
    }

    public static boolean isListNode(final CfgNode node) {
        // Reference nodes count as list or map nodes, like the nodes they stand for.
        return node instanceof ListNode || node instanceof ListReferenceNode;
    }

    public static boolean isMapNode(final CfgNode node) {
        return node instanceof MapNode || node instanceof MapReferenceNode;
    }

    public static boolean isLastChildNode(final CfgNode node) {
        final CfgNode parent = node.getParent(false);
        // A node without a parent is never the last child; the comparison is by identity.
        return parent != null && parent.getChildAt(parent.getChildCount() - 1) == node;
    }

    public static boolean hasChildFromGroup(final CfgNode node, final String[] group) {
        return _CfgTools.getChildFromGroup(node, group) != null;
    }

    public static boolean hasMetaChild(final CfgNode node, final String key) {
        // A null node or a node without a meta node gives false, and no meta node is created.
        return node != null && node.getMeta() != null && node.getMeta().hasChild(key);
    }

    /**
     * @return the child of the meta node, both created if missing
     */
    public static CfgNode getOrCreateMetaChild(final CfgNode node, final String key) {
        return _CfgTools.getOrCreateChild(_CfgTools.getOrCreateMeta(node), key);
    }

    // ------------------------------------------------------------------------
    // Merge information
    // ------------------------------------------------------------------------

    public static boolean hasMergeInfo(final CfgNode node) {
        return _CfgTools.getMergeEntries(node).length > 0;
    }

    public static boolean hasMergeEntries(final CfgNode node, final boolean includeAncestors) {
        return getMergeEntries(node, includeAncestors).length > 0;
    }

    /**
     * @param includeAncestors <code>true</code> to add the entries of the ancestors (outermost
     * first) before those of the node
     * @return the merge entries in the order of the merges
     */
    public static CfgNode[] getMergeEntries(final CfgNode node, final boolean includeAncestors) {
        // The recursion handles the parent first, so for root, a and b with b inside a, the
        // entries come in the order root, a, b.
        if (!includeAncestors || node.getParent(false) == null) {
            return _CfgTools.getMergeEntries(node);
        }
        final List<CfgNode> entries = new ArrayList<CfgNode>(Arrays.asList(getMergeEntries(node.getParent(false), true)));
        entries.addAll(Arrays.asList(_CfgTools.getMergeEntries(node)));
        return entries.toArray(new CfgNode[0]);
    }

    /**
     * A "replaced" entry holds the node that a later layer replaced.
     */
    public static boolean isReplacedMergeEntry(final CfgNode entry) {
        return entry.getKey().equals("replaced");
    }

    // ------------------------------------------------------------------------
    // Repository references
    // ------------------------------------------------------------------------

    /**
     * A node with a "rid" attribute outside the repository refers to the repository entry with
     * this id.
     */
    public static boolean isUnresolvedReference(final CfgNode node) {
        // A node with "rid" directly inside the repository is a repository entry, not a reference.
        return node.hasAttribute("rid") && !(node.getParent(false) instanceof RepositoryNode);
    }

    public static boolean isValidReference(final RepositoryNode repository, final CfgNode node) {
        return repository.hasChild(_CfgTools.getRepositoryRefId(node));
    }

    /**
     * A reference to a "group" entry is replaced by the children of the group.
     */
    public static boolean isGroupReference(final RepositoryNode repository, final CfgNode node) {
        // Meant for references that isValidReference accepts; the referenced node is used without
        // a null check.
        return _CfgTools.getReferencedNode(repository, node).getKey().equals("group");
    }

    /**
     * A repository entry with the key "template" also gives its key to the nodes referring to it.
     */
    public static boolean isTemplateKey(final String key) {
        return "template".equals(key);
    }

    /**
     * @return <code>true</code>, if the node was resolved from a reference that is kept
     */
    public static boolean isReference(final CfgNode node) {
        final CfgNode runtime = _CfgTools.getRuntimeNode(node);
        return runtime != null && runtime.hasChild("_reference_");
    }

    /**
     * @return <code>true</code>, if the resolving of references left information to restore the
     * node
     */
    public static boolean hasRestoreInfo(final CfgNode node) {
        final CfgNode runtime = _CfgTools.getRuntimeNode(node);
        // Unlike isReference, a group reference also counts, because it can be restored too.
        return runtime != null && (runtime.hasChild("_reference_") || runtime.hasChild("_group_reference_"));
    }

    // ------------------------------------------------------------------------
    // Conversion
    // ------------------------------------------------------------------------

    /**
     * Reads XML into a new tree.
     *
     * @return the node of the document element; its parent is the root of the new tree
     * @throws CfgException if the XML can't be read
     */
    public static CfgNode fromString(final String xml) throws CfgException {
        // The document element is always the only child of the new root.
        return rootFromString(xml).getChildAt(0);
    }

    /**
     * Reads XML into a new tree; the document element becomes the only child of the root.
     */
    public static RootNode rootFromString(final String xml) throws CfgException {
        return JDomReader.readString(xml);
    }

    /**
     * Reads XML and merges it into the given tree.
     */
    public static void toRootFromString(final RootNode root, final String xml) throws CfgException {
        // The XML is read into its own tree before merging, so a parse error leaves root
        // unchanged.
        new Merger(false).merge(rootFromString(xml), root);
    }

    /**
     * @return the node and its subtree as XML (without XML declaration)
     */
    public static String toString(final CfgNode node) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The bytes are written as UTF-8 and decoded as UTF-8 below; both charsets must stay
            // the same.
            JDomWriter.write(new Document(JDomConverter.get(node, true)), out, true, "UTF-8");
        } catch (IOException e) {
            // The failure is rethrown unchecked, so callers of toString need no throws clause.
            throw new CfgRuntimeException(node, e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * @return a hash of the XML of the node, to tell whether a configuration has changed
     */
    public static String createHash(final CfgNode node) {
        try {
            // The hash covers the formatted XML, so any change to attributes, children or their
            // order gives a different hash.
            return StringUtils.createSHAHash(toString(node));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CfgRuntimeException(node, e);
        }
    }

    /**
     * Dumps the tree onto the logger (only dumps, if debug is enabled).
     */
    public static void dump(final String prefix, final CfgNode node) {
        // The check comes first so that the tree is not turned into text when debug logging is
        // off.
        if (log.isDebugEnabled()) {
            log.debug(prefix + _CfgTools.toString(node, new StringUtils.Indent()));
        }
    }
}
