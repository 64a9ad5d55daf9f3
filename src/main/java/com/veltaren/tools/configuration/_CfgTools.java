package com.veltaren.tools.configuration;

import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.MapNode;
import com.valrotra.tools.configuration.MetaNode;
import com.valrotra.tools.configuration.RepositoryNode;
import com.valrotra.tools.configuration.RootNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Internal helpers of the configuration readers, mergers and writers.<br>
 * <br>
 * Everything that is not part of the configuration itself lives in the {@link MetaNode meta node}
 * "_meta_" of a node:
 * <ul>
 *   <li>the structure ("_file_", "_directory_"), type ("_list_", "_map_") and merger
 *       ("_append_", "_follow_", "_remove_", "_replace_") entries read from the XML;</li>
 *   <li>"_comments_" and "_trailing_comments_" (one "comment" child per comment), the blank line
 *       markers "_onl_" and "_cnl_" and the repository references "_repositories_";</li>
 *   <li>the dynamic entries written while loading: "_origins_" (one "origin" per recorded
 *       origin, on the root), "_merge_info_" (one entry per merge step) and "_runtime_" (what the
 *       reference resolver replaced).</li>
 * </ul>
 * Dynamic entries are never written back to XML.
 */
public class _CfgTools {

    /** Meta entries that select the merger of a node; at most one per node. */
    public static final String[] MERGER_GROUP = {"_append_", "_follow_", "_remove_", "_replace_"};

    /** Meta entries that tell whether a node stands for a file or a directory. */
    public static final String[] STRUCTURE_GROUP = {"_file_", "_directory_"};

    /** Meta entries that select the node implementation. */
    public static final String[] TYPE_GROUP = {"_list_", "_map_"};

    /**
     * Keys of the dynamic meta entries; all three are also in DYNAMIC_KEYS, so they are never
     * written back.
     */
    private static final String ORIGINS = "_origins_";
    private static final String MERGE_INFO = "_merge_info_";
    private static final String RUNTIME = "_runtime_";

    /** Meta entries created while loading; they are skipped when a tree is written. */
    private static final List<String> DYNAMIC_KEYS =
            Arrays.asList(ORIGINS, MERGE_INFO, RUNTIME, "_onl_", "_cnl_");

    /** Meta entries that are written in their own way (comments) or not at all (repositories). */
    private static final List<String> SKIPPED_META_KEYS =
            Arrays.asList("_comments_", "_trailing_comments_", "_repositories_");

    /**
     * Static helpers only; no instances.
     */
    private _CfgTools() {
    }

    // ------------------------------------------------------------------------
    // Jars
    // ------------------------------------------------------------------------

    /**
     * Fills the jar with the XML files below the given directory; their paths relative to the
     * directory become the paths in the jar.
     *
     * @param jar the jar to fill
     * @param directory the directory to read
     * @param path the path the directory was given as, used in messages
     * @throws CfgException if the directory can't be read
     */
    public static void fillJar(CfgJar jar, File directory, String path) throws CfgException {
        // isDirectory is also false for a missing path, so both cases get this message.
        if (!directory.isDirectory()) {
            throw new CfgException("Not a readable directory: " + path);
        }
        fillFromDirectory(jar.getRoot(), directory, path);
    }

    private static void fillFromDirectory(CfgFile parent, File directory, String path)
            throws CfgException {
        // listFiles can still give null here, on an I/O error or missing permission.
        File[] files = directory.listFiles();
        if (files == null) {
            throw new CfgException("Unable to list directory: " + path);
        }
        // Sorted, so the files are read in the same order on every system.
        Arrays.sort(files);
        for (File file : files) {
            // Hidden entries such as ".git" are skipped, files and directories alike.
            if (file.getName().startsWith(".")) {
                continue;
            }
            // Directories are added even if they hold no XML file.
            if (file.isDirectory()) {
                CfgFile subdirectory = new CfgFile(file.getName());
                parent.add(subdirectory);
                // The path only grows for messages, e.g. "cfg" becomes "cfg/sub".
                fillFromDirectory(subdirectory, file, path + "/" + file.getName());
            } else if (file.getName().endsWith(".xml")) {
                try {
                    // The whole file is read into memory.
                    parent.add(new CfgFile(file.getName(), Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    throw new CfgException("Unable to read " + path + "/" + file.getName(), e);
                }
            }
        }
    }

    /**
     * Fills the jar with the XML entries of the jar (zip) stream. Other entries, e.g. the
     * manifest, are left out. The stream is closed.
     *
     * @param jar the jar to fill
     * @param in the stream of a jar file
     * @throws CfgException if the stream can't be read
     */
    public static void fillJar(CfgJar jar, InputStream in) throws CfgException {
        // try-with-resources closes the zip stream, and with it the given stream, on success and
        // on error.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped; addEntry creates the directories from the paths
                // of the files.
                if (entry.isDirectory() || !entry.getName().endsWith(".xml")) {
                    continue;
                }
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // Reads only up to the end of the current entry, so the next getNextEntry
                // continues with the following one.
                zip.transferTo(content);
                addEntry(jar.getRoot(), entry.getName(), content.toByteArray());
            }
        } catch (IOException e) {
            throw new CfgException("Unable to read jar " + jar.getName(), e);
        }
    }

    /**
     * Fills the jar from the jar file at the URL; a file URL of a directory (e.g. an unpacked
     * module on the class path) is read like {@link #fillJar(CfgJar, File, String)}.
     *
     * @param jar the jar to fill
     * @param url the location of the jar
     * @throws CfgException if the jar can't be read
     */
    public static void fillJar(CfgJar jar, URL url) throws CfgException {
        if (url == null) {
            // A null URL gives the unchecked CfgRuntimeException, unlike the read failures below,
            // which throw CfgException.
            throw new CfgRuntimeException("Module " + jar.getName() + " doesn't exist!");
        }
        // Only a file URL can point to a directory; a file URL of a jar file and all other
        // protocols are read as a stream.
        if ("file".equals(url.getProtocol())) {
            try {
                // toURI fails for URLs that are not valid URIs, e.g. with unescaped spaces; the
                // File constructor throws IllegalArgumentException for URIs with an authority,
                // query or fragment.
                File file = new File(url.toURI());
                if (file.isDirectory()) {
                    fillJar(jar, file, file.getPath());
                    return;
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new CfgException("Invalid location " + url, e);
            }
        }
        try {
            // The opened stream is closed by fillJar(CfgJar, InputStream).
            fillJar(jar, url.openStream());
        } catch (IOException e) {
            throw new CfgException("Unable to open " + url, e);
        }
    }

    /**
     * Puts the content under its path ("a/b/c.xml") into the tree below root, creating the
     * directories on the way.
     */
    private static void addEntry(CfgFile root, String path, byte[] content) {
        // E.g. "cfg/a/b.xml" gives "cfg", "a" and "b.xml"; the last name is the file.
        String[] names = path.split("/");
        CfgFile current = root;
        for (int i = 0; i < names.length - 1; i++) {
            // Empty names from a leading "/" or from "//" are skipped.
            if (names[i].isEmpty()) {
                continue;
            }
            // An existing directory is reused, so files of the same directory share one node.
            CfgFile next = current.get(names[i]);
            if (next == null) {
                next = new CfgFile(names[i]);
                current.add(next);
            }
            current = next;
        }
        current.add(new CfgFile(names[names.length - 1], content));
    }

    /**
     * Creates a jar holding the single given XML file.
     *
     * @param filename the name of the file
     * @return the jar with the file as only entry
     * @throws CfgException if the file can't be read
     */
    public static CfgJar getJar(String filename) throws CfgException {
        File file = new File(filename);
        // The jar is named by the full filename, the entry by the file name only; e.g.
        // "conf/a.xml" gives jar "conf/a.xml" with entry "a.xml".
        CfgJar jar = new CfgJar(filename);
        try {
            // No .xml suffix check here, unlike the directory and stream readers.
            jar.getRoot().add(new CfgFile(file.getName(), Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            throw new CfgException("Unable to read " + filename, e);
        }
        return jar;
    }

    // ------------------------------------------------------------------------
    // Nodes
    // ------------------------------------------------------------------------

    /**
     * Creates a node of the given type ("_list_" or "_map_") with the given parent; the node is
     * not added to the parent.
     *
     * @throws CfgException for an unknown type
     */
    public static CfgNode getNode(String type, String key, CfgNode parent) throws CfgException {
        return getNode(type, key, parent, null);
    }

    /**
     * See {@link #getNode(String, String, CfgNode)}; the meta node is set, if given.
     */
    public static CfgNode getNode(String type, String key, CfgNode parent, MetaNode meta)
            throws CfgException {
        CfgNode node;
        // The type is compared exactly; null or any other string throws.
        if ("_list_".equals(type)) {
            node = new ListNode(key, parent);
        } else if ("_map_".equals(type)) {
            node = new MapNode(key, parent);
        } else {
            throw new CfgException(parent, "Unknown node type " + type + " for " + key);
        }
        if (meta != null) {
            node.setMeta(meta);
        }
        return node;
    }

    public static String getClassName(CfgNode node) {
        return node.getClass().getSimpleName();
    }

    public static String getAttribute(CfgNode node, String name) {
        return node.getAttribute(name);
    }

    public static void setAttribute(CfgNode node, String name, String value) {
        node.setAttribute(name, value);
    }

    /**
     * @param node the node
     * @param withValue <code>true</code>, if the value of the node shall be added
     * @return the attributes as in an XML tag, e.g. <code>name="a", type="b"</code>
     */
    public static String getAttributesAsString(CfgNode node, boolean withValue) {
        // Null gives an empty string, so a missing node can be passed in messages.
        if (node == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (String name : node.getAttributeNames()) {
            // A comma only goes between attributes, never before the first.
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            // An attribute without value prints as empty quotes.
            buffer.append(name).append("=\"").append(node.getAttribute(name, "")).append('"');
        }
        // A null value is left out even when withValue is set.
        if (withValue && node.getValue() != null) {
            buffer.append(" = ").append(node.getValue());
        }
        return buffer.toString();
    }

    /**
     * @param withOrigin <code>true</code>, if the origin of the node shall be added
     * @return the path of the node, for messages
     */
    public static String getPath(CfgNode node, boolean withOrigin) {
        if (!withOrigin) {
            return node.getPath();
        }
        // E.g. "a/b @ " followed by the origin.
        return node.getPath() + " @ " + Getter.getOrigin(node, false);
    }

    /**
     * Creates a list node with the given key and adds it to the parent.
     */
    public static CfgNode createChild(CfgNode parent, String key) {
        // Always a list node, whatever kind the parent is.
        CfgNode child = new ListNode(key, parent);
        parent.addChild(child);
        return child;
    }

    /**
     * Returns the child with the given key, created (as list node) if missing.
     */
    public static CfgNode getOrCreateChild(CfgNode parent, String key) {
        // An existing child is returned unchanged, whatever its node type.
        if (parent.hasChild(key)) {
            return parent.getChild(key);
        }
        return createChild(parent, key);
    }

    public static MetaNode getOrCreateMeta(CfgNode node) {
        // The meta node is keyed "_meta_" and has the node as parent.
        if (node.getMeta() == null) {
            node.setMeta(new MetaNode("_meta_", node));
        }
        return node.getMeta();
    }

    private static CfgNode getMetaChild(CfgNode node, String key) {
        MetaNode meta = node.getMeta();
        return (meta != null && meta.hasChild(key)) ? meta.getChild(key) : null;
    }

    /**
     * Removes the node from its parent; a meta node is removed from the node it belongs to.
     */
    public static void detachFromParent(CfgNode node) {
        CfgNode parent = node.getParent(false);
        // A root or detached node is left as it is.
        if (parent == null) {
            return;
        }
        // Identity comparison: a meta node is held as the parent's meta, not as a child, so it is
        // unset there instead of removed.
        if (parent.getMeta() == node) {
            parent.setMeta(null);
        } else {
            parent.removeChild(node);
        }
    }

    /**
     * Moves the nodes from their parents to the target.
     */
    public static void moveNodes(CfgNode target, CfgNode[] nodes) {
        for (CfgNode node : nodes) {
            // Detached first so the node ends up with only the target as parent; a node without
            // parent is just added.
            detachFromParent(node);
            target.addChild(node);
        }
    }

    /**
     * Moves the meta node of source to target.
     */
    public static void moveMeta(CfgNode source, CfgNode target) {
        MetaNode meta = source.getMeta();
        // Source is cleared, and target's previous meta is replaced; a source without meta leaves
        // the target without meta too.
        source.setMeta(null);
        target.setMeta(meta);
    }

    // ------------------------------------------------------------------------
    // Groups
    // ------------------------------------------------------------------------

    public static boolean isInGroup(String key, String[] group) {
        // A null key gives false.
        return Arrays.asList(group).contains(key);
    }

    /**
     * @return the first child of the node whose key is in the group, or <code>null</code>
     */
    public static CfgNode getChildFromGroup(CfgNode node, String[] group) {
        // If several group entries exist, the first in child order is returned.
        for (CfgNode child : node.getChildren()) {
            if (isInGroup(child.getKey(), group)) {
                return child;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Dynamic children
    // ------------------------------------------------------------------------

    private static boolean isDynamic(CfgNode node) {
        // Matches by key alone, so a child with one of these keys counts as dynamic at any level.
        return DYNAMIC_KEYS.contains(node.getKey());
    }

    public static CfgNode[] getNonDynamicChildren(CfgNode node) {
        return node.getChildren(child -> !isDynamic(child));
    }

    public static int getNonDynamicChildCount(CfgNode node) {
        return node.getChildCount(child -> !isDynamic(child));
    }

    public static CfgNode getFirstNonDynamicChild(CfgNode node) {
        CfgNode[] children = getNonDynamicChildren(node);
        // Null when every child is dynamic or there are none.
        return children.length == 0 ? null : children[0];
    }

    /**
     * Tells whether a child of a meta node is left out when the meta node is written as XML
     * elements: comments, repositories and dynamic entries always, the structure entries if
     * requested.
     */
    public static boolean mustSkipChild(CfgNode meta, CfgNode child, boolean skipStructureInfo) {
        String key = child.getKey();
        // Comments, repositories and dynamic entries are skipped whatever skipStructureInfo says.
        if (SKIPPED_META_KEYS.contains(key) || isDynamic(child)) {
            return true;
        }
        return skipStructureInfo && isInGroup(key, STRUCTURE_GROUP);
    }

    // ------------------------------------------------------------------------
    // Comments and blank lines
    // ------------------------------------------------------------------------

    public static void addComments(String[] comments, CfgNode node, String key) {
        // Nothing is created for null or no comments, so no empty comments entry is left in the
        // meta node.
        if (comments == null || comments.length == 0) {
            return;
        }
        // Later calls append to the same entry, after the comments already there.
        CfgNode commentsNode = getOrCreateChild(getOrCreateMeta(node), key);
        for (String comment : comments) {
            // One "comment" child per comment, in the given order.
            createChild(commentsNode, "comment").setValue(comment);
        }
    }

    /**
     * @return the comments stored under the key, never <code>null</code>
     */
    public static String[] getComments(CfgNode node, String key) {
        CfgNode commentsNode = getMetaChild(node, key);
        if (commentsNode == null) {
            return new String[0];
        }
        List<String> comments = new ArrayList<String>();
        for (CfgNode comment : commentsNode.getChildren()) {
            // A comment without value is returned as an empty string.
            comments.add(comment.getValue() == null ? "" : comment.getValue());
        }
        return comments.toArray(new String[0]);
    }

    public static void setNewLine(CfgNode node, String key) {
        // The marker is the mere presence of the child; it has no value, and a second call adds
        // nothing.
        getOrCreateChild(getOrCreateMeta(node), key);
    }

    public static boolean hasNewLine(CfgNode node, String key) {
        return getMetaChild(node, key) != null;
    }

    // ------------------------------------------------------------------------
    // Files and templates
    // ------------------------------------------------------------------------

    /**
     * A file is not modifiable, if its structure entry says so:
     * <code>&lt;_file_node_&gt;&lt;_file_ modifyable="false"/&gt;&lt;/_file_node_&gt;</code>.
     */
    public static boolean isNonModifyableFileNode(CfgNode node) {
        CfgNode fileEntry = getMetaChild(node, "_file_");
        // Modifiable by default: a missing attribute or a missing "_file_" entry means modifiable.
        return fileEntry != null && !Getter.getBooleanAttribute(fileEntry, "modifyable", true);
    }

    public static boolean isTemplateNode(CfgNode node) {
        return CfgTools.isTemplateKey(node.getKey());
    }

    /**
     * Returns the content of a file that removes the file of the same name when merged: a root
     * element whose file node carries the "_remove_" merger.
     */
    public static CfgNode getFileRemovalNode() {
        CfgNode file = new ListNode("removed");
        MetaNode meta = getOrCreateMeta(file);
        getOrCreateChild(meta, "_file_");
        getOrCreateChild(meta, "_remove_");
        // The inner "removed" element is returned; its parent carries the "_file_" and "_remove_"
        // markers.
        return createChild(file, "removed");
    }

    // ------------------------------------------------------------------------
    // Repositories and references
    // ------------------------------------------------------------------------

    public static String getRepositoryRefId(CfgNode node) {
        return node.getAttribute("rid");
    }

    public static CfgNode getReferencedNode(RepositoryNode repository, CfgNode node) {
        // Repository children are looked up by the rid of the node.
        return repository.getChild(getRepositoryRefId(node));
    }

    /**
     * @return the "repository" entries of the node's "_repositories_" meta child
     */
    public static CfgNode[] getRepositories(CfgNode node) {
        CfgNode repositories = getMetaChild(node, "_repositories_");
        // Only children keyed "repository" count.
        return repositories == null ? new CfgNode[0] : repositories.getChildren("repository");
    }

    public static boolean hasRepositories(CfgNode node) {
        return getRepositories(node).length > 0;
    }

    /**
     * @return the repository entries of all nodes of the tree
     */
    public static CfgNode[] getAllRepositories(RootNode root) {
        List<CfgNode> result = new ArrayList<CfgNode>();
        // Depth first: a node's own repositories come before those of its children.
        collectRepositories(root, result);
        return result.toArray(new CfgNode[0]);
    }

    private static void collectRepositories(CfgNode node, List<CfgNode> result) {
        result.addAll(Arrays.asList(getRepositories(node)));
        for (CfgNode child : node.getChildren()) {
            collectRepositories(child, result);
        }
    }

    /**
     * @return the child of the "_runtime_" meta entry, created if missing
     */
    public static CfgNode getOrCreateRuntimeChild(CfgNode node, String key) {
        // Meta node, "_runtime_" entry and child are created as needed; an existing child is
        // returned as it is.
        return getOrCreateChild(getOrCreateChild(getOrCreateMeta(node), RUNTIME), key);
    }

    /**
     * Same as {@link #getOrCreateRuntimeChild(CfgNode, String)}; used for reference nodes,
     * whose meta node is their own.
     */
    public static CfgNode getOrCreateRuntimeReferenceNode(CfgNode node, String key) {
        return getOrCreateRuntimeChild(node, key);
    }

    public static CfgNode getRuntimeNode(CfgNode node) {
        return getMetaChild(node, RUNTIME);
    }

    /**
     * @return the node as it was written before its reference was resolved
     */
    public static CfgNode getReferencingNode(CfgNode node) {
        // The node as written is kept as the first child of "_reference_" in the runtime entry.
        return getRuntimeNode(node).getChild("_reference_").getChildAt(0);
    }

    /**
     * A node resolved into a group keeps the group reference under "_group_content_".
     */
    public static boolean isPartOfGroup(String rid, CfgNode node) {
        CfgNode runtime = getRuntimeNode(node);
        // A node never resolved, or not resolved from a group, gives false.
        if (runtime == null || !runtime.hasChild("_group_content_")) {
            return false;
        }
        for (CfgNode reference : runtime.getChild("_group_content_").getChildren()) {
            // Entries without rid default to null and never match; rid itself must not be null.
            if (rid.equals(reference.getAttribute("rid", null))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // Origins and merge information
    // ------------------------------------------------------------------------

    /**
     * Records the origin of a tree read from a source, e.g. <code>jar:::core.jar</code>.
     */
    public static void recordOrigin(RootNode root, String originType, String origin) {
        // E.g. type "jar" and origin "core.jar" give "jar:::core.jar".
        recordOrigin(root, originType + ":::" + origin);
    }

    public static void recordOrigin(RootNode root, String origin) {
        // Each call appends another origin; none is replaced.
        createChild(getOrCreateChild(getOrCreateMeta(root), ORIGINS), "origin").setValue(origin);
    }

    public static boolean hasOriginEntries(CfgNode node) {
        return getOriginEntries(node).length > 0;
    }

    public static CfgNode[] getOriginEntries(CfgNode node) {
        CfgNode origins = getMetaChild(node, ORIGINS);
        return origins == null ? new CfgNode[0] : origins.getChildren("origin");
    }

    /**
     * @return the origin of the layer merged last into the tree, or the origin of the tree
     */
    public static String getTopLayerOrigin(RootNode root) {
        CfgNode[] entries = CfgTools.getMergeEntries(root, false);
        // Searched from the end so the last merged layer wins; entries with other keys are
        // skipped.
        for (int i = entries.length - 1; i >= 0; i--) {
            if (entries[i].getKey().equals("merged")) {
                return entries[i].getValue();
            }
        }
        CfgNode[] origins = getOriginEntries(root);
        // Without merges, the first recorded origin; without recorded origins, the root's own
        // origin.
        return origins.length > 0 ? origins[0].getValue() : root.getOrigin();
    }

    /**
     * @return the origin of the layer (tree) the node belongs to
     */
    public static String getRootOrigin(CfgNode node) {
        RootNode root = node.getRoot();
        // A node outside a tree has no root and gives null.
        return root == null ? null : getTopLayerOrigin(root);
    }

    /**
     * Appends an entry (e.g. "merged") to the merge information of the node.
     */
    public static CfgNode createMergeEntry(CfgNode node, String key) {
        // Entries are appended, so their order is the merge order.
        return createChild(getOrCreateChild(getOrCreateMeta(node), MERGE_INFO), key);
    }

    /**
     * Appends an entry (e.g. "appended", "replaced", "removed") to the merge information of the
     * node.
     *
     * @param origin the origin of the merged node
     * @param layer the origin of the layer the merged node comes from
     */
    public static CfgNode createMergeEntry(CfgNode node, String key, String origin, String layer) {
        CfgNode entry = createMergeEntry(node, key);
        entry.setAttribute("origin", origin);
        entry.setAttribute("layer", layer);
        return entry;
    }

    /**
     * @return the layer a merge entry comes from
     */
    public static String getMergeEntryOrigin(CfgNode entry) {
        // Entries without "layer", e.g. those from the two-argument form, fall back to their
        // value.
        return entry.getAttribute("layer", entry.getValue());
    }

    /**
     * @return the merge information entries of the node itself, in merge order
     */
    public static CfgNode[] getMergeEntries(CfgNode node) {
        CfgNode mergeInfo = getMetaChild(node, MERGE_INFO);
        // A new array; changing it leaves the meta node unchanged.
        return mergeInfo == null ? new CfgNode[0] : mergeInfo.getChildren().toArray(new CfgNode[0]);
    }

    public static void removeMergeInfo(CfgNode node) {
        CfgNode mergeInfo = getMetaChild(node, MERGE_INFO);
        if (mergeInfo != null) {
            // The meta node itself stays, even when it is now empty.
            node.getMeta().removeChild(mergeInfo);
        }
    }

    /**
     * Separator between the origin of the parent and the element of the node:
     * "/" in directories, " ::: " between a file and its content, "/" inside a file.
     */
    public static String getOriginPathSeparator(CfgNode node, boolean checkParentAccess) {
        CfgNode parent = node.getParent(checkParentAccess);
        // Together with getOriginPathElement, e.g. "dir/core.xml ::: root/child".
        return (parent != null && CfgTools.isFileNode(parent)) ? " ::: " : "/";
    }

    /**
     * @return the name of the file for a file node, else the key
     */
    public static String getOriginPathElement(CfgNode node) {
        // E.g. file node "core" gives "core.xml".
        return CfgTools.isFileNode(node) ? node.getKey() + ".xml" : node.getKey();
    }

    // ------------------------------------------------------------------------
    // Debugging
    // ------------------------------------------------------------------------

    /**
     * @return the tree below the node, one node a line, indented by the given indent
     */
    public static String toString(CfgNode node, StringUtils.Indent indent) {
        StringBuilder buffer = new StringBuilder();
        append(buffer, node, indent);
        return buffer.toString();
    }

    private static void append(StringBuilder buffer, CfgNode node, StringUtils.Indent indent) {
        buffer.append(indent.get(node.toString())).append('\n');
        // The meta node and the children are printed one level deeper than the node, the meta node
        // first.
        indent.enter();
        if (node.getMeta() != null) {
            append(buffer, node.getMeta(), indent);
        }
        for (CfgNode child : node.getChildren()) {
            append(buffer, child, indent);
        }
        // Undoes enter, so siblings stay at the same depth; the shared indent is changed in place.
        indent.leave();
    }
}
