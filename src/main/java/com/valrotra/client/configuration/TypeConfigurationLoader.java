/*
 * Loads and keeps the client-side settings for entity browsers (column layouts per entity type and
 * view), relation browsers, forms and stored preset dialogs, and builds the context menus for
 * browser tables. initBrowserConfig reads the "classes" node in two passes, first creating browser
 * configs and registering lookahead and expand attributes with the session configuration, then
 * creating relation browser configs, and finally keeping a hashed copy of each browser config as
 * its default. Lookups try the exact type and view first, then search along the type's parents and
 * "*" views, and last generate and store a six-column default. User edits replace entries in the
 * live map and notify listeners; the restore methods put copies of the stored defaults back.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.Application;
import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.webservice.ClientRuntimeException;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.CommonModelTypes;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.KeyFilter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.NodeVisitor;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class TypeConfigurationLoader  {
	/**
	 * Property names for the two events fireBrowserConfigChange sends, always CHANGING first and
	 * then CHANGED; listeners subscribe to either name through addBrowserConfigListener.
	 */
	public static final String BROWSER_CONFIG_CHANGING = "browserConfigChanging";
	public static final String BROWSER_CONFIG_CHANGED = "browserConfigChanged";
	public static final String CLASSES_ELEMENT = "classes";
	public static final String EXPANDATTRIBUTES_ELEMENT = "expandattributes";
	/**
	 * Name of an application boolean setting, false by default; when true, browser columns and
	 * "attribute" children of view nodes are also registered as expand attributes with the session
	 * configuration.
	 */
	public static final String INFLATE_ONLY_USED_ATTRIBUTES_ELEMENT = "inflate-only-used-attributes";
	
	/**
	 * Column attributes for buildDefaultBrowser, which reads the first six entries by index, so
	 * this array must keep at least six.
	 */
	private AttributeKey[] defaultHeaders = {CommonModelTypes.DISPLAYED_NAME,CommonModelTypes.DESCRIPTION, CommonModelTypes.CREATOR,
			CommonModelTypes.CREATION_DATE,
			CommonModelTypes.OWNER, CommonModelTypes.LAST_MODIFIED};
	private static Logger log = Logger.getLogger(TypeConfigurationLoader.class);
	/**
	 * getEntityTypesToElementsMap returns this live map itself, so callers see and change the same
	 * instance.
	 */
	private Map<EntityType, CfgNode> entityTypes = new ConcurrentHashMap<>();
	private static TypeConfigurationLoader instance = null;
	private boolean initalized = false;
	/**
	 * Live browser configs keyed by entity type and view; entries are replaced by user changes and
	 * restores, and added lazily when a lookup has to generate a default.
	 */
	private Map<BrowserKey, BrowserConfig> browserConfig = new ConcurrentHashMap<>();
	/**
	 * Relation browser configs from the second pass of initBrowserConfig, keyed by type and the
	 * relationview "view" attribute, which defaults to "default".
	 */
	private Map<BrowserKey, RelationBrowserConfig> relationBrowserConfig = new ConcurrentHashMap<>();
	/**
	 * Form overrides set through setFormConfiguration, keyed by the config's dialog path;
	 * getFormConfiguration looks them up by the lower-cased path.
	 */
	private Map<String, FormConfig> formConfigurations = new ConcurrentHashMap<>();
	/**
	 * Copies of browser configs as first loaded or generated; the restore methods copy from here
	 * again, so these entries themselves are never handed out.
	 */
	private Map<BrowserKey, BrowserConfig> defaultBrowserConfig = new ConcurrentHashMap<>();
	private CfgNode clientConfigNode;
	private IModelDataProvider provider;
  /**
   * Placeholder config for a null view, built on first use by getBrowserConfig(EntityType, String)
   * and then reused.
   */
  BrowserConfig EMPTY;
	
	/**
	 * initBrowserConfig later reads the "classes" child of this node, and the provider maps class
	 * keys to entity types.
	 */
	public TypeConfigurationLoader(CfgNode clientConfigNode, IModelDataProvider provider) {
		this.clientConfigNode = clientConfigNode;
		this.provider = provider;
	}
	
	/**
	 * Declared after the constructor, but Java runs field initializers before the constructor
	 * body, so this support object is ready before any listener can be added.
	 */
	private PropertyChangeSupport browserConfigSupport = new PropertyChangeSupport(this);

	public void addBrowserConfigListener(String propertyName, PropertyChangeListener listener) {
		browserConfigSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removeBrowserConfigListener(String propertyName, PropertyChangeListener listener) {
		browserConfigSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Listeners get null as the old value.
	 */
	public void addUserConfiguration(CfgNode cfgNode) {
		addUserConfiguration(cfgNode, null);
	}
	
	/**
	 * Applies a stored user column layout to the config for the node's key: it takes the live
	 * entry if present, otherwise resolves one, which may come from a parent type or the "*" view
	 * or may be a newly generated default. It then loads the columns, marks the config
	 * user-modified and fires a change.
	 */
	public void addUserConfiguration(CfgNode cfgNode, BrowserConfig oldConfig) {
		if (cfgNode == null) return;
		BrowserKey key = BrowserKey.get(cfgNode);
		// Stored layouts for types the server does not report are dropped with an info log.
		if( !ServerApi.getClient().containsType(key.getType()) )
		{
		  log.info("Ignoring user configuration for missing type "+key);
		  return;
		}
		
		BrowserConfig clone = null;
		if( browserConfig.containsKey(key) )
		  clone = browserConfig.get( key );
		else
		{
		  try
		  {
		    // Any failure while resolving is logged and leaves clone null, so the stored layout is
		    // then ignored.
		    clone = getBrowserConfig(key);
		  }
		  catch( Exception ex )
		  {
		    log.warn(ex,ex);
		  }
		}
		
		if( clone != null )
		{
		  // Example: a stored layout for (Doc, "search") that resolves to the config of (Root,
		  // "*") gets a re-keyed copy stored under (Doc, "search"); changing the resolved config
		  // directly would alter the shared one for every type that inherits it.
		  if( clone.getKey() != null && !clone.getKey().equals(key) )
		  {
		    clone = clone.getConfigCopy();
		    clone.setBrowserKey(key);
	      browserConfig.put( key,clone );
		  }
      clone.loadColumnConfig(cfgNode,key.getType());
      clone.setUserModified(true);
		
			fireBrowserConfigChange(oldConfig, clone);
			
			// With the setting on, the "attribute" children of the user node are added to the
			// client's expand set as well.
			if (Application.instance().getBooleanSetting(INFLATE_ONLY_USED_ATTRIBUTES_ELEMENT, false))
			{
			  // add to remote expand set
		    loadExpandConfig(cfgNode, clone.getEntityType(),ServerApi.getClient().getClientTypeConfiguration());
			}
		}
	}

	

	/**
	 * Reads the class entries from the "classes" node. All browser configs are built in the first
	 * pass and all relation configs in the second; the loop at the end records default copies only
	 * for configs that exist at that point.
	 */
	public void initBrowserConfig(final SessionConfiguration serverSessionConfiguration) {
		CfgNode classesCfg = clientConfigNode.getChild(CLASSES_ELEMENT);
		
		// process class configurations first
		classesCfg.visitChildren(new NodeVisitor() {
			@Override
			public void visit(CfgNode node) {
				// The "default" child is skipped in both passes.
				if (node.getKey().equals("default")) {
					// skip
				} else {
					CfgNode classCfg = node.getChild("class");
					try {
						// Keys have the form system_class; a CfgException falls back to explicit
						// "system" and "type" attributes on the class node, while the two runtime
						// exceptions only log and skip the entry.
						EntityType key = entityTypeFromKey(node.getKey(), provider);
						addBrowserConfig(classCfg, key, serverSessionConfiguration);
					} catch (CfgException ex) {
						log.error("Entity type does not exist in meta model:"+node.getKey());
						log.error(ex.getMessage(), ex);
						if (classCfg.hasAttribute("system") && classCfg.hasAttribute("type")) {
							log.info("Loading type from explicit system and type settings in the class node: "+EntityType.getEntityType(classCfg));
							addBrowserConfig(classCfg, EntityType.getEntityType(classCfg), serverSessionConfiguration);
						}
					}
					catch( CfgRuntimeException cfgEx )
					{
					  log.error("Entity type does not exist in meta model:"+node.getKey());
            log.error(cfgEx.getMessage(), cfgEx);
					}
					catch( ClientRuntimeException crEx )
					{
	          log.error("initBrowserConfig: Entity type does not exist in meta model:"+node.getKey());
					}
				}
			}
		});
		// process relation browser configuration on second pass
		classesCfg.visitChildren(new NodeVisitor() {
			@Override
			public void visit(CfgNode node) {
				if (node.getKey().equals("default")) {
					// skip
				} else {
					CfgNode classCfg = node.getChild("class");
					try {
						EntityType key = entityTypeFromKey(node.getKey(),provider);
						
						addRelationBrowserConfig(classCfg, key);
					} catch (CfgException ex) {
						log.error("Entity type does not exist in meta model:"+node.getKey());
						log.error(ex.getMessage(), ex);
						if (classCfg.hasAttribute("system") && classCfg.hasAttribute("type")) {
							log.info("Loading type from explicit system and type settings in the class node: "+EntityType.getEntityType(classCfg));
							addRelationBrowserConfig(classCfg,EntityType.getEntityType(classCfg));
						}
					}
					catch( CfgRuntimeException cfgEx )
					{
            log.error("Entity type does not exist in meta model:"+node.getKey());
            log.error(cfgEx.getMessage(), cfgEx);
					}
					catch( ClientRuntimeException crEx )
					{
	          log.error("initBrowserConfig: Entity type does not exist in meta model:"+node.getKey());
					}
				}
			}
		});
		// Each loaded config stores the hash of its own serialized node as its initial hash, and a
		// copy becomes its default for later restores.
		Iterator<BrowserKey> it = browserConfig.keySet().iterator();
		while (it.hasNext()) {
			BrowserKey k = it.next();
			BrowserConfig config = browserConfig.get(k);
			// remember default config for reset
			CfgNode n = config.createNode();
			String hash = CfgTools.createHash(n);
			config.setInitialConfigHash( hash );
			// use a copy of BrowserConfiguration, possible overwritten later by
			// stored user configurations.
			putDefaultBrowserConfig(k, config.getConfigCopy());
		}
	}

	/**
	 * Clears only the static instance reference; the maps of an existing loader are left
	 * unchanged.
	 */
	public static void reset() {
		instance = null;
	}


	/**
	 * Returns the live configs for one view name across all types, in the map's unspecified
	 * iteration order; the array is empty if no config uses the view.
	 */
	public BrowserConfig[] getBrowserConfigs( String name )
	{
		Iterator<BrowserKey> browserConfigKeys = browserConfig.keySet().iterator();
		List<BrowserConfig> results = new ArrayList<>();
		while (browserConfigKeys.hasNext()) {
			BrowserKey browserKey = browserConfigKeys.next();
			if (browserKey.getView().equals(name)) {
				results.add(browserConfig.get(browserKey));
			}
		}
		return results.toArray(new BrowserConfig[0]);
	}

	/**
	 * Same as getBrowserConfigs, but it reads the stored defaults, not the live configs.
	 */
	public BrowserConfig[] getDefaultBrowserConfigs( String name ){
		Iterator<BrowserKey> browserConfigKeys = defaultBrowserConfig.keySet().iterator();
		List<BrowserConfig> results = new ArrayList<>();
		while (browserConfigKeys.hasNext()) {
			BrowserKey browserKey = browserConfigKeys.next();
			if (browserKey.getView().equals(name)) {
				results.add(defaultBrowserConfig.get(browserKey));
			}
		}
		return results.toArray(new BrowserConfig[0]);
	}

	/**
	 * Stores the config under its own key, replacing any entry, and fires with a null old value;
	 * with the inflate setting on, the attribute of every column is added to the client's expand
	 * set.
	 */
	public void setBrowserConfig(BrowserConfig config) {
		config.setUserModified(true);
		putBrowserConfig(config.getKey(), config);
		fireBrowserConfigChange(null, config);
		ColumnConfig[] colums = config.getAllColums();
		if (Application.instance().getBooleanSetting(INFLATE_ONLY_USED_ATTRIBUTES_ELEMENT, false))
		{
			for (int i = 0; i < colums.length; i++) {
				ServerApi.getClient().getClientTypeConfiguration().addExpandAttributes(config.getEntityType(), colums[i].getAttribute());
			}
		}
		
	}


	/**
	 * Only when debug logging is on, a key whose type's system has no loaded adapter logs a
	 * warning with a stack trace; the entry is stored in every case.
	 */
	private void putDefaultBrowserConfig(BrowserKey key,BrowserConfig config)
	{
		if( log.isDebugEnabled() )
		{
			EntityType type = key.getType();
			if( type != null && !ServerApi.getClient().containsAdapter(type.getSystem()))
				log.warn(StringUtils.getStackTraceString(new IllegalArgumentException("Encountered via unknown adapter/type in "+key)));
		}
  	defaultBrowserConfig.put(key,config);
	}
	
	private void putBrowserConfig(BrowserKey key,BrowserConfig config)
	{
		if( log.isDebugEnabled() )
		{
			EntityType type = key.getType();
			if( type != null && !ServerApi.getClient().containsAdapter(type.getSystem()))
				log.warn(StringUtils.getStackTraceString(new IllegalArgumentException("Encountered via unknown adapter/type in "+key)));
		}
		browserConfig.put(key,config);
	}
	
	/**
	 * PropertyChangeSupport sends no event when the old and new values are non-null and equal, so
	 * passing the same config as both old and new notifies nobody.
	 */
	public void fireBrowserConfigChange(BrowserConfig oldConfig, BrowserConfig newConfig) {
		browserConfigSupport.firePropertyChange(BROWSER_CONFIG_CHANGING, oldConfig, newConfig);
		browserConfigSupport.firePropertyChange(BROWSER_CONFIG_CHANGED, oldConfig, newConfig);
	}

	/**
	 * Distinct view names in order of first appearance; the contains check on the list makes this
	 * quadratic in the number of keys.
	 */
	public String[] getBrowserNames() {
		Iterator<BrowserKey> browserConfigKeys = browserConfig.keySet().iterator();
		List<String> results = new ArrayList<>();
		while (browserConfigKeys.hasNext()) {
			BrowserKey browserKey = browserConfigKeys.next();
			if (!results.contains(browserKey.getView())) {
				results.add(browserKey.getView());
			}
		}
		return results.toArray(new String[0]);
	}

	public BrowserConfig restoreBrowserConfig(BrowserKey key) {
		return restoreBrowserConfig(key, null);
	}

	/**
	 * When a default exists for the exact key, a copy of it replaces the live entry; otherwise the
	 * default of (type, "*") is copied and re-keyed. Returns null and changes nothing when neither
	 * default exists.
	 */
	public BrowserConfig restoreBrowserConfig(BrowserKey key, BrowserConfig oldConfig) {
    BrowserConfig browser = defaultBrowserConfig.get(key);

		if (browserConfig != null && browser != null) {

			if (oldConfig == null) {
				// When the caller gives no old value, the current resolution is copied so that
				// listeners get a separate snapshot; the lookup itself can generate and store a
				// default config if nothing resolves.
				oldConfig = getBrowserConfig(key);
				if (oldConfig != null) {
					oldConfig = oldConfig.getConfigCopy();
				}
			}

      BrowserConfig restoredConfig = browser.getConfigCopy();
			putBrowserConfig(key, restoredConfig);
			fireBrowserConfigChange(oldConfig, restoredConfig);
			
			return restoredConfig;
			
		} else {
			// Example: restoring (Doc, "search") with no default of its own copies the default of
			// (Doc, "*"), sets its key to (Doc, "search") and stores it.
			BrowserKey parentKey = new BrowserKey(key.getType(), "*");
			if (oldConfig == null) {
				oldConfig = getBrowserConfig(parentKey);
				if (oldConfig != null) {
					oldConfig = oldConfig.getConfigCopy();
				}
			}

			BrowserConfig parentConfig = defaultBrowserConfig.get(parentKey);
			if (parentConfig == null) {
				return null;
			} else {
				parentConfig = parentConfig.getConfigCopy();
				parentConfig.setBrowserKey(key);
				putBrowserConfig(key, parentConfig);
				fireBrowserConfigChange(oldConfig, parentConfig);
        return parentConfig;
			}
		}
	}

	/**
	 * Only user-modified configs are restored. Iterating over a ConcurrentHashMap key set while
	 * restoreBrowserConfig writes to the map does not throw, because its iterators are weakly
	 * consistent.
	 */
	public void restoreConfigurationDefaults() {
		Iterator<BrowserKey> it = browserConfig.keySet().iterator();
		while (it.hasNext()) {
			BrowserKey key = it.next();
      BrowserConfig browser = browserConfig.get(key);

			if (browser.isUserModified()) {
				restoreBrowserConfig(key);
			}
		}
	}
	
	
	/**
	 * After this call getFormConfiguration rebuilds each form from the application configuration.
	 */
	public void restoreFormDefaults() {
		// clear all dialog configuration data to restore initial defaults.
		formConfigurations.clear();
	}

	
	/**
	 * The key has the form system_class and is split at the first underscore, so "A_B_C" gives
	 * system "A" and class "B_C". A key with no underscore throws CfgException, as an unknown
	 * system does.
	 */
	private EntityType entityTypeFromKey(String key, IModelDataProvider provider) throws CfgException {
		if (key.indexOf('_') < 0) {
			throw new CfgException("Invalid class key: "+key);
		}
		String system = key.substring(0, key.indexOf('_'));
		String clazz = key.substring(key.indexOf('_') + 1, key.length());
		return provider.getModelEntityType(system, clazz);
	}
	
	/**
	 * An unknown type yields just itself, without the root type. For a known type the list comes
	 * from the server in its order, with the common root type appended at the end when it is
	 * missing, so root views are always tried last.
	 */
	private EntityType[] getParents(EntityType type) {
		if (!ServerApi.getClient().containsType(type)) {
			return new EntityType[] {type};
		}
		// iterate all parents and fetch their configurations.
		EntityType[] allParents = ServerApi.getClient().getAllParents(type);
		ArrayList<EntityType> list = new ArrayList<>(Arrays.asList(allParents));
		if (!list.contains(CommonModelTypes.COMMON_ROOT_TYPE)) {
			// always add root browser configuration.
			list.add(CommonModelTypes.COMMON_ROOT_TYPE);
		}

		return list.toArray(new EntityType[0]);
	}

	public Map<EntityType, CfgNode> getEntityTypesToElementsMap() {
		return entityTypes;
	}

	
	public BrowserConfig getBrowserConfig(EntityType type, String view, String containedElementName) {
		return getBrowserConfig(type, view, containedElementName, isPreferParents(type, view));
	}

	

	/**
	 * Keeps the last parent in getParents order that has an exact config for the view (usually the
	 * root type once it is appended) and prefers parents only if that config's node sets
	 * resolveAlongParentTypesFirst to true. A null view never prefers parents.
	 */
	private boolean isPreferParents(EntityType type, String view) {
		boolean preferParents = false;
		if (view != null) {
			EntityType[] parents = getParents(type);
			BrowserConfig topLevelConfig = null;

			for (EntityType parent : parents) {
				BrowserKey key = new BrowserKey(parent, view);
				if (browserConfig.containsKey(key)) {
					topLevelConfig = browserConfig.get(key);
				}
			}
			if (topLevelConfig != null) {
				CfgNode configNode = topLevelConfig.getConfigNode();
				if (configNode != null && Getter.getBooleanAttribute(configNode, "resolveAlongParentTypesFirst", false)) {
					preferParents = true;
				}
			}
		}
		return preferParents;
	}

	/**
	 * For each parent, the exact view is tried before its "*" view. A config is accepted if it
	 * does not inherit or if it holds the named child element. Example with parents Doc, Base,
	 * Root and view "search": (Doc,search), (Doc,*), (Base,search) and so on; with preferParents
	 * the "*" keys are skipped until a second pass.
	 */
	private BrowserConfig getBrowserConfig(EntityType type, String view, String containedElementName, boolean preferParents) {
		if (view == null) {
			view = "*";
		}
		EntityType[] parents = getParents(type);

		for (EntityType parent : parents) {

			BrowserConfig config;
			BrowserKey key = new BrowserKey(parent, view);
			BrowserKey defaultKey = new BrowserKey(parent, "*");

			if (browserConfig.containsKey(key)) {
				config = browserConfig.get(key);
				// An inheriting config only counts if it has the requested element, such as
				// "attribute" for columns or "popupmenu" for context menus; otherwise the search
				// goes on to more general keys.
				if (!config.isInheritConfig() || config.hasConfigNode(containedElementName)) {
					return config;
				}
			}
			
			if (!preferParents && browserConfig.containsKey(defaultKey)) {
				config = browserConfig.get(defaultKey);
				if (!config.isInheritConfig() || config.hasConfigNode(containedElementName)) {
					return config;
				}
			}
		}
		// The second pass passes false, so this recursion goes at most one level deep.
		if (preferParents) {
			return getBrowserConfig(type, view, containedElementName, false);
		}
		return null;
	}

	public BrowserConfig getBrowserConfig(BrowserKey key) {
		return getBrowserConfig(key.getType(), key.getView());
	}
	
	/**
	 * Never returns null: a null view gives the shared one-column placeholder, an exact key is
	 * returned as it is, then the parent search runs, and last a generated default is stored and
	 * returned.
	 */
	public BrowserConfig getBrowserConfig(EntityType type, String view) {

    if( view == null )
    {
      if( EMPTY == null )
      {
        EMPTY = new BrowserConfig(CommonModelTypes.COMMON_ROOT_TYPE,"empty",provider);
        EMPTY.setColumns(new ColumnConfig[] { new ColumnConfig(1, " ", " ", CommonModelTypes.DISPLAYED_NAME,
            CommonModelTypes.COMMON_ROOT_TYPE, false, false, new AttributeType(CommonModelTypes.DISPLAYED_NAME.getName()),
            "default") });
        EMPTY.setRelationType(CommonModelTypes.COMMON_ROOT_TYPE);
      }
      return EMPTY;
    }
    
		if (browserConfig.containsKey(new BrowserKey(type, view))) {
			return browserConfig.get(new BrowserKey(type, view));
		}


		// try to extend configuration for an unknown view from the '*' configuration - but only if the view is not known
		BrowserConfig cfg = getBrowserConfig(type, view, "attribute");
		if (cfg != null) {
			return cfg;
		}

		if (log.isDebugEnabled())
		{
			log.debug("Browser configuration for "+type+"/"+view+" not found, return default config.");
		}
		// The generated config is stored under the exact key, so the next call finds it directly.
		cfg = addDefaultBrowser(view, type);
		return cfg;
	}

	/**
	 * A copy also goes into the defaults, so a later restore for this key brings back the
	 * generated layout.
	 */
	private BrowserConfig addDefaultBrowser(String view, EntityType type) {
		BrowserConfig cfg;
		cfg = buildDefaultBrowser(view, type);
		putBrowserConfig( new BrowserKey(type,view), cfg );
		putDefaultBrowserConfig(new BrowserKey(type,view), cfg.getConfigCopy() );
		return cfg;
	}

	/**
	 * Builds one ColumnConfig per default attribute, in defaultHeaders order, each using the
	 * common root type and an AttributeType named after that attribute.
	 */
	private BrowserConfig buildDefaultBrowser(String view, EntityType type) {
		ColumnConfig[] config = new ColumnConfig[6];
		for (int i = 0; i < config.length; i++) {
			config[i] = new ColumnConfig(100, "", "", defaultHeaders[i],  CommonModelTypes.COMMON_ROOT_TYPE, false, false, new AttributeType(defaultHeaders[i].getName()), "default");
		}
		BrowserConfig cfg = new BrowserConfig(type, view,provider);
		cfg.setColumns(config);

		return cfg;
	}

	/**
	 * Each "browserview" child becomes a config for its "view" attribute, "expandattributes"
	 * children and "static-lookahead" roles go to the session configuration, and the class node
	 * itself becomes the "*" config when no browserview declares view "*".
	 */
	private void addBrowserConfig(final CfgNode classCfg, final EntityType type, final SessionConfiguration serverSessionConfiguration) {
		// A one-element array lets the anonymous visitor set a flag, since Java lambdas and inner
		// classes can only capture effectively final locals.
		final boolean[] defaultConfigFound = new boolean[1];
		
		classCfg.visitChildren(new KeyFilter("browserview"), new NodeVisitor() {
			
			@Override
			public void visit(CfgNode node) {
				if (node.getAttribute("view").equals("*")) {
					defaultConfigFound[0] = true;
				}
				loadBrowserConfig(node, type, null, serverSessionConfiguration);
			}
		});
		
		classCfg.visitChildren(new KeyFilter(EXPANDATTRIBUTES_ELEMENT), new NodeVisitor() {
			
			@Override
			public void visit(CfgNode node) {				
				loadExpandConfig(node, type, serverSessionConfiguration);
			}
		});
		
		
		CfgNode[] staticRelations = classCfg.getChildren("static-lookahead");
		for (CfgNode staticRelation : staticRelations) {
			serverSessionConfiguration.addStaticRelation(type, staticRelation.getAttribute("role"));
		}
		
		// if no default config was defined create one to use the default columns.
		if (!defaultConfigFound[0]) {
			// The class node itself is passed as the view node, so its own children configure the
			// "*" browser.
			loadBrowserConfig(classCfg, type, "*", serverSessionConfiguration);
		}
	}


	/**
	 * Registers each "attribute" child as an expand attribute for the type; a node without such
	 * children adds nothing.
	 */
	private void loadExpandConfig(CfgNode config, EntityType type, SessionConfiguration serverSessionConfiguration) {
		CfgNode[] nodes = config.getChildren("attribute");
		
		for (CfgNode node : nodes) {
			AttributeKey key = AttributeKey.getAttributeKey(node);
			
			serverSessionConfiguration.addExpandAttributes( type, key );
		}
	}
	
	/**
	 * A null viewName means the node's own "view" attribute is used. The new config is stored
	 * under the key it reports, which replaces any earlier config with that key.
	 */
	private void loadBrowserConfig(CfgNode config,final EntityType type,
	                               String viewName,
                                 SessionConfiguration serverSessionConfiguration)
	{
	  if( viewName == null )
	    viewName = config.getAttribute("view");
	  
	  BrowserConfig aBrowserConfig = new BrowserConfig(type, viewName,provider);
		if( config.hasChild("lookahead"))
		{
			CfgNode[] relations = config.getChild("lookahead").getChildren("relation");
			for (CfgNode relation : relations) {
				String lookahead = relation.getAttribute("role");
				EntityType lookaheadType = type;
				// Example: for a type of system X, a relation with system="Y" is registered for
				// the type named by the relation's own attributes, while one with system="X" or no
				// system uses the config's type.
				if(relation.hasAttribute("system") && !relation.getAttribute("system").equals(type.getSystem()))
					lookaheadType = EntityType.getEntityType(relation);
				serverSessionConfiguration.addLookaheadRelation(lookaheadType,lookahead);
			}
		}
		// With the inflate setting on, the view node's own "attribute" children are expanded;
		// "availableattributes" is added only when the column-chooser setting is also on, whereas
		// explicit "expandattributes" is applied below in every case.
		if (Application.instance().getBooleanSetting(INFLATE_ONLY_USED_ATTRIBUTES_ELEMENT, false)){
			// add to remote expand set
			loadExpandConfig(config, type, serverSessionConfiguration);
			
			if (Application.instance().getBooleanSetting("browserconfig-columnchooser-use-availableattributes", false))
			{
				CfgNode availableAttributes = CfgTools.getChild(config, "availableattributes");
				if (availableAttributes != null)
				{
					// add to remote expand set
					loadExpandConfig(availableAttributes, type, serverSessionConfiguration);
				}
			}
		}
		CfgNode explicitExpandAttributes = CfgTools.getChild(config, EXPANDATTRIBUTES_ELEMENT);	
		if (explicitExpandAttributes != null)
		{
			loadExpandConfig(explicitExpandAttributes, type, serverSessionConfiguration);
		}
		aBrowserConfig.configure(config);
		putBrowserConfig( aBrowserConfig.getKey(), aBrowserConfig );
	}
	

	/**
	 * Returns the first exact (parent, view) config among the parents, leaving out the type
	 * itself, or null.
	 */
	private BrowserConfig getParentBrowserConfig(EntityType type, String view) {
		EntityType[] parents = getParents(type);
		for (EntityType parent : parents) {
			if (parent.equals(type)) {
				continue;
			}
			BrowserKey key = new BrowserKey(parent, view);
			if (browserConfig.containsKey(key)) {
				return browserConfig.get(key);
			}
		}
		return null;
	}
	
	/**
	 * One config per "relationview" child; two children with the same view replace each other, and
	 * the last one wins.
	 */
	private void addRelationBrowserConfig(CfgNode element, final EntityType type) {
		if (!element.hasChild("relationview")) {
			return;
		}
		CfgNode[] relationviews = element.getChildren("relationview");
		for (CfgNode relationview : relationviews) {
			String view =relationview.getAttribute("view", "default");
			RelationBrowserConfig configObj = new RelationBrowserConfig();
			configObj.load(relationview);
			relationBrowserConfig.put(new BrowserKey(type, view), configObj);
		}
	}

	/**
	 * A null or empty name means "default". Lookup order: exact (type, name), then the first
	 * parent with that name, then the first parent with "default", and last a new empty config,
	 * which is not stored, so the result is never null.
	 */
	public RelationBrowserConfig getRelationBrowserConfig(EntityType type, String name) {
		if (name == null || name.isEmpty()) {
			name = "default";
		}
		if (relationBrowserConfig.containsKey(new BrowserKey(type, name))) {
			return relationBrowserConfig.get(new BrowserKey(type, name));
		}else{
			RelationBrowserConfig result = getParentRelConfFor(type, name);
			if (result != null) {
				return result;
			}
			// For "default" the fallback would only repeat the previous search, so it is skipped
			// and result stays null.
			if (!name.equals("default")) {
				result = getParentRelConfFor(type, "default");
			}
			if (result != null) {
				return result;
			}
			log.debug("No relation browser configuration found for "+ type +":"+name);
			return new RelationBrowserConfig();
		}
	}
	
	private RelationBrowserConfig getParentRelConfFor(EntityType type, String name) {
		EntityType[] parents = getParents(type);
		for (EntityType parent : parents) {
			if (relationBrowserConfig.containsKey(new BrowserKey(parent, name))) {
				return relationBrowserConfig.get(new BrowserKey(parent, name));
			}
		}
		return null;
	}
	
	/**
	 * Returns the context menu for a browser table.
	 * 
	 * @param context
	 *            The current {@link IGuiContext context}.
	 * @param selection
	 *            The current {@link EntitySelection selection}.
	 * @param browserName
	 *            The browser view to retrieve the context menu from.
	 * @param staticCommands
	 *            Optional {@link Command commands}
	 * @param perspective
	 *            The current perspective.
	 * @return The context menu or null.
	 */
	public com.valrotra.client.gui.ContextMenu getPopupForBrowser(IGuiContext context, EntitySelection selection, String browserName, Command[] staticCommands,
	                                                          String perspective) {
		return getPopupForBrowser(context, selection, browserName, staticCommands, false, perspective);
	}
	public com.valrotra.client.gui.ContextMenu getPopupForBrowser(IGuiContext context, EntitySelection selection, String browserName, Command[] staticCommands,
	                                                          boolean staticCommandsOnTop,
	                                                          String perspective) {
		return getPopupForBrowser(context, selection, browserName, staticCommands, staticCommandsOnTop, null, null, false, perspective);
	}
	
		/**
	 * Returns the context menu for a browser table.
	 * Optionally extended with commands for a cell in a table.
	 * 
	 * @param context
	 *            The current {@link IGuiContext context}.
	 * @param selection
	 *            The current {@link EntitySelection selection}.
	 * @param browserName
	 *            The browser view to retrieve the context menu from.
	 * @param staticCommands
	 *            Optional {@link Command commands}
	 * @param cellCommands
	 *            Optional command nodes for a special cell in a table.
	 * @param cellParameters
	 *            Command parameters to be used, i.e., table cell information.
	 * @param perspective
	 *            The current perspective.
	 * @return The context menu or null.
	 */
	public com.valrotra.client.gui.ContextMenu getPopupForBrowser(IGuiContext context, EntitySelection selection, String browserName, Command[] staticCommands,
	                                                          boolean staticCommandsOnTop,
	                                                          CfgNode[] cellCommands, Map<String, TableCellInfo> cellParameters,
	                                                          boolean cellCommandsOnTop,
	                                                          String perspective) {
		
		// Cell commands form their own menu; the separator goes after them when they are on top
		// and before them otherwise, so it always sits between the cell items and the rest.
		com.valrotra.client.gui.ContextMenu cellContext;
		if (cellCommands != null && cellCommands.length != 0) {

			// Whenever cellCommands is non-empty, cellParameters must contain a "tableCellInfo"
			// entry, because its row, column and browser are read without a null check.
			TableCellInfo info = cellParameters.get("tableCellInfo");
			int column = info.getColumn();
			int row = info.getRow();
			IBrowser browser = info.getBrowser();
			Object value = browser.getValueAt(row, column);
			ListNode popup = new ListNode("popupmenu");
			if (!cellCommandsOnTop) {
				popup.addChild(new ListNode("separator"));
			}
			// Row and column appear 1-based in the title: row 0, column 2 give "1" and "3".
			String display = Translations.get("browser.popup.cellmenu.display", "" + (row + 1), "" + (column + 1));
			String tooltip = Translations.get("browser.popup.cellmenu.description", "" + value);
			List<CfgNode> cellMenuItems = getCellMenu(cellCommands, display, tooltip);
			for (CfgNode cellMenuItem : cellMenuItems) {
				popup.addChild(cellMenuItem);
			}
			if (cellCommandsOnTop) {
				popup.addChild(new ListNode("separator"));
			}
			cellContext = com.valrotra.client.gui.ContextMenu.get(context, null, perspective, selection, null, new CfgNode[] { popup }, cellParameters, true, getContextMenuString(null));
		} else {
			cellContext = null;
		}				
		

		// Resolves the config for the selected entity's type with "popupmenu" as the required
		// element; it is null when nothing is selected.
		BrowserConfig config = getBrowserConfig(selection, browserName);
		CfgNode[] popupConfig = getPopupConfig(config);

		// getPopupConfig returns a one-element array whenever a config resolves, so null is
		// returned only when no config resolves and no static or cell commands are given.
		if ((popupConfig == null || popupConfig.length == 0) && (staticCommands == null || staticCommands.length == 0) && (cellCommands == null || cellCommands.length == 0)) {
			return null;
		}
		
		com.valrotra.client.gui.ContextMenu contextMenu = com.valrotra.client.gui.ContextMenu.get(context, staticCommands, perspective, selection, null, popupConfig, cellParameters, true, getContextMenuString(config), staticCommandsOnTop);
		
		// On top, the cell components are inserted at index 0 in reverse, so the original order
		// stays: for A, B, C it inserts C, then B, then A, giving A, B, C ahead of the existing
		// items. Otherwise they are appended.
		if (cellContext != null) {
			Component[] components = cellContext.getComponents();
			if (cellCommandsOnTop) {
				for (int i=components.length-1; i>=0; i--) {
					Component component = components[i];
					contextMenu.add(component, 0);
				}
			} else {
				for (Component component : components) {
					contextMenu.add(component);
				}
			}
		}
		
		return contextMenu;
	}

	private BrowserConfig getBrowserConfig(EntitySelection selection, String browserName) {
		if (selection.getSelection() == null || selection.getSelection().getEntity() == null) {
			return null;
		}
		return getBrowserConfig(selection.getSelection().getEntity().getType(), browserName, "popupmenu");
	}

	/**
	 * Outside development mode this is the config's own popup node. In development, a configured
	 * extension node gets copies of the config's popup children added to it, with a separator
	 * between the two groups when both have entries.
	 */
	private CfgNode[] getPopupConfig(BrowserConfig config) {
		if (!Application.isDevelopment()) {
			return getDefaultPopupConfig(config);
		}

		CfgNode extension = GuiGetter.getNode(Application.getContext(), Application.getLocal(), "development-browser-selectionpopup-extension");
		if (extension == null) {
			return getDefaultPopupConfig(config);
		}
		if (config == null) {
			return new CfgNode[] { extension };
		}

		CfgNode configPopup = config.getPopupConfig();

		if (configPopup != null) {
			if (extension.getChildCount() != 0 && configPopup.getChildCount() != 0) {
				extension.addChild(new ListNode("separator"));
			}
			Collection<CfgNode> children = configPopup.getChildren();
			for (CfgNode child : children) {
				extension.addChild(child.copy(null));
			}
		}

		return new CfgNode[] { extension };
	}
	
	/**
	 * Commands whose parent sets submenu="false" stay at the top level. All others, including
	 * commands without a parent, go into one submenu titled menuTitle, which is added last and
	 * only when it has entries. Example: a (parent submenu=false) and b (no parent) give [a,
	 * submenu{b}].
	 */
	private List<CfgNode> getCellMenu(CfgNode[] staticCellCommands, String menuTitle, String toolTip) {
		List<CfgNode> resultNodes = new ArrayList<>();

		ListNode cellSubmenu = new ListNode("submenu");
		cellSubmenu.setAttribute("name", menuTitle);
		if (toolTip != null) {
			cellSubmenu.setAttribute("description", toolTip);
		}
		for (CfgNode staticCellCommand : staticCellCommands) {
			if (staticCellCommand.getParent() == null || !staticCellCommand.getParent().getAttribute("submenu", "true").equals("false")) {
				cellSubmenu.addChild(staticCellCommand.copy(null));
			} else {
				resultNodes.add(staticCellCommand.copy(null));
			}
		}
		if (cellSubmenu.getChildCount()>0) {
			resultNodes.add(cellSubmenu);
		}

		return resultNodes;

	}

	/**
	 * No config gives an empty array; otherwise the single element is the config's popup node,
	 * which may be null.
	 */
	private CfgNode[] getDefaultPopupConfig(BrowserConfig config) {
		if (config == null) {
			return new CfgNode[] {};
		}
		CfgNode popupConfig = config.getPopupConfig();
		return new CfgNode[] { popupConfig };
	}
	
	/**
	 * The menu is identified as "static" when there is no config, and by the config key's text
	 * otherwise.
	 */
	private String getContextMenuString(BrowserConfig config) {
		return config == null ? "static" : config.getKey().toString();
	}


	/**
	 * A null path throws. A stored override is returned by lower-cased path; otherwise a new
	 * FormConfig is built from the "dialog" child of the resolved node and returned without being
	 * cached. Any failure while resolving is logged and gives null.
	 */
	public FormConfig getFormConfiguration(String path) {
		if (path == null) {
			throw new CfgRuntimeException("dialog attribute not set!");
		}
		
		// Locale.ENGLISH keeps lower-casing independent of the default locale, so keys built on
		// different machines match.
		String lowerPath = path.toLowerCase(Locale.ENGLISH);
		if (formConfigurations.containsKey(lowerPath)) {
			return formConfigurations.get(lowerPath);
		}

		// The path given is tried as it is and is lowered only if it does not resolve:
		// "Forms/Edit" falls back to "forms/edit".
		if (!Application.getConfiguration().getRoot().canResolve(path)) {
			path = lowerPath;
		}

		CfgNode node = null;
		try {
			node = Getter.getNodeForPath(Application.getConfiguration(), path).getChild("dialog");
		}
		catch (Throwable ex) {
			log.error(ex.getMessage(), ex);
			return null;
		}

		String hash = CfgTools.createHash(node);

		return new FormConfig(node, hash, lowerPath);
	}

	/**
	 * Only nodes with key "dialog" are accepted. The entry is stored under config.getDialogPath(),
	 * while restoreFormConfiguration and hasFormConfiguration use the given path unchanged, so
	 * callers must pass the same case.
	 */
	public void setFormConfiguration(FormConfig config) {
		CfgNode dialogNode = config.getDialogNode();
		if (!dialogNode.getKey().equals("dialog")) {
			throw new IllegalArgumentException("Not a dialog element!");
		}
		formConfigurations.put(config.getDialogPath(), config);
		
	}

	public void restoreFormConfiguration(String path) {
		formConfigurations.remove(path);
	}

	public boolean hasFormConfiguration(String path) {
		return formConfigurations.containsKey(path);
	}
	
	/**
	 * Null means the presets are not loaded yet; they are filled by setStoredUserDialogs or
	 * reloadFormDefaults.
	 */
	List<Entity> storedUserDialogs = null;
	
	/**
	 * Loads presets lazily, only while the CORE adapter is logged in. Returns the first stored
	 * preset whose parsed "Data" has matching "command" and "path" attributes, skips entries that
	 * fail to parse, and otherwise returns a new empty Dialog, never null.
	 */
	public Dialog getPresetDialog(String name, String dialogConfigPath) {
		if (storedUserDialogs == null && ServerApi.getClient().isAdapterLoggedIn("CORE")) {
			reloadFormDefaults();
		}
		if (storedUserDialogs != null) {
			for (Entity entity : storedUserDialogs) {
				try {
					CfgNode node = CfgTools.fromString(entity.getStringAttribute("Data"));
					if (node.getAttribute("command").equals(name) && node.getAttribute("path").equals(dialogConfigPath)) {
						Dialog d = new Dialog();
						d.load(node);
						return d;
					}
				}
				catch (CfgException ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
		return new Dialog();
	}

	/**
	 * Keeps its own list copy of the array; on failure, for example a null array rejected by
	 * Arrays.asList, the error is logged and the previous list stays.
	 */
	public void setStoredUserDialogs(Entity[] storedUserDialogs) {
		try {
			this.storedUserDialogs = new ArrayList<>(Arrays.asList(storedUserDialogs));
		}
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}		
	}

	/**
	 * The list is cleared first, so after a CommandException it remains null, and getPresetDialog
	 * tries again on its next call while CORE is logged in.
	 */
	public void reloadFormDefaults() {
		storedUserDialogs = null;
		try {
			Entity[] results = ServerApi.getClient().getCurrentConfigurationProfile("DialogPreset");
			storedUserDialogs = new ArrayList<>(Arrays.asList(results));
		}
		catch (CommandException ex) {
			log.error(ex.getMessage(), ex);
		}		
	}
}
