/*
 * View contract for showing a structure comparison from a configuration and a root relation. It
 * also answers lookups about entity handles, where the left flag names the side the handle belongs
 * to. Those lookups give the handle's difference, its comparison info, whether it is top level,
 * its parent and its counterpart on the other side.
 */
package com.valrotra.client.structurecomparison;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tools.IStructureComparisonConfiguration;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.jidesoft.diff.Difference;

public interface IStructureComparisonView extends IView {

	String STRUCTURECOMPARISON = "structurecomparison";

	void clear();

	void show(IStructureComparisonConfiguration structureComparisonConfig, Relation rootRelation, BrowserConfig browserConfig);

	Difference getDifferenceForHandle(EntityHandle handle, boolean left);

	StructureComparisonInfo getInfoForHandle(EntityHandle handle, boolean left);

	boolean isTopLevel(EntityHandle handle, boolean left);

	EntityHandle getParentForHandle(EntityHandle handle, boolean left);

	/**
	 * Maps a handle on the given side to the corresponding handle on the opposite side.
	 */
	EntityHandle getOtherSideForHandle(EntityHandle handle, boolean left);
	
}
