/*
 * Builds the tab layout of a relation browser from a configuration node, keeping tabs in the order
 * they are declared. load turns each "relation" child into a top-level tab through
 * addGetRelatedTab and addTab, where a RelationTabConfig parses its expand, browserview and
 * onactivate children. Each "tab" child becomes an embedded tab backed by a nested
 * RelationBrowserConfig that holds its own relation tabs. getTabConfig, getLookaheadInfo and
 * getCommandsForTab then look names up in the two maps, and names in neither map make
 * getRelationTabCfg throw.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class RelationBrowserConfig {
	/**
	 * Top-level (non-embedded) tab names mapped to their parsed relation settings; filled only by
	 * addTab.
	 */
	private Map<String, RelationTabConfig> nameToRelationTabConfig = new ConcurrentHashMap<String, RelationTabConfig>();
	/**
	 * Embedded tab names mapped to the nested config that holds that tab's own relation tabs.
	 */
	private Map<String, RelationBrowserConfig> nameToEmbeddedRelationTab = new ConcurrentHashMap<String, RelationBrowserConfig>();
	/**
	 * Names of both kinds of tab, in the order they were added; this order drives getTabNames and
	 * getLookaheadInfo.
	 */
	private List<String> orderedTabNameList = new ArrayList<String>();
	/**
	 * Set only by the one-argument constructor, so it stays null on a top-level config.
	 */
	TabConfig embeddedTabHeader;
	private static Logger log = Logger.getLogger(RelationBrowserConfig.class);

	/**
	 * Read from the root node's reloadOnStructureChange attribute in load, defaulting to false.
	 */
	private boolean reloadOnStructureChange = false;

	public RelationBrowserConfig() {
	}
	
	/**
	 * Returns the tab header configuration for embedded Tab; returns null for
	 * non-embedded tabs
	 */
	public TabConfig getEmbeddedTabHeader() {
		return embeddedTabHeader;
	}

	/**
	 * We use this constructor only for embedded Tabs
	 */
	public RelationBrowserConfig(TabConfig tabConfig) {
		this.embeddedTabHeader = tabConfig;
	}

	public void addTab(TabConfig config) {
		// A null config is ignored, and a repeated name is logged and dropped so the first tab
		// with that name is kept.
		if (config != null) {
			if (nameToRelationTabConfig.containsKey(config.getTabName()))
				log.warn("RelationBrowserConfig already contains Tabname: " + config.getTabName()
						+ " it will be ignored!");
			else {
				// The RelationTabConfig constructor parses the tab element and throws
				// CfgRuntimeException on a query child, in which case nothing is stored.
				RelationTabConfig tab = new RelationTabConfig(config);
				nameToRelationTabConfig.put(config.getTabName(), tab);
				orderedTabNameList.add(config.getTabName());
			}
		}
	}

	/**
	 * Returns the relation configuration for the given tab. Only non embedded
	 * tabs have one; throws a CfgRuntimeException otherwise.
	 */
	public RelationTabConfig getRelationTabCfg(String name) {
		if (!nameToRelationTabConfig.containsKey(name)) {
			throw new CfgRuntimeException("No relation configuration found for tab " + name);
		}
		return nameToRelationTabConfig.get(name);
	}

	/**
	 * Returns the tabConfig object for the given tab, works for embedded and
	 * non-embedded tabs
	 */
	public TabConfig getTabConfig(String tabName) {
		// Embedded names are checked first because they have no entry in the relation map.
		if (this.isSubTab(tabName))
			return getSubTabConfig(tabName).getEmbeddedTabHeader();
		else {
			return getRelationTabCfg(tabName).getTabConfig();
		}
	}

	public String[] getTabNames() {
		return this.orderedTabNameList.toArray(new String[] {});
	}

	/**
	 * Returns the known roles and relation types so that we can lookahead on
	 * them. LookaheadInformation is always for the topLevel of the browser, NOT
	 * for embedded Tabs!
	 */
	public LookaheadInfo getLookaheadInfo() {
		LookaheadInfo info = new LookaheadInfo();
		for (String s : orderedTabNameList) {
			// Embedded tabs and tabs with lookahead="false" are skipped.
			if (!isSubTab(s) && getRelationTabCfg(s).isRetrieveLookahead()) {
				String[] relations = getRelationTabCfg(s).getRelations();
				String[] systems = getRelationTabCfg(s).getSystems();
				String[] roles = getRelationTabCfg(s).getRoles();
				String[] types = getRelationTabCfg(s).getTypes();

				// The four arrays run in parallel, one slot per expand element, so a tab with two
				// expand children adds two entries.
				for (int j = 0; j < relations.length; j++) {
					info.addLookaheadEntry(roles[j], relations[j], systems[j], types[j]);
				}
			}
		}
		return info;
	}

	public Command[] getCommandsForTab(String tabname, String perspective, EntitySelection selection) {
		// Works only for top-level tabs; an embedded tab name throws because it has no
		// RelationTabConfig.
		return getRelationTabCfg(tabname).getAdditionalCommands(selection, perspective);
	}

	public boolean hasRelationTabCfg(String tabname) {
		return nameToRelationTabConfig.containsKey(tabname);
	}

	public void addSubTabConfig(TabConfig tabConfig, RelationBrowserConfig subConfig) {
		// Unlike addTab, this neither checks for null nor for a name already present.
		nameToEmbeddedRelationTab.put(tabConfig.getTabName(), subConfig);
		orderedTabNameList.add(tabConfig.getTabName());
	}

	public boolean isSubTab(String name) {
		return nameToEmbeddedRelationTab.containsKey(name);
	}

	public RelationBrowserConfig getSubTabConfig(String tabName) {
		return nameToEmbeddedRelationTab.get(tabName);
	}

	public void load(CfgNode relationview) {
		reloadOnStructureChange = Getter.getBooleanAttribute(relationview, "reloadOnStructureChange", false);
		for (int j = 0; j < relationview.getChildCount(); j++) {
			CfgNode node = relationview.getChildAt(j);
			// The TabConfig keeps a copy keyed "tabbed" for "tab" nodes, but node itself keeps its
			// key, so the checks below still see "tab".
			TabConfig tabConfig = new TabConfig(node);
			if (node.getKey().equals("relation")) {
				addGetRelatedTab(node, tabConfig);
			} else if (node.getKey().equals("tab")) {
				List<Command> commands = new ArrayList<Command>();
				// Commands are created only when the application is running; otherwise the list
				// stays empty, so configuration can be loaded without an application.
				if (Application.isInitialized()) {
					Command getRelatedInTab = Application.instance().getCommandFactory()
							.get("GetRelatedInTab", "", "", "");
					// Defaults are tabplacement "south", embedded "true" and enableTabs "true",
					// passed on as command parameters.
					String tabPlacement = node.getAttribute("tabplacement", "south");
					getRelatedInTab.getParameter().setParameter("tabplacement", tabPlacement);
					String embedded = node.getAttribute("embedded", "true");
					getRelatedInTab.getParameter().setParameter("embedded", embedded);
					String enableTabs = node.getAttribute("enableTabs", "true");
					getRelatedInTab.getParameter().setParameter("enableTabs", enableTabs);
					commands.add(getRelatedInTab);
				}
				// The embedded tab's header uses the core root type with "*" instead of a
				// browserview key.
				tabConfig.setConfig(new BrowserKey(CommonModelTypes.CORE_ROOT_TYPE, "*"));
				tabConfig.setOnActivateCommands(commands);

				// Only "relation" children of the tab are read; each becomes a top-level tab of
				// the nested config.
				CfgNode[] relations = node.getChildren("relation");
				RelationBrowserConfig subConfig = new RelationBrowserConfig(tabConfig);
				for (CfgNode relation : relations) {
					TabConfig subTabConfig = new TabConfig(relation);
					subConfig.addGetRelatedTab(relation, subTabConfig);
				}
				// Registered after the nested config is filled.
				addSubTabConfig(tabConfig, subConfig);
			} else
				throw new CfgRuntimeException(node, "Only tab and relation elements allowed here.");
		}
	}

	public boolean isReloadOnStructureChange() {
		return reloadOnStructureChange;
	}

	/**
	 * Parses one tab element: each expand child appends one value to each of the six lists, so
	 * index i refers to the same expand across roles, relations, types, systems, nonInteractive
	 * and filter.
	 */
	public static class RelationTabConfig {
		List<String> roles = new ArrayList<String>();
		List<String> relations = new ArrayList<String>();
		List<String> relationCommandType = new ArrayList<String>();
		List<String> systems = new ArrayList<String>();
		List<Boolean> nonInteractive = new ArrayList<Boolean>();
		List<AttributeExpression> filter = new ArrayList<AttributeExpression>();
		String browserName;
		private List<Command> onActivateCommands = new ArrayList<Command>();
		TabConfig tabConfig;
		private boolean reloadOnStructureChange;
		boolean retrieveLookahead;

		public boolean isRetrieveLookahead() {
			return retrieveLookahead;
		}

		public String getBrowserName() {
			return browserName;
		}

		public RelationTabConfig(TabConfig config) {
			super();
			this.tabConfig = config;
			CfgNode tabElement = config.getTabElement();
			// Lookahead defaults to true; reloadOnStructureChange defaults to false.
			retrieveLookahead = Getter.getBooleanAttribute(tabElement, "lookahead", true);
			reloadOnStructureChange = Getter.getBooleanAttribute(tabElement, "reloadOnStructureChange", false);
			if (tabElement.hasChild("expand")) {
				CfgNode[] expand = tabElement.getChildren("expand");
				for (CfgNode cfgNode : expand) {
					roles.add(cfgNode.getAttribute("role"));
					String relationType = cfgNode.getAttribute("relationType");
					relationCommandType.add(relationType);
					systems.add(cfgNode.getAttribute("relationSystem"));
					// Without a relation attribute the relation name falls back to relationType,
					// so relationType="X" gives relation "X" and type "X".
					relations.add(cfgNode.getAttribute("relation", relationType));
					// Missing noninteractive attribute counts as true.
					nonInteractive.add(Getter.getBooleanAttribute(cfgNode, "noninteractive", true));
					filter.add(AttributeExpression.getExpressionFromNode(cfgNode, "filter"));
				}
			}
			CfgNode browserview = tabElement.getChild("browserview");
			this.browserName = browserview.getAttribute("view");
			// The old <query> element is rejected in favour of <onactivate>
			if (tabElement.hasChild("query"))
				throw new CfgRuntimeException(tabElement, "<query> element is no longer supported, use <onactivate> with similar content instead.");
			// Commands are loaded with an empty perspective; getAdditionalCommands rebuilds them
			// later for the real perspective.
			Command[] commands = CommandElementLoader.loadOnActivateCommands(tabElement,"");
			onActivateCommands = new ArrayList<Command>(Arrays.asList(commands));
		}

		public String[] getTypes() {
			return relationCommandType.toArray(new String[] {});
		}

		public String[] getRoles() {
			return roles.toArray(new String[] {});
		}

		public String[] getRelations() {
			return relations.toArray(new String[] {});
		}

		public String[] getSystems() {
			return systems.toArray(new String[] {});
		}

		public Boolean[] getNonInteractive() {
			return nonInteractive.toArray(new Boolean[] {});
		}

		public Command[] getAdditionalCommands(EntitySelection selection, String perspective) {
			Command[] clones = new Command[onActivateCommands.size()];
			for (int i = 0; i < onActivateCommands.size(); i++) {
				Command command = onActivateCommands.get(i);
				// Rebuilds each stored command from its configuration node with the caller's
				// perspective instead of returning the stored instance, then hands the selection
				// to it.
				clones[i] = CommandElementLoader.getCommand(command.getConfiguration().getCfgNode(),false,perspective);
				clones[i].getMultiSelectionParameter(selection);
			}
			return clones;
		}

		public AttributeExpression getFilter(int index) {
			// Index follows expand order; an index at or past the number of expand elements throws
			// IndexOutOfBoundsException.
			return filter.get(index);
		}

		public TabConfig getTabConfig() {
			return tabConfig;
		}

		public boolean isReloadOnStructureChange() {
			return reloadOnStructureChange;
		}
	}

	/**
	 * Contains Lookahead information as parallel lists of roles, relations,
	 * systems and types
	 */
	public static class LookaheadInfo {
		List<String> roles = new ArrayList<String>();
		List<String> relations = new ArrayList<String>();
		List<String> systems = new ArrayList<String>();
		List<String> types = new ArrayList<String>();

		/**
		 * Appends to all four lists together so they stay the same length.
		 */
		public void addLookaheadEntry(String role, String relation, String system, String type) {
			roles.add(role);
			relations.add(relation);
			systems.add(system);
			types.add(type);
		}

		public String[] getRoles() {
			return roles.toArray(new String[] {});
		}

		public String[] getRelations() {
			return relations.toArray(new String[] {});
		}

		public String[] getSystems() {
			return systems.toArray(new String[] {});
		}
	}

	/**
	 * Sets up a relation tab: the browserview child gives the browser key, a GetRelated command is
	 * added when the application is running, and addTab then parses the element.
	 */
	void addGetRelatedTab(CfgNode tabElement, TabConfig tabConfig) {
		CfgNode browserElement = tabElement.getChild("browserview");

		BrowserKey key = BrowserKey.get(browserElement);
		List<Command> commands = new ArrayList<Command>();
		if (Application.isInitialized()) {
			Command getRelated = Application.instance().getCommandFactory()
					.get("GetRelated", "", "", "");
			commands.add(getRelated);
		}
		tabConfig.setConfig(key);
		tabConfig.setOnActivateCommands(commands);
		addTab(tabConfig);
	}
}
