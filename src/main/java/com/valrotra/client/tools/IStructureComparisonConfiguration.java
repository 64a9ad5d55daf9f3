package com.valrotra.client.tools;

import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.structurecomparison.AttributeComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ExpansionInfo;
import com.valrotra.datamodel.structurecomparison.MappingInfo;
import com.valrotra.tools.configuration.CfgNode;

import java.util.List;
import java.util.Map;

/**
 * Describes which pairs of left and right entity types a structure comparison applies to, and the
 * expansion, mapping, sort, comparison and popup settings used once it does. Returned maps and
 * lists are meant to be read only; the implementation hands out unmodifiable views.
 */
public interface IStructureComparisonConfiguration {

	/**
	 * @return get the technical name/id of this configuration.
	 */
	String getName();

	/**
	 * 
	 * @return the translated display name of this configuration.
	 */
	String getDisplay();

	/**
	 * 
	 * @return Get the expansion infos for this configuration.
	 */
	Map<EntityType, ExpansionInfo> getExpansionInfos();

	/**
	 * 
	 * @return the mapping infos for this configuration.
	 */
	Map<EntityType, MappingInfo> getMappingInfos();

	/**
	 * 
	 * @return the sort infos for this configuration.
	 */
	List<AttributeComparisonInfo> getSortInfos();

	/**
	 * 
	 * @return the compare infos for this configuration.
	 */
	Map<EntityType, ComparisonInfo> getComparisonInfos();

	/**
	 * 
	 * @return true if sort order of hierarchy children make no difference to the mapping.
	 */
	boolean isSortChildrenTotal();

	/**
	 * Determine if the given entity types match this structure comparison configuration.
	 * 
	 * @param leftSideType
	 *            the type of the left side.
	 * @param rightSideType
	 *            the type of the right side.
	 * @return true if both types match, else false.
	 */
	boolean matches(EntityType leftSideType, EntityType rightSideType);

	/**
	 * @return the result type for this configuration, may be null.
	 */
	EntityType getBrowserViewType();

	/**
	 * @return the name of the view/ layout to be used for display of the leaf entities in the structure browser.
	 */
	String getBrowserViewName();

	/**
	 * Get the popup nodes for the comparison
	 * 
	 * @param leftSide
	 *            set to true for left side or false for the right side.
	 * @return the nodes as a map grouped by entity type.
	 */
	Map<EntityType, CfgNode> getPopupNodes(boolean leftSide);

	/**
	 * @return true if the left side is newer, false if left and right are to be considered 'equal' or whatever they are.
	 */
	boolean isLeftSideNewer();

	/**
	 * @return true if the top level entities are to be checked for changes between left and right.
	 */
	boolean isCheckTopLevel();

}
