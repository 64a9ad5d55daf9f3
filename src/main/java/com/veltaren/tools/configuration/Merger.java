/*
 * Drives the merging of one configuration tree into another. For each child of the source node it
 * picks a NodeMerger and hands control to it: the child's merger meta key if present, "_replace_"
 * for children of file nodes, otherwise the default passed in. Mergers such as Follower call back
 * into merge() to recurse. A whole-tree merge first merges the repositories with "_replace_" and
 * then follows the main tree. Merger names are resolved first against mergers registered on this
 * instance, then through MergerManager.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.MergerManager;
import com.valrotra.tools.configuration.RootNode;
import com.valrotra.tools.translator.Translations;

import java.util.Hashtable;
import java.util.Vector;

public class Merger {

    private final Hashtable<String, NodeMerger> additionalMergers = new Hashtable<String, NodeMerger>();
    /**
     * Used when merge() gets no initial merger: list targets append, other targets follow.
     */
    private String defaultListMerger = "_append_";
    private String defaultMapMerger = "_follow_";

    private final boolean storeMergeInfo;

    public Merger(boolean storeMergeInfo) {
        this.storeMergeInfo = storeMergeInfo;
    }

    public Merger() {
        this(true);
    }

    public void setMerger(String key, NodeMerger merger) {
        this.additionalMergers.put(key, merger);
    }

    public void setDefaultListMerger(String defaultListMerger) {
        this.defaultListMerger = defaultListMerger;
    }

    public void setDefaultMapMerger(String defaultMapMerger) {
        this.defaultMapMerger = defaultMapMerger;
    }

    public void merge(RootNode toMerge, RootNode mergeIn, String mergedResourceName)
            throws CfgException {

        // The "merged" entry, holding the resource name, is written on the target root before any
        // child moves.
        _CfgTools.createMergeEntry(mergeIn, "merged").setValue(mergedResourceName);

        doMerge(toMerge.getRepository(), mergeIn.getRepository(), getMerger("_replace_"));
        doMerge(toMerge, mergeIn, getMerger("_follow_"));
    }

    public void merge(CfgNode toMerge, CfgNode mergeIn) throws CfgException {
        merge(toMerge, mergeIn, null);
    }

    public void merge(CfgNode toMerge, CfgNode mergeIn, String initialMerger) throws CfgException {
        // For example, merge(a, someListNode, null) uses defaultListMerger, which is "_append_"
        // unless changed.
        String merger = initialMerger != null ? initialMerger
                : (mergeIn instanceof ListNode) ? this.defaultListMerger : this.defaultMapMerger;
        doMerge(toMerge, mergeIn, getMerger(merger));
    }

    public boolean isStoreMergeInfo() {
        // Merge info needs both the global property and this instance's flag; the no-argument
        // constructor sets the flag to true.
        return CfgProperties.isStoreMergeInfo() && this.storeMergeInfo;
    }

    private NodeMerger getMerger(String type) throws CfgException {
        // Mergers registered on this instance shadow globally managed ones with the same name.
        if (this.additionalMergers.containsKey(type)) {
            return this.additionalMergers.get(type);
        }

        NodeMerger merger = MergerManager.getMerger(type);

        if (merger == null) {
            throw new CfgException(
                    Translations.get("configuration.merger.unknown_type.exception", type));
        } else {
            return merger;
        }
    }

    private void doMerge(CfgNode toMerge, CfgNode mergeIn, NodeMerger defaultMerger)
            throws CfgException {
        // Copied first because mergers such as Appender remove children from toMerge while this
        // loop runs.
        Vector<CfgNode> childrenToMerge = new Vector<CfgNode>(toMerge.getChildren());

        for (int i = 0; i < childrenToMerge.size(); i++) {
            CfgNode childToMerge = childrenToMerge.elementAt(i);

            NodeMerger merger = getMerger(toMerge, childToMerge, defaultMerger);

            merger.merge(this, toMerge, childToMerge, mergeIn);
        }

        // on directory level, copy the repositories as well
        if (CfgTools.isDirectoryNode(toMerge) && CfgTools.isDirectoryNode(mergeIn)) {
            if (_CfgTools.hasRepositories(toMerge)) {
                CfgNode reps = CfgTools.getOrCreateMetaChild(mergeIn, "_repositories_");
                CfgNode[] toMergeReps = _CfgTools.getRepositories(toMerge);

                for (CfgNode rep : toMergeReps) {
                    // Each source repository is copied, so the source directory keeps its own.
                    CfgTools.add(rep.copy(reps), reps);
                }
            }

        }
    }

    public static String getMergerKey(CfgNode node) {
        if (node.getMeta() != null
                && CfgTools.hasChildFromGroup(node.getMeta(), _CfgTools.MERGER_GROUP)) {
            return _CfgTools.getChildFromGroup(node.getMeta(), _CfgTools.MERGER_GROUP).getKey();
        }
        return null;
    }

    private NodeMerger getMerger(CfgNode parent, CfgNode childToMerge, NodeMerger defaultMerger)
            throws CfgException {
        String mergerName = getMergerKey(childToMerge);

        if (mergerName == null && CfgTools.isFileNode(parent)) {
            mergerName = "_replace_";
            // default merger for children of file nodes is "_replace_" if not specified.
        }

        // An explicit merger key on the child wins over both the file-node default and the passed
        // default.
        return mergerName != null ? getMerger(mergerName) : defaultMerger;
    }

}
