package com.valrotra.client.tools;

import com.valrotra.client.gui.tools.StructureComparisonTools;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.structurecomparison.AttributeComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ComparisonInfo;
import com.valrotra.datamodel.structurecomparison.ExpansionInfo;
import com.valrotra.datamodel.structurecomparison.MappingInfo;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds all configurations loaded from configuration nodes, grouped by comparison name. Also
 * builds ad hoc configurations from a command context.
 */
public class StructureComparisonManager {
	private static Logger log = Logger.getLogger(StructureComparisonManager.class);

	/**
	 * Helper to get the structure comparison ({@link IStructureComparisonConfiguration}) from the context.
	 * 
	 * @param context the command context to get the parameter from.
	 * @return the parameter or null if not existing.
	 */
	public static IStructureComparisonConfiguration getConfigurationFromContext(CommandContext context) {
		// Throws ClassCastException if the parameter holds something other than a configuration;
		// null passes through.
		Object value = context.getCommandParameter().getParameter("structureComparisonConfiguration");
		return (IStructureComparisonConfiguration) value;
	}

	/**
	 * Create a configuration from the infos found in the context for the systems of the given entities.
	 * 
	 * @param context the context to get the infos from.
	 * @param leftSide the entity on the left side.
	 * @param rightSide the entity on the right side.
	 * @return the configuration generated from the context.
	 */
	public static IStructureComparisonConfiguration getConfigurationFromContext(CommandContext context, Entity leftSide, Entity rightSide) {
		// Unlike loaded ones, this configuration defaults leftSideNewer to false. Types are added
		// without subclasses, so it matches only these exact two types.
		StructureComparisonConfiguration configuration = new StructureComparisonConfiguration("generated from context", null, false, true);

		// put in type informations
		EntityType leftSideType = leftSide.getType();
		EntityType rightSideType = rightSide.getType();

		configuration.addLeftSideType(leftSideType, false);
		configuration.addRightSideType(rightSideType, false);

		String leftSystem = leftSideType.getSystem();
		String rightSystem = rightSideType.getSystem();

		// The infos:
		configuration.addExpansionInfos(StructureComparisonTools.getExpansionInfos(context, leftSystem, rightSystem));
		configuration.addMappingInfos(StructureComparisonTools.getMappingInfos(context, leftSystem, rightSystem));
		configuration.addSortInfos(StructureComparisonTools.getSortInfos(context, leftSystem, rightSystem));
		configuration.addComparisonInfos(StructureComparisonTools.getComparisonInfos(context, leftSystem, rightSystem));
		configuration.setSortChildrenTotal(context.getCommandParameter().getBooleanParameter("sortChildrenTotal", false));

		// Browser view and type
		EntityType browserViewType = context.getResultType(leftSideType);
		String browserViewName = context.getBrowserViewName();
		configuration.setBrowserViewType(browserViewType);
		configuration.setBrowserViewName(browserViewName);
		return configuration;
	}

	/**
	 * All configurations, by comparison name.
	 */
	private static Map<String, List<IStructureComparisonConfiguration>> configurations = new HashMap<>(3);

	/**
	 * Each call replaces everything loaded before; a null node leaves no comparisons at all.
	 * Synchronized against concurrent initializes only, since getConfigurations reads the map
	 * without the lock.
	 */
	public synchronized static void initialize(CfgNode cfgNode) {
		if (log.isDebugEnabled()) {
			log.debug("initializing from configuration\n" + CfgTools.toString(cfgNode));
		}
		// clear all
		configurations.clear();
		if (cfgNode == null) {
			return;
		}

		// scan for comparison infos:

		// (loop on "comparison")
		for (CfgNode comparisonNode : cfgNode.getChildren("comparison")) {

			// Two comparison nodes with the same name end with the later one replacing the earlier
			// list.
			String name = comparisonNode.getAttribute("name");
			String display = comparisonNode.getAttribute("display", null);

			CfgNode[] compareNodes = comparisonNode.getChildren("configuration");
			List<IStructureComparisonConfiguration> configurations = new ArrayList<>(compareNodes.length);
			for (CfgNode node : compareNodes) {
				// A configuration without its own display inherits the comparison's display, which
				// may still be null and then falls back to the name.
				String configDisplay = node.getAttribute("display", display);
				// Loaded configurations default leftSideNewer to true, unlike the context-built
				// one.
				boolean leftSideNewer = Getter.getBooleanAttribute(node, "leftSideNewer", true);
				boolean checkTopLevel = Getter.getBooleanAttribute(node, "checkTopLevel", true);
				StructureComparisonConfiguration configuration = new StructureComparisonConfiguration(name, configDisplay, leftSideNewer, checkTopLevel);

				// (create left side)
				CfgNode leftSideTypesNode = node.getChild("left-side");
				// The left-side and right-side children are assumed present; nothing here checks
				// for their absence.
				for (CfgNode typeNode : leftSideTypesNode.getChildren("required")) {
					EntityType entityType = EntityType.getEntityType(typeNode);
					// Subclasses are allowed unless the node says otherwise.
					boolean allowSubclasses = Getter.getBooleanAttribute(typeNode, "allowSubclasses", true);
					configuration.addLeftSideType(entityType, allowSubclasses);
				}
				// (create right side)
				CfgNode rightSideTypesNode = node.getChild("right-side");
				for (CfgNode typeNode : rightSideTypesNode.getChildren("required")) {
					EntityType entityType = EntityType.getEntityType(typeNode);
					boolean allowSubclasses = Getter.getBooleanAttribute(typeNode, "allowSubclasses", true);
					configuration.addRightSideType(entityType, allowSubclasses);
				}
				// (create result info)
				if (node.hasChild("result")) {
					CfgNode resultNode = node.getChild("result");
					// The result type is set only if system or type is given; browserview can be
					// set alone.
					if (resultNode.hasAttribute("system") || resultNode.hasAttribute("type")) {
						EntityType browserViewType = EntityType.getEntityType(resultNode);
						configuration.setBrowserViewType(browserViewType);
					}
					String browserViewName = resultNode.getAttribute("browserview", null);
					configuration.setBrowserViewName(browserViewName);
				}
				// (create infos)
				if (node.hasChild("expansioninfos")) {
					Map<EntityType, ExpansionInfo> infos = StructureComparisonTools.getExpansionInfos(node.getChild("expansioninfos"));
					configuration.addExpansionInfos(infos);
				}
				if (node.hasChild("mappinginfos")) {
					Map<EntityType, MappingInfo> infos = StructureComparisonTools.getMappingInfos(node.getChild("mappinginfos"));
					configuration.addMappingInfos(infos);
				}
				if (node.hasChild("sortinfos")) {
					CfgNode sortInfosNode = node.getChild("sortinfos");
					// sortChildrenTotal is read only when a sortinfos node exists; otherwise it
					// stays false.
					boolean sortChildrenTotal = Getter.getBooleanAttribute(sortInfosNode, "sortChildrenTotal", false);
					configuration.setSortChildrenTotal(sortChildrenTotal);
					List<AttributeComparisonInfo> infos = StructureComparisonTools.getSortInfos(sortInfosNode);
					configuration.addSortInfos(infos);
				}
				if (node.hasChild("comparisoninfos")) {
					Map<EntityType, ComparisonInfo> infos = StructureComparisonTools.getComparisonInfos(node.getChild("comparisoninfos"));
					configuration.addComparisonInfos(infos);
				}
				if (node.hasChild("left-side-popupmenus")) {
					Map<EntityType, CfgNode> popupNodes = StructureComparisonTools.getPopupNodes(node.getChild("left-side-popupmenus"));
					configuration.addPopupMenus(popupNodes, true);
				}
				if (node.hasChild("right-side-popupmenus")) {
					Map<EntityType, CfgNode> popupNodes = StructureComparisonTools.getPopupNodes(node.getChild("right-side-popupmenus"));
					configuration.addPopupMenus(popupNodes, false);
				}

				// finish now!
				configurations.add(configuration);
			}
			// The qualified name is needed because the local list shadows the static map.
			StructureComparisonManager.configurations.put(name, configurations);

			log.info("loaded comparison '" + name + "' with " + configurations.size() + " configuration(s)");
		}
	}

	/**
	 * Get the configurations for the given comparison name that match the given types.
	 * 
	 * @param comparisonName name of the comparison.
	 * @param leftSide the entity on the left side.
	 * @param rightSide the entity on the right side.
	 * @return all configurations that may be applied for the current comparison, may be an empty list; null if no comparison with
	 *         that name is known.
	 */
	public static List<IStructureComparisonConfiguration> getConfigurations(String comparisonName, Entity leftSide, Entity rightSide) {
		// Null means the name is unknown, as opposed to an empty list for a known name where no
		// configuration fits these types.
		List<IStructureComparisonConfiguration> structureComparisonConfigurations = configurations.get(comparisonName);
		if (structureComparisonConfigurations == null) {
			return null;
		}

		List<IStructureComparisonConfiguration> matching = new ArrayList<>(structureComparisonConfigurations.size());
		for (IStructureComparisonConfiguration config : structureComparisonConfigurations) {
			if (config.matches(leftSide.getType(), rightSide.getType())) {
				matching.add(config);
			}
		}
		return Collections.unmodifiableList(matching);
	}
}
