/*
 * Holds the parsed settings of one browser view for one entity type: its columns, optional
 * "available" columns for a column chooser, lookahead relations, expand attributes, header and
 * collapse-header flags, and the command lists read from its configuration node. load() selects
 * the single class child whose "view" attribute matches, derives the entity type from the node key
 * and calls configure(), which fills the fields and keeps the node in config for later command and
 * link lookups. addColumn, setColumns, moveColumn, setVisible, enableDynamicColumns and
 * loadColumnConfig reset the visible-column cache and the two per-column lookup caches.
 * createNode() writes the state back as a node, and getLookaheadSessionConfiguration() merges this
 * view's settings with other types' configs and the "*" defaults into a SessionConfiguration.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.restful.ExpandAttributes;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BrowserConfig
{
   /**
    * Child element whose attribute key replaces the default icon attribute returned by
    * getIconAttribute.
    */
   public final static String ICONATTRIBUTE_ELEMENT = "iconattribute";
   /**
    * Child element holding extra columns; configure loads them into availableColumns, and
    * getColumnConfig and getCfgNodeForAttribute search them as well.
    */
   public final static String AVAILABLEATTRIBUTES_ELEMENT = "availableattributes";
   private static Logger log = Logger.getLogger(BrowserConfig.class);
   /**
    * Configured columns in display order, hidden and dynamic ones included; null until configure,
    * setColumns or loadColumnConfig runs, so the column methods need one of those first.
    */
   private List<ColumnConfig> allColumns;
   /**
    * Stays null when no availableattributes element was configured; getAvailableColumns then
    * returns a shared empty array.
    */
   private List<ColumnConfig> availableColumns;
   /**
    * Keys from the expandattributes element; the session configuration adds them as expand
    * attributes and, when the inflate setting is on, as visible ones.
    */
   private Set<AttributeKey> expandAttributes = new HashSet<AttributeKey>();
   private EntityType entityType;
   private IModelDataProvider provider;
   private EntityType relationType;
   /**
    * Node given to configure; null for a config that was only constructed, in which case the
    * command getters return empty arrays.
    */
   private CfgNode config;
   private String name;
   private AttributeKey iconAttribute;
   private boolean showTreeTableHeader;
   private boolean rowHighlightingEnabled;
   private boolean showCollapseHeader = false;
   private BrowserKey browserKey;
   /**
    * Lookahead role names grouped by the entity type they apply to; a type other than our own is
    * used only when a relation names a different system.
    */
   private Map<EntityType, Set<String>> lookaheadRelations = new HashMap<EntityType, Set<String>>();
   private boolean userModified = false;
   private boolean inheritConfig = true;
   /**
    * Stored and copied by getConfigCopy; this class does not compute or compare it.
    */
   private String initialConfigHash = "";
   private String collapseHeaderDisplay = "";
   private String collapseHeaderOpenedIcon = "";
   private String collapseHeaderClosedIcon = "";
   /**
    * Visible subset of allColumns, built lazily by getVisibleColums and set to null by each method
    * here that changes column order or visibility.
    */
   private ColumnConfig[] visibleColumnsCache = null;
   /**
    * When false, createNode leaves dynamic columns out of the stored node and lowers the stored
    * header column count to match.
    */
   private boolean persistDynamicColumns = true;
   private boolean fixedTreeColumn = false;
   private boolean sortable = true;
   private boolean filterable = true;
   private int treeColumnIndex = 0;
   /**
    * Caches for getColumnType and getKeyForColumn keyed by visible column index and entity type;
    * since the index refers to the visible columns, they are cleared together with
    * visibleColumnsCache whenever order or visibility changes.
    */
   Map<ColumnKey, AttributeType> mappedTypesCache = new HashMap<ColumnKey, AttributeType>();
   Map<ColumnKey, AttributeKey> mappedKeyCache = new HashMap<ColumnKey, AttributeKey>();
   /**
    * Remembers per attribute key whether the link element has a matching onlinkclick, including
    * negative answers; no method here clears it.
    */
   Map<AttributeKey, Boolean> linkConfigCache = new HashMap<AttributeKey, Boolean>();
   /**
    * Number of leading visible columns treated as header columns; read from headerColumCount with
    * a default of 1.
    */
   private int headerColumns;

   /**
    * Copies the map one level deep: each value set is copied, so later addLookaheadRelations calls
    * on the copy leave the source config's sets unchanged.
    */
   private void setLookaheadRelations(Map<EntityType, Set<String>> newLookaheadRelations) {
	   lookaheadRelations = new HashMap<EntityType, Set<String>>();
	   for (EntityType type : newLookaheadRelations.keySet()) {
		   lookaheadRelations.put(type, new HashSet<String>(newLookaheadRelations.get(type)));
	   }
   }
   
   public boolean isInheritConfig() {
      return inheritConfig;
   }
   
   public boolean isSortable() {
      return sortable;
   }
   public boolean isFilterable() {
      return filterable;
   }
   
   /**
    * Builds the expand description from the merged session configuration below, passing null to
    * its builder.
    */
   public ExpandAttributes buildExpandAttributes(){
      SessionConfiguration lookaheadConfig = getLookaheadSessionConfiguration();
      return lookaheadConfig.buildExpandAttributes(null);
   }
   /**
    * Merges every browser config registered under this view name with the "*" defaults into one
    * SessionConfiguration. Lookaheads come from the named configs, and default lookaheads only for
    * types whose named config gave none. Expand attributes gather from columns, available columns
    * and expandattributes elements; visible attributes are added only when the
    * inflate-only-browser-attributes setting is true.
    */
   public SessionConfiguration getLookaheadSessionConfiguration() {
      SessionConfiguration config = new SessionConfiguration();

      //Get the browser config for the view of the current config
      //This means either current one (if it has attributes)
      //OR the "attribute" view for the current entity type
      BrowserConfig currentConfigWithAttributes = this;
      // getAllColums needs allColumns to be set, so this method only works on a configured
      // instance.
      if (this.getAllColums().length == 0) {
         //No attributes in the current one: get the config of the "attribute" view
         currentConfigWithAttributes = Application.instance().getTypeConfigurationLoader().getBrowserConfig( getEntityType(), getName(), "attribute");
         if (currentConfigWithAttributes == null) {
            //If nothing found, use the current one
            currentConfigWithAttributes = this;
         }
      }

      //Grab all configs for the current name
      //We assume the keys are the same as the view name (e.g. "dashboard")
      BrowserConfig[] configs = Application.instance().getTypeConfigurationLoader().getBrowserConfigs(getName());

      //Get the default configs (registered under "*")
      BrowserConfig[] defaultConfigs = Application.instance().getTypeConfigurationLoader().getBrowserConfigs("*");

      //Entity types that have lookahead relations configured
      List<EntityType> typesWithLookahead = new ArrayList<EntityType>();

      //Set of entity types that were configured with the given view name
      List<EntityType> typesWithNamedBrowserConfig = new ArrayList<EntityType>();


      //Setting that controls if we should use visible attributes or not
      boolean visibleAttributesInformation = Application.instance().getBooleanSetting("inflate-only-browser-attributes", false);

      //First loop through configs to grab the entity types and lookahead information from those
      //browser configurations we found
      for (BrowserConfig browserConfig : configs) {
         //Entity type of the config
         EntityType type = browserConfig.getEntityType();

         //Add lookaheads
         Map<EntityType, Set<String>> lookaheads = browserConfig.getLookaheadMap();
         // A type counts as having lookaheads as soon as its map has a key, and such types are
         // then skipped in the default-lookahead loop below.
         if (lookaheads.isEmpty() == false) {
            typesWithLookahead.add(type);
         }
         for (EntityType lookaheadType : lookaheads.keySet()) {
            for (String name : lookaheads.get(lookaheadType)) {
               config.addLookaheadRelation(lookaheadType, name);
            }
         }

         //Store all listed entity types
         //This means we found a configuration for the view name
         if (browserConfig.getAllColums().length > 0) {
            // Only configs with at least one column mark their type as known; a named config
            // holding only lookaheads or expand attributes still lets the default columns be added
            // further down.
            typesWithNamedBrowserConfig.add(type);
         }

         //Add all columns as expand attributes of this type
         for (ColumnConfig columnConfig : browserConfig.getAllColums()) {
            AttributeKey key = columnConfig.getAttribute();
            config.addExpandAttributes(type, key);

            //If the config of the current bundle contains this column (by name)
            //add the attribute key as visible information to the SessionConfiguration
            if (columnConfig.getColumnName() != null &&
                  columnConfig.getColumnName().isEmpty() == false &&
                  currentConfigWithAttributes.getColumnConfig(columnConfig.getColumnName()) != null &&
               visibleAttributesInformation) {
               // Visibility is judged by column name in currentConfigWithAttributes, not in
               // browserConfig; for example a column named "state" of type T is marked visible
               // only if the current or fallback view also has a column named "state", found
               // through getColumnConfig.
               config.addVisibleAttribute(type, key);
            }
         }

         // Available columns are requested for expansion but never marked visible.
         for (ColumnConfig columnConfig : browserConfig.getAvailableColumns()) {
            AttributeKey key = columnConfig.getAttribute();
            config.addExpandAttributes(type, key);
         }

         //Add all the defined expand attributes via <expandattributes>
         for (AttributeKey key : browserConfig.getExpandAttributes()) {
            config.addExpandAttributes(browserConfig.getEntityType(), key);
            if (visibleAttributesInformation) {
               config.addVisibleAttribute(browserConfig.getEntityType(), key);
            }
         }
      }


      // Example: if the named configs give lookaheads only for type A, a default config for A adds
      // nothing here while a default config for type B adds all of its relations.
      for (BrowserConfig defaultConfig : defaultConfigs) {

         //If the entity type wasn't found in the list of configured ones
         if (typesWithLookahead.contains(defaultConfig.getEntityType()) == false) {
            //And as we probably didn't discover any other lookaheads:
            //Add the default lookaheads
            Map<EntityType, Set<String>> lookaheads = defaultConfig.getLookaheadMap();
            for (EntityType lookaheadType : lookaheads.keySet()) {
               for (String name : lookaheads.get(lookaheadType)) {
                  config.addLookaheadRelation(lookaheadType, name);
               }
            }
         }
      }

      // Inside this loop the columns of currentConfigWithAttributes are added once per default
      // config, each time under that default config's entity type.
      for (BrowserConfig browserConfig : defaultConfigs) {
         //And add all the <expandattributes> of the default browserconfigs
         for (AttributeKey key : browserConfig.getExpandAttributes()) {
            config.addExpandAttributes(browserConfig.getEntityType(), key);
            if (visibleAttributesInformation) {
               config.addVisibleAttribute(browserConfig.getEntityType(), key);
            }
         }

         //Add all the known attributes in the "attribute" view as expand attributes information
         for (ColumnConfig columnConfig : currentConfigWithAttributes.getAllColums()) {
            AttributeKey key = columnConfig.getAttribute();
            config.addExpandAttributes(browserConfig.getEntityType(), key);
            // Here visibility comes from the column's own visible or dynamic flag rather than from
            // a name match.
            if ((columnConfig.isVisible() || columnConfig.isDynamic()) && visibleAttributesInformation) {
               config.addVisibleAttribute(browserConfig.getEntityType(), key);
            }
         }

         for (ColumnConfig columnConfig : currentConfigWithAttributes.getAvailableColumns()) {
            AttributeKey key = columnConfig.getAttribute();
            config.addExpandAttributes(browserConfig.getEntityType(), key);
         }

         //If we know nothing about that entity type for the view name
         if (typesWithNamedBrowserConfig.contains(browserConfig.getEntityType()) == false) {

            //Also add the columns of the default configuration
            for (ColumnConfig columnConfig : browserConfig.getAllColums()) {
               AttributeKey key = columnConfig.getAttribute();
               config.addExpandAttributes(browserConfig.getEntityType(), key);

               //If the config of the current bundle contains this column (by name)
               //add the attribute key as visible information to the SessionConfiguration
               if (columnConfig.getColumnName() != null &&
                     columnConfig.getColumnName().isEmpty() == false &&
                     currentConfigWithAttributes.getColumnConfig(columnConfig.getColumnName()) != null &&
                  visibleAttributesInformation) {
                  config.addVisibleAttribute(browserConfig.getEntityType(), key);
               }
            }
         }
      }


      return config;
   }

   /**
    * Flattens the role names of all types into one array; a role listed for two types appears
    * twice, and order follows HashMap iteration.
    */
   public String[] getLookaheadRelations() {
	  ArrayList<String> rels = new ArrayList<String>();
	   
	  for (EntityType lookaheadType : lookaheadRelations.keySet()) {
		 rels.addAll(lookaheadRelations.get(lookaheadType));
	  }
	   
      return rels.toArray(new String[0]);
   }
   
   /**
    * Creates the set for a type on first use; adding the same role twice for one type keeps a
    * single entry.
    */
   public void addLookaheadRelations(EntityType type, String lookaheadRelation){
	   if(!lookaheadRelations.containsKey(type))
		   lookaheadRelations.put(type, new HashSet<String>());
	   lookaheadRelations.get(type).add(lookaheadRelation);
   }
   
   /**
    * Reads the stored node, so configure must have run first; returns null when no
    * selection-indicator child exists.
    */
   public AttributeKey getSelectionIndicator() {
      if(!config.hasChild("selection-indicator")) {
         return null;
      }
      return AttributeKey.getAttributeKey(config.getChild("selection-indicator"));
   }

   /**
    * Unlike getSelectionIndicator, returns false for an instance that was never configured.
    */
   public boolean hasConfigNode(String name)
   {
      if (config == null)
         return false;
      return config.hasChild(name);
   }

   /**
    * Retrieve the onclick commands by the given perspective
    * @param perspective
    * @return Command[]
    */
   public Command[] getOnClick(String perspective)
   {
      // This and the other command getters return an empty array instead of delegating when no
      // node was configured.
      if (config == null) {
         return new Command[] {};
      }
      return CommandElementLoader.loadOnClickCommands(config, perspective);
   }

   public Command[] getOnCellSelectionChange(String perspective)
   {
      if (config == null) {
         return new Command[] {};
      }
      return CommandElementLoader.loadOnCellSelectionChange(config, perspective);
   }

   public Command[] getOnHandleOpen(String perspective)
   {
      if (config == null) {
         return new Command[] {};
      }
      return CommandElementLoader.getOnHandleOpen(config, perspective);
   }

   public Command[] getOnEntityAdd(String perspective)
   {
      if (config == null) {
         return new Command[] {};
      }
      return CommandElementLoader.getOnEntityAdd(config, perspective);
   }

   public Command[] getOnDoubleClick(String perspective)
   {
      if (config == null) {
         return new Command[] {};
      }
      return CommandElementLoader.loadOnDoubleClickCommands(config, perspective);
   }
   
   /**
    * Loads the commands of an arbitrary child tag for the given perspective from the stored node.
    */
   public Command[] getCommands(String perspective, String commandTag){
      if (config == null) {
         return new Command[] {};
      }
      return CommandElementLoader.loadCommands(config, perspective, commandTag);
   }
   
   public EntityType getRelationType()
   {
      return relationType;
   }

   public EntityType getEntityType()
   {
      return entityType;
   }

   /**
    * Only the type, provider and key are set here; columns, flags and config stay unset until
    * configure, setColumns or loadColumnConfig is called.
    */
   public BrowserConfig(EntityType entityType, String viewName, IModelDataProvider provider)
   {
      this.entityType = entityType;
      this.provider = provider;
      browserKey = new BrowserKey(entityType, viewName);
   }
   
   /**
    * The class node key must be "<system>_<type>" with exactly one underscore and both parts
    * non-empty; for example "abc_Task" yields system "ABC" and type "Task", while "a_b_c" (three
    * parts) or "_Task" (empty system) raise CfgException.
    */
   public static BrowserConfig load(CfgNode classFileNode, final String browserviewName, IModelDataProvider provider) throws CfgException
   {
      if (!classFileNode.hasChild("class"))
      {
         // Unchecked exception for a wrong node kind, while bad content below raises the checked
         // CfgException.
         throw new IllegalArgumentException("wrong type of node (child node 'class' expected)");
      }

      CfgNode[] browserviewNodes = classFileNode.getChild("class").getChildren(new NodeFilter()
      {
         @Override
         public boolean accepts(CfgNode node)
         {
            if (!node.hasAttribute("view"))
            {
               return false;
            }

            if (node.getAttribute("view").equals(browserviewName))
            {
               return true;
            }

            return false;
         }
      });

      // Exactly one class child must carry a view attribute equal to browserviewName; zero or
      // several matches fail.
      if (browserviewNodes.length == 0)
      {
         throw new CfgException("no browserview defined for name '" + browserviewName + "'");
      }

      if (browserviewNodes.length > 1)
      {
         throw new CfgException("multiple child nodes with given browserview name");
      }

      // get SYSTEM and TYPE from node key --> "[SYSTEM]_[TYPE]"
      String classNodeKey = classFileNode.getKey();

      String[] systemAndType = classNodeKey.split("_");
      if (systemAndType.length != 2)
      {
         throw new CfgException("invalid node key (does not contain system and type delimited by '_')");
      }

      if (systemAndType[0].isEmpty() || systemAndType[1].isEmpty())
      {
         throw new CfgException("invalid system or type");
      }

      // The system part is upper-cased before lookup; the type part is used as written.
      EntityType entityType = EntityType.getInstance(systemAndType[0].toUpperCase(), systemAndType[1]);
      BrowserConfig browserConfig = new BrowserConfig(entityType, browserviewName, provider);
      browserConfig.configure(browserviewNodes[0]);

      return browserConfig;
   }

   public void configure(CfgNode config)
   {
      // relationType is set only when the relationType attribute is non-empty; the relation system
      // falls back to the entity's own system, and an empty attribute leaves relationType as it
      // was.
      String relationTypeName = config.getAttribute("relationType", "");
      String relationSystem = config.getAttribute("relationSystem", "");

      if (relationSystem.isEmpty())
      {
         relationSystem = entityType.getSystem();
      }

      if (!relationTypeName.isEmpty())
      {
         relationType = EntityType.getInstance(relationSystem, relationTypeName);
      }

      // Columns are rebuilt from the attribute children, and a later node with an attribute key
      // already present is dropped, so the first definition wins.
      allColumns = new ArrayList<ColumnConfig>();
      CfgNode[] nodes = config.getChildren("attribute");
      for (CfgNode node : nodes)
      {
         ColumnConfig column = ColumnConfig.load(node, entityType, provider);
         // allow only one ColumnConfig for same attribute
         if (!containsColumn(column.getAttribute()))
         {
            allColumns.add(column);
         }
      }
      
      // Available columns are deduplicated only among themselves, so an attribute may appear both
      // here and in allColumns.
      if(config.hasChild(AVAILABLEATTRIBUTES_ELEMENT)) {
    	  CfgNode[] availableAttributeNodes = config.getChild(AVAILABLEATTRIBUTES_ELEMENT).getChildren("attribute");
	      availableColumns = new ArrayList<ColumnConfig>(availableAttributeNodes.length);
	      for (CfgNode node : availableAttributeNodes)
	      {
	         ColumnConfig column = ColumnConfig.load(node, entityType, provider);
	         // allow only one ColumnConfig for same attribute
	         if (!containsAvailableColumn(column.getAttribute()))
	         {
	        	 availableColumns.add(column);
	         }
	      }
	      // An empty element is only logged; availableColumns stays an empty list rather than
	      // null, so hasAvailableColumns reports false for it.
	      if(availableColumns.isEmpty()) {
	    	  log.warn("empty <" + AVAILABLEATTRIBUTES_ELEMENT + "/> configured in " + this);
	      }
      }

      // Reset before reading so a second configure call without the element falls back to the
      // default icon.
      iconAttribute = null;
      if (config.hasChild(ICONATTRIBUTE_ELEMENT))
      {
         iconAttribute = AttributeKey.getAttributeKey(config.getChild(ICONATTRIBUTE_ELEMENT));
      }

      showTreeTableHeader = Getter.getBooleanAttribute(config, "showHeader", false);
      rowHighlightingEnabled = Getter.getBooleanAttribute(config,"highlightActiveRow", false);
      // The collapse header is switched on only when the element has a display attribute; the two
      // icons then default to the given paths.
      if (config.hasChild("collapse-header"))
      {
         CfgNode collapseHeader = config.getChild("collapse-header");
         if (collapseHeader.hasAttribute("display"))
         {
            showCollapseHeader = true;
            collapseHeaderDisplay = collapseHeader.getAttribute("display");
            collapseHeaderClosedIcon = collapseHeader.getAttribute("closedIcon", "icons/16x16/navigate_right.png" );
            collapseHeaderOpenedIcon = collapseHeader.getAttribute("openedIcon", "icons/16x16/navigate_down.png" );
         }
      }

      inheritConfig = Getter.getBooleanAttribute(config,"inherit", true);
      sortable = Getter.getBooleanAttribute(config,"sortable", true);
      filterable = Getter.getBooleanAttribute(config,"filterable", true);
      // header column count, default is one
      headerColumns = Getter.getIntAttribute(config, "headerColumCount", 1);

      if (config.hasChild("lookahead"))
      {
         CfgNode[] relations = config.getChild("lookahead").getChildren("relation");

         for (CfgNode relation : relations)
         {
            String lookahead = relation.getAttribute("role");
            // A relation whose system attribute equals our own system keeps our own type, even if
            // the relation names another type.
            EntityType lookaheadType = getEntityType();

            // use the relation's type if it names another system, else use our own type
            if (relation.hasAttribute("system") && !relation.getAttribute("system").equals(getEntityType().getSystem()))
            {
               EntityType targetType = EntityType.getEntityType(relation);
               lookaheadType = targetType;
            }

            addLookaheadRelations(lookaheadType,lookahead);
         }
      }

      // expandAttributes is added to, not replaced, so configuring the same instance twice merges
      // both key sets.
      if (config.hasChild("expandattributes"))
      {
         CfgNode[] attributes = config.getChild("expandattributes").getChildren("attribute");

         for (CfgNode attr : attributes)
         {
            AttributeKey key = AttributeKey.getAttributeKey(attr);

            expandAttributes.add(key);
         }
      }
      persistDynamicColumns = Getter.getBooleanAttribute(config,"persistDynamicColumns", true);
      fixedTreeColumn = Getter.getBooleanAttribute(config,"fixedTreeColumn", false);
      treeColumnIndex = Getter.getIntAttribute(config,"treeColumnIndex",0);
      // Stored last, after all parsing, so the command getters see the node only once
      // configuration completed.
      this.config = config;
   }

   /**
    * Linear scan using equals; configure calls it while filling allColumns to drop duplicates.
    */
   private boolean containsColumn(AttributeKey attribute)
   {
      for (ColumnConfig columnConfig : allColumns)
      {
         if (columnConfig.getAttribute().equals(attribute))
         {
            return true;
         }
      }
      return false;
   }
   
   private boolean containsAvailableColumn(AttributeKey attribute)
   {
      for (ColumnConfig columnConfig : availableColumns)
      {
         if (columnConfig.getAttribute().equals(attribute))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Synchronized with enableDynamicColumns; callers share the cached array until the next
    * invalidation.
    */
   public synchronized ColumnConfig[] getVisibleColums()
   {
      if (visibleColumnsCache != null)
         return visibleColumnsCache;
      List<ColumnConfig> result = new ArrayList<ColumnConfig>();
      for (ColumnConfig columnConfig : allColumns)
      {
         if (columnConfig.isVisible())
         {
            result.add(columnConfig);
         }
      }
      visibleColumnsCache = result.toArray(new ColumnConfig[0]);
      return visibleColumnsCache;
   }

   /**
    * Returns a new array on each call, so changing the array does not change allColumns, though
    * its elements are shared.
    */
   public ColumnConfig[] getAllColums()
   {
      return allColumns.toArray(new ColumnConfig[0]);
   }

   private static final ColumnConfig[] NO_AVAILABLE_COLUMNS = new ColumnConfig[0];
   /**
    * A shared empty constant is returned when nothing was configured, so callers always get a
    * non-null array.
    */
   public ColumnConfig[] getAvailableColumns()
   {
	  if(availableColumns == null) {
		  return NO_AVAILABLE_COLUMNS;
	  }
      return availableColumns.toArray(new ColumnConfig[0]);
   }
   
   /**
    * Included columns are loaded only by getColumnConfig, so this counts them only after such a
    * lookup ran with the chooser setting on.
    */
   public boolean hasAvailableColumns() {
	   if(availableColumns != null && !availableColumns.isEmpty() ) {
		  return true;
	   }
	   if(includedAvailableColumns != null && !includedAvailableColumns.isEmpty() ) {
		  return true;
	   }
	   return false;
   }

   public String getColumnDisplay(ColumnConfig config)
   {
      return config.getColumnDisplay(this,provider);
   }

   public String getName()
   {
      return browserKey.getView();
   }
   
   private Boolean useAvailableAttributes = null;
   private List<ColumnConfig> includedAvailableColumns = null;

   /**
    * Searches configured columns by exact name first; if none matches and the
    * browserconfig-columnchooser-use-availableattributes setting is true, it then searches
    * available columns and included columns in that order, otherwise returns null.
    */
   public ColumnConfig getColumnConfig(String columnName)
   {
      for (ColumnConfig column : allColumns)
      {
         //skip columns without a name
         if (column.getColumnName() != null && column.getColumnName().equals(columnName))
            return column;
      }
      
      // The setting is read once per instance and kept in useAvailableAttributes for later calls.
      if(useAvailableAttributes == null) {
		  useAvailableAttributes = Application.instance().getBooleanSetting("browserconfig-columnchooser-use-availableattributes", false);
	   }
	   if(useAvailableAttributes) {
		   if(availableColumns != null) {
			   for(ColumnConfig availableColumn :availableColumns) {
				   if(availableColumn.getColumnName().equals(columnName)) {
					   return availableColumn;
				   }
			   }
		   }
		   
		   // Included columns are loaded on first need and reused by later lookups and by
		   // hasAvailableColumns.
		   if(includedAvailableColumns == null) {
			   includedAvailableColumns = loadIncludedAvailableAttributes();
		   }
		   for (ColumnConfig column : includedAvailableColumns) {
			   if(column.getColumnName().equals(columnName)) {
				   return column;
			   }
		   }
	   }
      return null;
   }
   
   /**
    * For each include element, builds a key modifier from its name, system, identifier and form,
    * finds the included type's availableattributes config for this view name, and loads that
    * config's attribute children through loadAsInclude. Includes with no such config or no
    * availableattributes node are skipped; a missing own config or element yields an empty list.
    */
   private LinkedList<ColumnConfig> loadIncludedAvailableAttributes() {
	      LinkedList<ColumnConfig> includedAvailableColumns = new LinkedList<ColumnConfig>();
	      if(config == null) {
	    	  return includedAvailableColumns;
	      }
	      
	      //Get all default includes
	      CfgNode availableAttributesNode = CfgTools.getChild(config, "availableattributes");
	      if(availableAttributesNode == null) {
	    	  return includedAvailableColumns;
	      }
	      
	      CfgNode[] includeNodes = availableAttributesNode.getChildren("include");
	      if(includeNodes.length == 0) {
	    	  return includedAvailableColumns;
	      }
	      
	      for(CfgNode includeNode : includeNodes) {
	    	  EntityType includedType = EntityType.getEntityType(includeNode);
	    	  String includeName = includeNode.getAttribute("name", "");
	    	  String includeSystem = includeNode.getAttribute("system");
	    	  String includeIdentifier = includeNode.getAttribute("identifier", null);
	    	  String includeForm = includeNode.getAttribute("form", null);
	    	  AttributeKey keyModifier = AttributeKey.getInstance(includeName, includeSystem, includeIdentifier, includeForm);
	    	  
	    	  BrowserConfig includedConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(includedType, this.getName(), "availableattributes");
	    	  if(includedConfig == null) {
	    		  continue;
	    	  }
	    	  
	    	  CfgNode includeAvailableAttributesNode = CfgTools.getChild(includedConfig.getConfigNode(), "availableattributes");
	    	  if(includeAvailableAttributesNode == null) {
	    		  continue;
	    	  }
	    	  
	    	  for(CfgNode child: includeAvailableAttributesNode.getChildren("attribute")) {
	    		  ColumnConfig columnConfig = ColumnConfig.loadAsInclude(child, includedType, keyModifier, provider);
	    		  includedAvailableColumns.add(columnConfig);
	    	  }
	      }
	      
	      return includedAvailableColumns;
   }

   /**
    * Reads the stored node, so configure must have run; returns null when no popupmenu child
    * exists.
    */
   public CfgNode getPopupConfig()
   {
      if (!config.hasChild("popupmenu"))
         return null;
      return config.getChild("popupmenu");
   }

   /**
    * Returns the configured iconattribute
    * @return
    *  default is CommonModelTypes.ICON
    */
   public AttributeKey getIconAttribute()
   {
      if (iconAttribute == null)
      {
         return CommonModelTypes.ICON;
      }
      return iconAttribute;
   }

   /**
    * The label is the attribute type's label when non-empty, else the key name; the column is
    * appended at the end and the caches reset because visible indexes may shift.
    */
   public ColumnConfig addColumn(AttributeKey key, EntityType type, AttributeType attributeType)
   {
      String label = key.getName();
      if (attributeType.getLabel() != null && !attributeType.getLabel().isEmpty())
      {
         label = attributeType.getLabel();
      }
      ColumnConfig columnConfig = new ColumnConfig(100, "", label, key, type, false, false, attributeType, "default");
      allColumns.add(columnConfig);
      visibleColumnsCache = null;
      mappedTypesCache.clear();
      mappedKeyCache.clear();
      return columnConfig;
   }

   public BrowserKey getKey()
   {
      return browserKey;
   }

   /**
    * The array is copied into a new list, so later changes to the array do not affect this config;
    * the column objects themselves are shared.
    */
   public void setColumns(ColumnConfig[] newcolumns)
   {
      allColumns = new ArrayList<ColumnConfig>(Arrays.asList(newcolumns));
      visibleColumnsCache = null;
      mappedTypesCache.clear();
      mappedKeyCache.clear();
   }

   /**
    * Get the onDrop commands by the source and destination type
    * @param destination is the destination entity type 
    * @param source is the source entity type
    * @param perspective
    * @return Command[]
    */
   public Command[] getOnDropCommands(EntityType destination, EntityType source, String perspective)
   {
	   // Passes the stored node straight through, so the caller relies on configure having run.
	   return CommandElementLoader.getOnDropCommands(config, destination, source, perspective);
   }
   
   /**
    * Each column is cloned separately; one whose clone fails is logged and left out. The copy
    * re-runs configure on the same node and then overwrites its fields with this instance's
    * current values, so in-memory edits such as moved or hidden columns win over the node.
    * persistDynamicColumns, fixedTreeColumn, treeColumnIndex and userModified come from that
    * configure call or from field defaults.
    */
   public BrowserConfig getConfigCopy()
   {

      List<ColumnConfig> clonedColums = new ArrayList<ColumnConfig>();
      for (ColumnConfig columnConfig : allColumns)
      {
         try
         {
            clonedColums.add((ColumnConfig) columnConfig.clone());
         }
         catch (CloneNotSupportedException e)
         {
            log.fatal(columnConfig, e);
         }
      }
      ColumnConfig clonedConfig[] = clonedColums.toArray(new ColumnConfig[0]);

      BrowserConfig clone = new BrowserConfig(entityType, getName(), provider);

      if (config != null)
         clone.configure(config);
      clone.setRelationType(relationType);
      clone.setIconAttribute(iconAttribute);
      clone.setShowTreeTableHeader(showTreeTableHeader);
      clone.setRowHighlightingEnabled(rowHighlightingEnabled);
      clone.setShowCollapseHeader(showCollapseHeader);
      clone.setCollapseHeaderDisplay(collapseHeaderDisplay);
      clone.setCollapseHeaderClosedIcon(collapseHeaderClosedIcon);
      clone.setCollapseHeaderOpenedIcon(collapseHeaderOpenedIcon);
      clone.setColumns(clonedConfig);
      clone.setLookaheadRelations(lookaheadRelations);
      clone.setInheritConfig(inheritConfig);
      clone.setSortable(sortable);
      clone.setFilterable(filterable);
      clone.setHeaderColumns(headerColumns);
      clone.setInitialConfigHash(initialConfigHash);
      clone.setExpandAttributes(new HashSet<AttributeKey>(expandAttributes));
      return clone;

   }

   /**
    * Keeps the given set itself; getConfigCopy passes a fresh copy for that reason.
    */
   public void setExpandAttributes(Set<AttributeKey> expand) {
	   expandAttributes = expand;
   }
   /**
    * Returns the live set, so callers adding to it change this config.
    */
   public Set<AttributeKey> getExpandAttributes()
   {
      return expandAttributes;
   }

   public void setInheritConfig(boolean inheritConfig)
   {
      this.inheritConfig = inheritConfig;
   }
   
   public void setSortable(boolean sortable)
   {
      this.sortable = sortable;
   }
   public void setFilterable(boolean filterable)
   {
      this.filterable = filterable;
   }

   public void setRelationType(EntityType relationType)
   {
      this.relationType = relationType;
   }

   public void setIconAttribute(AttributeKey iconAttribute)
   {
      this.iconAttribute = iconAttribute;
   }

   public void setShowTreeTableHeader(boolean showHeader)
   {
      this.showTreeTableHeader = showHeader;
   }

   public void setRowHighlightingEnabled(boolean rowHighlightingEnabled)
   {
      this.rowHighlightingEnabled = rowHighlightingEnabled;
   }

   public void setBrowserKey(BrowserKey browserKey)
   {
      this.browserKey = browserKey;
   }

   /**
    * Each dynamic column is shown and given the entity for its display when the entity has its
    * attribute, and hidden otherwise; non-dynamic columns are left alone.
    */
   public synchronized void enableDynamicColumns(EntityHandle entity)
   {
      for (ColumnConfig columnConfig : allColumns)
      {
         if (columnConfig.isDynamic())
         {
            // only enable valid columns
            if (entity.hasAttribute(columnConfig.getAttribute()))
            {
               columnConfig.setVisible(true);
               columnConfig.setDynamicDisplay(entity);
            }
            else
               columnConfig.setVisible(false);
         }
      }
      visibleColumnsCache = null;
      mappedTypesCache.clear();
      mappedKeyCache.clear();
   }

   /**
    * Create a Node for the configuration.
    * 
    * @return
    */
   public CfgNode createNode()
   {
      // headerColumnsRemovedForStore counts dropped dynamic columns met while the visible columns
      // seen so far, this one included, are fewer than headerColumns. Example with headerColumns 2
      // and persistDynamicColumns false: for visible [D dynamic, A, B], D gives currentVisible 1 <
      // 2, so the stored headerColumCount is 1; for [A, D, B], D gives 2, not less than 2, so 2 is
      // stored.
      CfgNode config = getKey().createNode();
      int headerColumnsRemovedForStore = 0;
      int currentVisible = 0;
      for (ColumnConfig columnConfig : allColumns)
      {

         if (columnConfig.isVisible())
         {
            currentVisible++;
         }
         if (!persistDynamicColumns && columnConfig.isDynamic())
         {
            if (currentVisible < headerColumns)
            {
               headerColumnsRemovedForStore++;
            }
            continue;
         }
         config.addChild(columnConfig.createNode());
      }
      
      // Flags that configure defaults to true or false are always written, while
      // persistDynamicColumns, fixedTreeColumn and treeColumnIndex are written only when they
      // differ from those defaults.
      config.setAttribute("showHeader", Boolean.toString(showTreeTableHeader));
      config.setAttribute("highlightActiveRow", Boolean.toString(rowHighlightingEnabled));
      if (showCollapseHeader)
      {
         ListNode node = new ListNode("collapse-header");
         config.addChild(node);
         node.setAttribute("display", collapseHeaderDisplay);
         node.setAttribute("closedIcon", collapseHeaderClosedIcon);
         node.setAttribute("openedIcon", collapseHeaderOpenedIcon);
      }
      config.setAttribute("inherit", Boolean.toString(inheritConfig));
      config.setAttribute("sortable", Boolean.toString(sortable));
      config.setAttribute("filterable", Boolean.toString(filterable));
      config.setAttribute("headerColumCount", Integer.toString(headerColumns - headerColumnsRemovedForStore));
      if (!persistDynamicColumns)
      {
         config.setAttribute("persistDynamicColumns", "false");
      }
      if (fixedTreeColumn)
      {
         config.setAttribute("fixedTreeColumn", "true");
      }
      if (treeColumnIndex != 0)
      {
         config.setAttribute("treeColumnIndex", Integer.toString(treeColumnIndex));
      }
      return config;
   }
   
   /**
    * Replaces the columns with the node's attribute children under the given type; unlike
    * configure, duplicate keys are kept. Caches are reset and headerColumns is reread with a
    * default of 1.
    */
   public void loadColumnConfig(CfgNode node, EntityType type)
   {
      CfgNode[] nodes = node.getChildren("attribute");
      allColumns = new ArrayList<ColumnConfig>();
      for (CfgNode cfgNode : nodes)
      {
         allColumns.add(ColumnConfig.load(cfgNode, type,provider));
      }
      visibleColumnsCache = null;
      mappedTypesCache.clear();
      mappedKeyCache.clear();
      headerColumns = Getter.getIntAttribute(node, "headerColumCount", 1);
   }

   public boolean isUserModified()
   {
      return userModified;
   }

   public void setUserModified(boolean userModified)
   {
      this.userModified = userModified;
   }

   /**
    * Counts hidden columns among indexes 0 to pos inclusive of allColumns, so pos must be below
    * the column count; for visibility [true, false, true] and pos 1 the result is 1.
    */
   public int countHiddenColumns(int pos)
   {
      int counter = 0;
      for (int i = 0; i <= pos; i++)
      {
         if (!getAllColums()[i].isVisible())
         {
            counter++;
         }
      }
      return counter;
   }

   public void moveColumn(int from, int to)
   {
      moveColumn(from, to, true);
   }

   /**
    * Negative indexes throw, equal indexes do nothing. With considerHiddenColumns, both indexes
    * are shifted by the hidden columns up to them. Example: [A, h, B, C] with h hidden and
    * moveColumn(1, 2): from becomes 2 (B), to becomes 3, and after removing B the list [A, h, C]
    * gets B at 3, giving visible order A, C, B.
    */
   public void moveColumn(int from, int to, boolean considerHiddenColumns)
   {
      if (from <= -1 || to <= -1)
      {
         throw new IllegalArgumentException("<0 is no valid index");
      }
      if (from == to)
         return;
      int offsetFrom = 0;
      int offsetTo = 0;
      if (considerHiddenColumns)
      {
         offsetFrom = countHiddenColumns(from);
         offsetTo = countHiddenColumns(to);
      }
      ColumnConfig movedConfig = getAllColums()[from + offsetFrom];
      allColumns.remove(movedConfig);
      allColumns.add(to + offsetTo, movedConfig);
      visibleColumnsCache = null;
      mappedTypesCache.clear();
      mappedKeyCache.clear();
   }

   /**
    * The column is an index into the visible columns. Outside edit mode the resolved key is cached
    * per column and entity type; edit mode always resolves anew and stores nothing, and an
    * out-of-range index logs a warning and yields NULL_KEY.
    */
   public AttributeKey getKeyForColumn(int column, EntityHandle e, boolean editMode)
   {
      ColumnKey key = new ColumnKey(column, e.getEntity().getType());
      if (!editMode)
      {
         AttributeKey result = mappedKeyCache.get(key);
         if (result != null)
            return result;
      }

      ColumnConfig[] cols = getVisibleColums();
      if (column >= 0 && column < cols.length)
      {
         AttributeKey k = cols[column].getColumnKey(column, e.getEntity().getType(), getName(), editMode);
         if (!editMode)
         {
            mappedKeyCache.put(key, k);
         }

         return k;
      }
      log.warn("Try to access column index " + column + " of " + cols.length + " columns!");
      return AttributeKey.NULL_KEY;
   }

   /**
    * Get all commands enabled for file drop event.
    * @param perspective
    * @return Command[]
    */
   public Command[] getOnFileDrop(String perspective)
   {
      if (config == null)
      {
         return new Command[] {};
      }
      return CommandElementLoader.loadOnFileDropCommands(config, perspective);
   }

   public Command[] getOnHeaderExpand(String perspective)
   {
      if (config == null)
      {
         return new Command[] {};
      }
      return CommandElementLoader.loadOnHeaderExpand(config, perspective);
   }

   /**
    * Get all commands enabled for text drop event.
    * @param perspective
    * @return Command[]
    */
   public Command[] getOnStringDrop(String perspective)
   {
      if (config == null)
      {
         return new Command[] {};
      }

      return CommandElementLoader.loadOnStringDropCommands(config, perspective);
   }
   
   public Command[] getOnMailDrop(String perspective)
   {
      if (config == null)
      {
         return new Command[] {};
      }

      return CommandElementLoader.loadOnMailDropCommands(config, perspective);
   }


   public boolean isShowTreeTableHeader()
   {
      return showTreeTableHeader;
   }
   
   /**
    * The per-view flag counts only when the GUI settings put highlighting per browser view;
    * otherwise the global setting decides.
    */
   public boolean isRowHighlightingEnabled()
   {
      if (GuiSettings.isRowhighlightingPerBrowserView())
      {
         return rowHighlightingEnabled;
      }
      return GuiSettings.isRowhighlightingEnabled();
   }

   /**
    * Sums the sizes of all columns, hidden ones included.
    */
   public int getTableWidth()
   {
      ColumnConfig[] columns = getAllColums();

      int size = 0;

      for (ColumnConfig config : columns)
      {
         size += config.getColumnSize();
      }

      return size;
   }

   public String getInitialConfigHash()
   {
      return initialConfigHash;
   }

   public void setInitialConfigHash(String hash)
   {
      this.initialConfigHash = hash;
   }

   @Override
   public String toString()
   {
      return "<browserview>[name=" + browserKey.getView() + ", browserKey=" + browserKey + ", type=" + entityType + "]";
   }

   public boolean isShowCollapseHeader()
   {
      return showCollapseHeader;
   }

   public void setShowCollapseHeader(boolean showCollapseHeader)
   {
      this.showCollapseHeader = showCollapseHeader;
   }

   public String getCollapseHeaderDisplay()
   {
      return collapseHeaderDisplay;
   }

   public void setCollapseHeaderDisplay(String collapseHeaderName)
   {
      this.collapseHeaderDisplay = collapseHeaderName;
   }

   public String getCollapseHeaderOpenedIcon()
   {
      return collapseHeaderOpenedIcon;
   }

   public void setCollapseHeaderOpenedIcon(String collapseHeaderOpenedIcon)
   {
      this.collapseHeaderOpenedIcon = collapseHeaderOpenedIcon;
   }

   public String getCollapseHeaderClosedIcon()
   {
      return collapseHeaderClosedIcon;
   }

   public void setCollapseHeaderClosedIcon(String collapseHeaderClosedIcon)
   {
      this.collapseHeaderClosedIcon = collapseHeaderClosedIcon;
   }

   /**
    * A column counts as sortable when its sort direction is anything other than "default", so
    * getSortDirection must not return null.
    */
   public List<ColumnConfig> getSortableColumns()
   {
      LinkedList<ColumnConfig> result = new LinkedList<ColumnConfig>();
      for (ColumnConfig columnConfig : allColumns)
      {
         if (!columnConfig.getSortDirection().equals("default"))
         {
            result.add(columnConfig);
         }
      }

      return result;
   }

   /**
    * Each overlayicon element becomes one provider: DefaultIconOverlay when it has no class
    * attribute, otherwise the named class loaded through ResourceLoader and built with its
    * no-argument constructor. Any failure is wrapped in a CfgRuntimeException naming the node, so
    * no partial list is returned.
    */
   public IOverlayProvider[] getOverlayConfig()
   {
      CfgNode[] nodes = config.getChildren("overlayicon");
      List<IOverlayProvider> configs = new ArrayList<>();

      for (CfgNode cfgNode : nodes)
      {
         try
         {
            IOverlayProvider provider;
            if (!cfgNode.hasAttribute("class"))
            {
               provider = new DefaultIconOverlay();
            }
            else
            {
               provider = ((IOverlayProvider) ResourceLoader.getInstance().getResourceLoader().loadClass(cfgNode.getAttribute("class")).newInstance());
            }
            provider.setCfgNode(cfgNode);
            configs.add(provider);
         }
         catch (Exception e)
         {
            throw new CfgRuntimeException(cfgNode, "Unable to load overlayicon element", e);
         }

      }
      return configs.toArray(new IOverlayProvider[0]);
   }

   public CfgNode getConfigNode()
   {
      return config;
   }

   /**
    * Goes through this config so the visible-column and lookup caches are reset after the change.
    */
   public void setVisible(ColumnConfig config, boolean visible)
   {
      config.setVisible(visible);
      visibleColumnsCache = null;
      mappedTypesCache.clear();
      mappedKeyCache.clear();
   }

   /**
    * Compares by identity, not equals, and returns -1 when the object is not one of this config's
    * columns.
    */
   public int getColumnIndex(ColumnConfig c)
   {
      for (int i = 0; i < getAllColums().length; i++)
      {
         if (getAllColums()[i] == c)
            return i;
      }
      return -1;
   }

   public int getHeaderColumns()
   {
      return headerColumns;
   }

   public void setHeaderColumns(int headerColumns)
   {
      this.headerColumns = headerColumns;
   }

   /**
    * The column must be a valid index into the visible columns; each result is cached per column
    * and entity type until the columns change.
    */
   public AttributeType getColumnType(int column, EntityType type)
   {

      ColumnKey key = new ColumnKey(column, type);
      AttributeType cached = mappedTypesCache.get(key);
      if (cached != null)
         return cached;

      AttributeType t = getVisibleColums()[column].getColumnType(column, type, getName());
      mappedTypesCache.put(key,t);
      return t;
   }

   /**
    * Returns no commands when the replacement value is null or empty, nothing is configured, or
    * there is no link element; otherwise collects the commands of every onlinkclick whose key
    * equals the given key.
    */
   public Command[] getOnLinkClick(String perspectiveName, AttributeKey key, String replacementValue)
   {
      if (replacementValue == null || replacementValue.isEmpty())
         return new Command[] {};
      if (config == null)
      {
         return new Command[] {};
      }

      if (!config.hasChild("link"))
      {
         return new Command[] {};
      }

      CfgNode linkNode = config.get("link");
      // The link node is copied before its placeholders are filled, so the stored configuration
      // keeps the "${command.parameter}" text for later calls.
      linkNode = linkNode.copy(null);
      linkNode.fillAttributeReplacements("${command.parameter}", replacementValue);
      CfgNode[] onlinkclicks = linkNode.getChildren("onlinkclick");
      List<Command> collectedCommands = new ArrayList<Command>();
      for (CfgNode onlinkclick : onlinkclicks)
      {
         AttributeKey currentKey = AttributeKey.getAttributeKey(onlinkclick);
         if (currentKey.equals(key))
         {
            collectedCommands.addAll(Arrays.asList(CommandElementLoader.loadCommands(onlinkclick, perspectiveName, "command")));
         }
      }

      return collectedCommands.toArray(new Command[0]);
   }

   /**
    * The answer, true or false, is memoized per key in linkConfigCache, so the node is scanned
    * once per key.
    */
   public boolean hasOnLinkClick(AttributeKey key)
   {
      if (linkConfigCache.containsKey(key))
         return linkConfigCache.get(key);
      if (config == null)
      {
         linkConfigCache.put(key, false);
         return false;
      }
      if (!config.hasChild("link"))
      {
         linkConfigCache.put(key, false);
         return false;
      }
      CfgNode linkNode = config.get("link");
      CfgNode[] onlinkclicks = linkNode.getChildren("onlinkclick");
      for (CfgNode onlinkclick : onlinkclicks)
      {
         AttributeKey currentKey = AttributeKey.getAttributeKey(onlinkclick);
         if (currentKey.equals(key))
         {
            linkConfigCache.put(key,true);
            return true;
         }
      }
      linkConfigCache.put(key, false);
      return false;
   }

   public void setPersistDynamicColumns(boolean persistDynamicColumns)
   {
      this.persistDynamicColumns = persistDynamicColumns;
   }

   public boolean isPersistDynamicColumns()
   {
      return persistDynamicColumns;
   }

   public boolean isFixedTreeColumn()
   {
      return fixedTreeColumn;
   }

   public void setFixedTreeColumn(boolean fixedTreeColumn)
   {
      this.fixedTreeColumn = fixedTreeColumn;
   }

   public int getTreeColumnIndex()
   {
      return treeColumnIndex;
   }

   public void setTreeColumnIndex(int treeColumnIndex)
   {
      this.treeColumnIndex = treeColumnIndex;
   }

    /**
    * Get the cfg node with the given target attribute as edit or column config value
    * @param targetAttribute is the cfg node attribute
    * @return CfgNode
    */
    public CfgNode getCfgNodeForAttribute(AttributeKey targetAttribute){
         
      // Reads the raw node rather than allColumns, so an attribute that configure dropped as a
      // duplicate can still match. A node matches on its own key or on the key of its edit child;
      // the first match among attribute children, then availableattributes children, is returned,
      // else null.
      CfgNode[] nodes = config.getChildren("attribute");
      for (CfgNode node : nodes)
      {
        AttributeKey key = AttributeKey.getAttributeKey(node);
        // Compare key
        if (key.equals(targetAttribute))
        {
           return node;
        }
        else {
           // Compare edit key
           if (node.hasChild("edit")) {
              AttributeKey editKey = AttributeKey.getAttributeKey(node.getChild("edit"));
              if(editKey.equals(targetAttribute)) {
                 return node;
              }
           }
        }   
      }
      
      if (config.hasChild(AVAILABLEATTRIBUTES_ELEMENT)) {
         CfgNode[] availableAttributeNodes = config.getChild(AVAILABLEATTRIBUTES_ELEMENT).getChildren("attribute");
         for (CfgNode node : availableAttributeNodes)
         {
           AttributeKey key = AttributeKey.getAttributeKey(node);
           if (key.equals(targetAttribute))
           {
              return node;
           }
           else {
              // Compare edit key
              if (node.hasChild("edit")) {
                 AttributeKey editKey = AttributeKey.getAttributeKey(node.getChild("edit"));
                 if(editKey.equals(targetAttribute)) {
                    return node;
                 }
              }
           }   
         } 
      }
   
      return null;
  }

   /**
    * Returns the live map; getLookaheadSessionConfiguration only reads it.
    */
   public Map<EntityType, Set<String>> getLookaheadMap()
   {
      return lookaheadRelations;
   }
   
   /**
    * Cache key pairing a visible column index with an entity type; equal pairs find the same
    * cached type or attribute key.
    */
   static class ColumnKey {
      int column;
      EntityType type;
      int hashCache = -1;

      ColumnKey(int column, EntityType type) {
         this.column = column;
         this.type = type;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;

         ColumnKey columnKey = (ColumnKey) o;

         if (column != columnKey.column) return false;
         if (type != null ? !type.equals(columnKey.type) : columnKey.type != null) return false;

         return true;
      }

      @Override
      public int hashCode() {
         // The hash is memoized, using -1 to mean not yet computed; a key whose hash is -1 is
         // simply recomputed on each call.
         if(hashCache != -1) {
            return hashCache;
         }
         int result = column;
         result = 31 * result + (type != null ? type.hashCode() : 0);
         hashCache = result;
         return result;
      }
   }

    /**
    * Get the first visible column in the column config
    * @return index
    *           returns -1 if none found
    */
   public int getFirstVisibleColumnIndex() {
      // The returned index refers to allColumns, which includes hidden columns, not to the visible
      // columns.
      for (int i = 0; i < allColumns.size(); i++) {
         ColumnConfig columnConfig = allColumns.get(i);
         if (columnConfig.isVisible()) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Return all the colums marked as dynamic
    * @return
    */
   public ColumnConfig[] getDynamicColumns()
   {
      // Dynamic columns are returned in allColumns order whether or not they are currently
      // visible.
      ColumnConfig[] configs = getAllColums();
      List<ColumnConfig> dynamicColumns = new ArrayList<ColumnConfig>();
      for (ColumnConfig columnConfig : configs)
      {
         if (columnConfig.isDynamic())
         {
            dynamicColumns.add(columnConfig);
         }
      }

      return dynamicColumns.toArray(new ColumnConfig[0]);
   }
}
