/*
 * Strategy Merger calls for each source child, passing itself, the source parent, that child and
 * the target.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public interface NodeMerger {

    public void merge(Merger manager, CfgNode mergeIn, CfgNode toMergeIn, CfgNode toMerge)
            throws CfgException;
}
