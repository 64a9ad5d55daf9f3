/*
 * Holds a merged configuration tree (root) and a copy of the most recently merged layer
 * (topLayerRoot). When CfgProperties enables layer storage, it also keeps a copy of every layer,
 * keyed by origin, in merge order. merge() accepts only single-layer configurations, merges them
 * into root through Merger, and marks this instance as multi-layer. getRemerged() rebuilds a fresh
 * merged tree from the stored layers. Path lookups run against either the merged tree or the
 * top-layer tree, and a node's origin is traced through merge entries up its parent chain.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.IConfiguration;
import com.valrotra.tools.configuration.RootNode;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Configuration implements IConfiguration, Serializable {

    private final RootNode root;
    private RootNode topLayerRoot;

    private String origin;

    private final Vector<String> origins = new Vector<String>();

    private final Hashtable<String, RootNode> topLayer = new Hashtable<String, RootNode>();

    private boolean isSingleLayer = true;

    protected Configuration(RootNode root, String origin, boolean setOriginInRoot)
            throws CfgException {
        this.root = root;
        this.origin = origin;
        if (setOriginInRoot) {
            // The origin is recorded as an entry in the tree only when asked, but the root's own
            // origin is set either way.
            _CfgTools.recordOrigin(root, origin);
        }
        root.setOrigin(origin);

        // Stored as a copy, so later merges into root do not change this top-layer view.
        this.topLayerRoot = root.copy(null);

        if (CfgProperties.isStoreLayers()) {
            this.origins.add(origin);
            this.topLayer.put(origin, root.copy(null));
        }
    }

    public RootNode getRoot() {
        return this.root;
    }

    public RootNode getTopLayerRoot() {
        return this.topLayerRoot;
    }

    public String getOrigin() {
        return this.origin;
    }

    public void setOrigin(String newOrigin) {
        this.origin = newOrigin;
    }

    public boolean isInMerged(CfgNode node) {
        return node.getRoot() == this.root;
    }

    public void merge(IConfiguration toMerge) throws CfgException {
        // The duplicate check compares the other configuration's top-layer origin, while the layer
        // is stored under its plain origin. The check runs only when layers are stored.
        if (CfgProperties.isStoreLayers() && this.origins.contains(toMerge.getTopLayerOrigin())) {
            throw new CfgException("already merged with " + toMerge.getOrigin());
        }

        if (!toMerge.isSingleLayer()) {
            throw new CfgException(toMerge.getOrigin() + " is no single layer configuration");
        }

        if (CfgProperties.isStoreLayers()) {
            this.origins.add(toMerge.getOrigin());
            this.topLayer.put(toMerge.getOrigin(), toMerge.getRoot().copy(null));
        }
        this.isSingleLayer = false;

        Merger merger = new Merger();
        // A copy is merged because appending moves nodes out of their source tree (see Appender);
        // merging the original would strip toMerge's own root.
        merger.merge(toMerge.getRoot().copy(null), this.getRoot(), toMerge.getOrigin());

        // The merged configuration's tree replaces the previous top layer.
        this.topLayerRoot = toMerge.getRoot().copy(null);
    }

    public File getDestination() {
        return CfgTools.getOriginDirectory(getRoot());
    }

    public CfgNode getFromMerged(Path path) {
        return getFromMerged(path, false);
    }

    public CfgNode getFromTopLayer(Path path) {
        return getFromTopLayer(path, false);
    }

    public CfgNode getFromMerged(Path path, boolean lazy) {
        if (lazy) {
            return path.getLazy(this.root);
        }
        return path.get(this.root);
    }

    public CfgNode getFromTopLayer(Path path, boolean lazy) {
        if (lazy) {
            return path.getLazy(this.topLayerRoot, true);
        }
        return path.get(this.topLayerRoot, true);
    }

    public String getTopLayerOrigin() {
        return _CfgTools.getTopLayerOrigin(getRoot());
    }

    public boolean isSingleLayer() {
        return this.isSingleLayer;
    }

    public String getOrigin(CfgNode node) {

        if (node.isRoot()) {

            // For a root, the first origin entry decides; a root without entries falls back to the
            // top-layer origin read from the merged root.
            if (_CfgTools.hasOriginEntries(node)) {
                return _CfgTools.getOriginEntries(node)[0].getValue();
            } else {
                return getTopLayerOrigin();
            }
        } else {
            CfgNode[] entries = null;
            // For other nodes, the last of the node's merge entries decides. A node without merge
            // entries takes its parent's origin, recursing up toward the root.
            if (CfgTools.hasMergeEntries(node, false)) {
                entries = CfgTools.getMergeEntries(node, false);
                return _CfgTools.getMergeEntryOrigin(entries[entries.length - 1]);
            } else {
                return getOrigin(node.getParent());
            }
        }

    }

    public RootNode getRemerged(boolean mayReturnTopLayer) throws CfgException {
        if (!CfgProperties.isStoreLayers()) {
            throw new CfgException("no layer information available");
        }

        RootNode remerged = null;
        for (int i = 0; i < this.origins.size(); i++) {
            String origin = this.origins.elementAt(i);

            // With mayReturnTopLayer set, the layer whose origin equals the current top-layer
            // origin is read from topLayerRoot instead of from its stored copy.
            RootNode next =
                    (origin.equals(getTopLayerOrigin()) && mayReturnTopLayer)
                            ? this.topLayerRoot
                            : this.topLayer.get(origin);

            // Copied because merging moves nodes out of the source, and the stored layers must
            // stay usable for later calls.
            next = next.copy(null);

            // Layers merge in stored order: the first becomes the base and each later one is
            // merged into it, so origins [a, b, c] apply a, then b, then c.
            if (remerged == null) {
                remerged = next;
            } else {
                Merger merger = new Merger();
                merger.merge(next, remerged, origin);
            }
        }

        // References are resolved on the rebuilt tree with a resolver created without this
        // configuration.
        new ReferenceResolver().perform(remerged);
        return remerged;
    }

    public boolean hasUniquePath(CfgNode node) {
        Path path = new Path(node);
        CfgNode retrieved = null;
        try {
            retrieved = getFromMerged(path);
        } catch (Exception e) {
            // node has invalid path and is not accessible.
        }
        // A path is unique only if looking it up returns this same instance, compared by identity;
        // another node on the same path does not count.
        return (retrieved == node);
    }

    public CfgNode getDeepestNodeWithUniquePath(CfgNode node) {
        CfgNode current;
        // Climbs parent by parent toward the root until a node passes hasUniquePath.
        for (current = node; !hasUniquePath(current); current = current.getParent()) {
            // loop until node with unique path found
        }
        return current;
    }

    public boolean canResolve(String url) {
        return getRoot().canResolve(url);
    }

    public CfgNode resolve(String url) {
        return getRoot().get(url);
    }

    public void resolveReferences() throws CfgException {
        ReferenceResolver resolver = new ReferenceResolver(this);
        resolver.perform(getRoot());
    }

    @Override
    public void cleanupForClientRuntime() {
        // Drops the top-layer tree, leaving only the merged root for lookups.
        topLayerRoot = null;
    }

}
