/*
 * Holds one structure comparison setup: which entity types are allowed on each side, plus per-type
 * expansion, mapping, comparison and popup data and an ordered list of sort infos. The package
 * fills an instance through the constructor and the put/add methods, and readers use the
 * interface. Map and list getters return read-only views of the live collections, so later
 * additions still show through. matches checks a pair of types against the left and right type
 * lists, asking the client's meta model about subtypes where an entry allows subclasses.
 */
package com.valrotra.client.tools;

import com.valrotra.client.kernel.ServerApi;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.structurecomparison.AttributeComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ExpansionInfo;
import com.valrotra.datamodel.structurecomparison.MappingInfo;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class StructureComparisonConfiguration implements IStructureComparisonConfiguration {
	private static Logger log = Logger.getLogger(StructureComparisonConfiguration.class);

	/**
	 * Pairs an accepted type with whether subtypes of it are accepted too; matchesType reads both
	 * fields.
	 */
	private static class TypeEntry {
		EntityType type;
		boolean allowSubclasses;

		TypeEntry(EntityType type, boolean allowSubclasses) {
			this.type = type;
			this.allowSubclasses = allowSubclasses;
		}

		@Override
		public String toString() {
			return "[" + type + (allowSubclasses ? " and subclasses" : "") + "]";
		}
	}

	private String name;
	private String display;
	private boolean sortChildrenTotal = false;

	private Map<EntityType, ExpansionInfo> expansionInfos = new HashMap<>(3);
	private Map<EntityType, MappingInfo> mappingInfos = new HashMap<>(3);
	private List<AttributeComparisonInfo> sortInfos = new ArrayList<>(3);
	private Map<EntityType, ComparisonInfo> comparisonInfos = new HashMap<>(3);

	private Map<EntityType, CfgNode> leftPopups = new HashMap<>(3);
	private Map<EntityType, CfgNode> rightPopups = new HashMap<>(3);

	/**
	 * Each list keeps insertion order and holds at most one entry per type, because the add
	 * methods skip a type already present and keep the first allowSubclasses flag.
	 */
	private List<TypeEntry> leftSideTypes = new ArrayList<>(3);
	private List<TypeEntry> rightSideTypes = new ArrayList<>(3);

	private EntityType browserViewType = null;
	private String browserViewName = null;
	private boolean leftSideNewer = false;
	private boolean checkTopLevel = true;

	StructureComparisonConfiguration(String name, String display, boolean leftSideNewer, boolean checkTopLevel) {
		this.name = name;
		this.leftSideNewer = leftSideNewer;
		this.checkTopLevel = checkTopLevel;
		// With no display key the technical name is shown untranslated; otherwise the key is
		// passed through Translations.
		this.display = display == null ? name : Translations.get(display);

	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplay() {
		return display;
	}

	@Override
	public String getBrowserViewName() {
		return browserViewName;
	}

	public void setBrowserViewName(String browserViewName) {
		this.browserViewName = browserViewName;
	}

	@Override
	public EntityType getBrowserViewType() {
		return browserViewType;
	}

	public void setBrowserViewType(EntityType browserViewType) {
		this.browserViewType = browserViewType;
	}

	/**
	 * Each key is handed to put, so an info for a type already present replaces the old one; an
	 * empty map changes nothing.
	 */
	void addExpansionInfos(Map<EntityType, ExpansionInfo> infos) {
		for (EntityType type : infos.keySet()) {
			put(type, infos.get(type));
		}
	}

	void put(EntityType type, ExpansionInfo info) {
		expansionInfos.put(type, info);
	}

	@Override
	public Map<EntityType, ExpansionInfo> getExpansionInfos() {
		return Collections.unmodifiableMap(expansionInfos);
	}

	void addMappingInfos(Map<EntityType, MappingInfo> infos) {
		for (EntityType type : infos.keySet()) {
			put(type, infos.get(type));
		}
	}

	void put(EntityType type, MappingInfo info) {
		mappingInfos.put(type, info);
	}

	@Override
	public Map<EntityType, MappingInfo> getMappingInfos() {
		return Collections.unmodifiableMap(mappingInfos);
	}

	/**
	 * Sort infos are kept as a list rather than keyed by type, so duplicates stay and the order of
	 * addition is preserved.
	 */
	void addSortInfo(AttributeComparisonInfo info) {
		sortInfos.add(info);
	}

	void addSortInfos(List<AttributeComparisonInfo> infos) {
		for (AttributeComparisonInfo info : infos) {
			addSortInfo(info);
		}
	}

	@Override
	public List<AttributeComparisonInfo> getSortInfos() {
		return Collections.unmodifiableList(sortInfos);
	}

	void put(EntityType type, ComparisonInfo info) {
		comparisonInfos.put(type, info);
	}

	/**
	 * The flag picks which side's popup map gets the node, so one type can have different popups
	 * on the left and on the right.
	 */
	void put(EntityType type, CfgNode popupNode, boolean left) {
		(left ? leftPopups : rightPopups).put(type, popupNode);
	}

	void addComparisonInfos(Map<EntityType, ComparisonInfo> infos) {
		for (EntityType type : infos.keySet()) {
			put(type, infos.get(type));
		}
	}

	@Override
	public Map<EntityType, ComparisonInfo> getComparisonInfos() {
		return Collections.unmodifiableMap(comparisonInfos);
	}

	@Override
	public boolean isSortChildrenTotal() {
		return sortChildrenTotal;
	}

	public void setSortChildrenTotal(boolean sortChildrenTotal) {
		this.sortChildrenTotal = sortChildrenTotal;
	}

	public void addLeftSideType(EntityType leftSideType, boolean allowSubclasses) {
		// Entries are compared by type equality only, so adding a known type again with a
		// different allowSubclasses flag is logged and ignored.
		if (getEntryByType(leftSideTypes, leftSideType) == null) {
			leftSideTypes.add(new TypeEntry(leftSideType, allowSubclasses));
		} else {
			log.warn("Entry for left side type " + leftSideType + " already contained, skipping new entry");
		}
	}

	private TypeEntry getEntryByType(List<TypeEntry> typeEntries, EntityType type) {
		for (TypeEntry entry : typeEntries) {
			if (entry.type.equals(type)) {
				return entry;
			}
		}
		return null;
	}

	public void addRightSideType(EntityType rightSideType, boolean allowSubclasses) {
		if (getEntryByType(rightSideTypes, rightSideType) == null) {
			rightSideTypes.add(new TypeEntry(rightSideType, allowSubclasses));
		} else {
			log.warn("Entry for right side type " + rightSideType + " already contained, skipping new entry");
		}
	}

	@Override
	public boolean matches(EntityType leftSideType, EntityType rightSideType) {
		// Both sides must match; a side with no type entries never matches, because matchesType
		// starts from false.
		return matchesType(leftSideTypes, leftSideType) && matchesType(rightSideTypes, rightSideType);
	}

	private boolean matchesType(List<TypeEntry> allowedTypes, EntityType givenType) {
		// The meta model is chosen by the given type's system, and every entry's subtype check
		// runs in that one model.
		MetaModel leftModel = ServerApi.getClient().getMetaModel(givenType.getSystem());
		boolean leftSideMatches = false;
		for (TypeEntry entry : allowedTypes) {
			if (entry.allowSubclasses) {
				// Only the bare type names reach isSubType, with the entry's type first, so the
				// entry's system is not compared on this branch.
				if (leftModel.isSubType(entry.type.getType(), givenType.getType())) {
					leftSideMatches = true;
					break;
				}
			} else if (entry.type.equals(givenType)) {
				leftSideMatches = true;
				break;
			}
		}
		return leftSideMatches;
	}

	/**
	 * Uses put with the side flag, so a type already present on that side gets the new node.
	 */
	void addPopupMenus(Map<EntityType, CfgNode> popups, boolean leftSide) {
		for (EntityType type : popups.keySet()) {
			put(type, popups.get(type), leftSide);
		}
	}

	@Override
	public Map<EntityType, CfgNode> getPopupNodes(boolean leftSide) {
		// The view reflects later popup additions for the chosen side but cannot be changed by the
		// caller.
		return Collections.unmodifiableMap(leftSide ? leftPopups : rightPopups);
	}

	void setLeftSideNewer(boolean leftSideNewer) {
		this.leftSideNewer = leftSideNewer;
	}

	@Override
	public boolean isLeftSideNewer() {
		return leftSideNewer;
	}

	void setCheckTopLevel(boolean checkTopLevel) {
		this.checkTopLevel = checkTopLevel;
	}

	@Override
	public boolean isCheckTopLevel() {
		return checkTopLevel;
	}

}
