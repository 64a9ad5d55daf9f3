package com.valrotra.tools;

/**
 * holds constants for the structure comparison
 */
public class StructureComparisonConstants
{
	//global constants
	/** name of the comparison in the session */
	public static final String COMPARISON_PARAMETER="comparison";
	/** name of comparison element */
	public static final String COMPARISON_ELEMENT="comparison";
	/** attribute that specifies if it is allowed to compare subclasses of each object */
	public static final String ALLOW_SUBCLASSES="allowSubclasses";
	/** name of side elements */
	public static final String LEFT_SIDE_ELEMENT="left-side";
	/**
	 * Counterpart of LEFT_SIDE_ELEMENT.
	 */
	public static final String RIGHT_SIDE_ELEMENT="right-side";
	/** maximum count of layers that are expanded during comparison */
	public static final String MAX_DEPTH_CLIENT_PARAMETER="${StructureComparison.maxDepth}";
	/** contains the result of a comparison */
	public static final String RESULT_ELEMENT="result";
	/** contains the view (table layout or not) results are shown with */
	public static final String BROWSERVIEW="browserview";
	/** every object array on the left side */
	public static final String LEFT_SIDE_CONTEXT_PARAMETER="leftSideContext";
	/** every object array on the right side */
	public static final String RIGHT_SIDE_CONTEXT_PARAMETER="rightSideContext";
	/** in case of overwriting, which side contains the actual values */
	public static final String LEFT_SIDE_NEWER="leftSideNewer";
	/** specifies which side is newer (
	 * i.e. setters will use leftSideContext of right hand property). generally used
	 * to decide if left or right hand values are to be preferred in case of merging two
	 * graphs with identical or nearly identical objects (i.e. if you are merging hosts, it makes
	 * sense to set this to true if the host's ip of left hand object is newer but not if the host has
	 * entered another network)
	 */
	public static final String LEFT_SIDE_NEWER_PARAMETER="leftSideNewer";
	/** includes top level object in comparison tree */
	public static final String CHECK_TOP_LEVEL="checkTopLevel";
	/**
	 * Same string as CHECK_TOP_LEVEL, so lookups under either constant hit the same key.
	 */
	public static final String CHECK_TOP_LEVEL_PARAMETER="checkTopLevel";
	/**
	 * Name of the parameter that switches on debug handling of the comparison.
	 */
	public static final String DEBUG_PARAMETER="debug";
	/** should the children of comparisoninfos be sorted */
	public static final String SORT_CHILDREN_TOTAL_PARAMETER="sortChildrenTotal";
	/**
	 * Same string as SORT_CHILDREN_TOTAL_PARAMETER; changing one value alone would make them refer
	 * to different keys.
	 */
	public static final String SORT_CHILDREN_TOTAL="sortChildrenTotal";
	/** maximum depth of the whole comparison */
	public static final String MAX_DEPTH_PARAMETER="maxDepth";
	
	//more complex data structure constants
	/** which properties shall be expanded according to regular expressions with wildcards */
	public static final String EXPANSION_INFOS_PARAMETER="expansionInfos";
	/** property expansionInfo elements */
	public static final String EXPANSIONINFOS_ELEMENT="expansioninfos";
	public static final String EXPANSIONINFO_ELEMENT="expansioninfo";
	/** property expand element */
	public static final String EXPAND_ELEMENT="expand";
	/** which properties shall be compared using their toString/equals methods - does not make sense with expansioninfo */
	public static final String COMPARISON_INFOS_PARAMETER="comparisonInfos";
	/** property comparison elements */
	public static final String COMPARISONINFOS_ELEMENT="comparisoninfos";
	/**
	 * Singular counterpart of COMPARISONINFOS_ELEMENT, following the pattern of the expansion and
	 * sort elements.
	 */
	public static final String COMPARISONINFO_ELEMENT="comparisoninfo";
	public static final String COMPARE_ELEMENT="compare";
	/** mechanism for sorting collections for each property */
	public static final String SORT_INFOS_PARAMETER="sortInfos";
	/** property sort elements */
	public static final String SORTINFOS_ELEMENT="sortinfos";
	public static final String SORT_ELEMENT="sort";
	/**
	 * Parameter name for mapping infos, next to the expansion, comparison and sort info
	 * parameters.
	 */
	public static final String MAPPING_INFOS_PARAMETER="mappingInfos";
	public static final String MAPPINGINFOS_ELEMENT="mappinginfos";
	/** property mapinfo element */
	public static final String MAPPINGINFO_ELEMENT="mappinginfo";
	/** property map element */
	public static final String MAP_ELEMENT="map";
	/** property target attribute */
	public static final String TARGET_ELEMENT="target";
	
	/**
	 * Parameter name under which the structure comparison configuration is passed.
	 */
	public static final String COMPARISON_CONFIGURATION_PARAMETER="structureComparisonConfiguration";

	/**
	 * Element names for popup menus, one per side, matching LEFT_SIDE_ELEMENT and
	 * RIGHT_SIDE_ELEMENT.
	 */
	public static final String LEFTSIDE_POPUPMENUS_ELEMENT="left-side-popupmenus";
	public static final String RIGHTSIDE_POPUPMENUS_ELEMENT="right-side-popupmenus";
	
	public static final String COMPARATOR_ONLY="comparatorOnly";
}
