/*
 * Holds what is needed to render one browser column: the shown and edit attribute keys, entity and
 * model attribute types, size, header text, visibility, sort settings and free-form parameters.
 * load and loadAsInclude build instances from a configuration node, and createNode writes one back
 * using the same attribute names. getColumnDisplay builds the header from explicit text, a dynamic
 * label or the model label. A non-empty column name redirects key and attribute-type lookups to
 * the same-named column of another browser config.
 */
package com.valrotra.client.configuration;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.IModelDataProvider;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Contains data required to render a single column in browser configs
 */
public class ColumnConfig implements Cloneable {

	private static Logger log = Logger.getLogger(ColumnConfig.class);
	private AttributeKey key;
	private AttributeKey editKey;
	private EntityType type;
	private int columnSize;
	/**
	 * Minus one means no minimum size was configured; createNode then leaves out the minsize
	 * attribute.
	 */
	private int columnMinSize = -1;
	private String columnName;
	private String dynamicDisplay = null;
	private boolean dynamic;
	private boolean visible;
	private String columnDisplay;
	private AttributeType attributeType;
	private boolean removable = true;
	private String sortDirection;
	private int sortPriority;

	/**
	 * Values are either plain strings or, for parameter elements without a value attribute, the
	 * whole configuration node; createNode and getParameter handle both forms.
	 */
	private Map<String, Object> parameter = new HashMap<String, Object>();

	public ColumnConfig(int columnSize, String columnName, String columnDisplay, AttributeKey key, EntityType type,
			boolean dynamic, boolean hidden, AttributeType attributeType, String sortDirection, int sortPriority) {
		super();
		this.columnSize = columnSize;
		this.columnName = columnName;
		this.columnDisplay = columnDisplay;
		this.key = key;
		// The edit key starts as the same object as the display key; createNode writes an edit
		// child only when a different object has been set.
		this.editKey = key;
		this.type = type;
		this.attributeType = attributeType;
		this.dynamic = dynamic;
		// Dynamic columns always start invisible, whatever hidden says; other columns are visible
		// unless hidden is true.
		this.visible = dynamic ? false : !hidden;
		this.sortDirection = sortDirection;
		this.sortPriority = sortPriority;
	}
	
	public ColumnConfig(int columnSize, String columnName, String columnDisplay, AttributeKey key, EntityType type,
			boolean dynamic, boolean hidden, AttributeType attributeType, String sortDirection) {
		this(columnSize,columnName, columnDisplay,key, type, dynamic, hidden, attributeType, sortDirection, -1);
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getColumnDisplay() {
		return columnDisplay;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public void setColumnMinSize(int columnMinSize) {
		this.columnMinSize = columnMinSize;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setColumnDisplay(String columnDisplay) {
		this.columnDisplay = columnDisplay;
	}

	/**
	 * @return the attribute
	 */
	public AttributeKey getAttribute() {
		return key;
	}
	
	public EntityType getColumnType(){
		return type;
	}

	/**
	 * 
	 * @return the size of the column
	 */
	public int getColumnSize() {
		return columnSize;
	}

	public int getColumnMinSize() {
		return columnMinSize;
	}

	/**
	 * 
	 * @return the name of the column. In case of relation based views not
	 *         related to the values in the relation type
	 */
	public String getColumnName() {
		return columnName;
	}

	public String getColumnDisplay(BrowserConfig config, IModelDataProvider provider) {
		AttributeKey key = getAttribute();
		// Header precedence is explicit display text, then the dynamic label, then the model
		// attribute's label, then a translation of the key; columnDisplay must be non-null, which
		// load ensures with an empty default.
		if (!columnDisplay.isEmpty()) {
			return Translations.get(columnDisplay);
		}
		if (dynamicDisplay != null) {
			return Translations.get(dynamicDisplay);
		}

		AttributeType attrType = null;
		EntityType columnType = null;
		if (hasColumnType()) {
			columnType = getColumnType();
		}

		// Relation attributes are resolved against the column's own type if set, else the
		// browser's relation type, looking up only the relation part of the key.
		if ((config.getRelationType() != null) && key.isRelationAttribute()) {
			if (columnType == null) {
				if (config.getRelationType() == null) {
					throw new CfgRuntimeException("Browserview contains relation attribute " + key + " for type "
							+ config.getEntityType()
							+ " but has no relationType and relationSystem attributes.");
				}
				columnType = config.getRelationType();
			}
			AttributeKey relationKey = key.getRelationAttribute();
			attrType = provider.getAttributeType(columnType, relationKey);
		} else {
			if (columnType == null) {
				columnType = config.getEntityType();
			}
			attrType = provider.getAttributeType(columnType, key);
		}
		// Unknown attributes still get a header from the key's translation; the warning is logged
		// only when the translator is set to report missing translations.
		if (attrType == null) {
			if (Translations.getTranslator().isShowMissingTranslationWarnings()) {
				log.warn("Column Header: Reference to unknown model attribute and no display attribute for browser column "
						+ key
						+ " for type " + columnType + " in browser config " + config);
			}
			return key.translateAttributeKey(Translations.getTranslator());
		}
		return Translations.getTranslator().translate(attrType.getLabel());
	}

	public boolean hasColumnType() {
		return getColumnType() != null;
	}

	public void setDynamicDisplay(EntityHandle handle) {
		// Explicit display text always wins, so no dynamic label is taken; if the handle knows no
		// type for the attribute, any earlier label is kept.
		if (!columnDisplay.isEmpty()) {
			return;
		}
		AttributeType type = handle.getAttributeType(this.getAttribute());
		if (type != null) {
			dynamicDisplay = type.getLabel();
		}
	}

	public static ColumnConfig loadAsInclude(CfgNode node, EntityType includeType, AttributeKey keyModifier,
			IModelDataProvider provider) {
		AttributeKey key = AttributeKey.getAttributeKey(node);
		// The modifier's name, identifier and form act as templates over the node's key, and an
		// empty modifier name counts as no template; the system always comes from the node. For
		// example, name "{0}_copy" over node name "size" yields "size_copy".
		String newName = "".equals(keyModifier.getName()) ? null : keyModifier.getName();
		String newForm = keyModifier.getForm();
		String newIdentifier = keyModifier.getIdentifier();
		AttributeKey newKey = AttributeKey.getInstance(adjust(newName, key.getName()), key.getSystem(), adjust(
				newIdentifier, key.getIdentifier()), adjust(newForm, key.getForm()));
		return load(node, includeType, newKey, provider, true);
	}

	private static String adjust(String template, String value) {
		// A null template keeps the value; otherwise each "{0}" is replaced by the value, with
		// null treated as empty, so adjust("x{0}", null) gives "x".
		return (template != null) ? template.replace("{0}", value == null ? "" : value) : value;
	}

	public static ColumnConfig load(CfgNode node, EntityType defaultType, IModelDataProvider provider) {
		AttributeKey key = AttributeKey.getAttributeKey(node);
		return load(node, defaultType, key, provider, false);
	}

	private static ColumnConfig load(CfgNode node, EntityType type, AttributeKey key, IModelDataProvider provider,
			boolean loadAsInclude) {
		if (node.hasAttribute("type")) {
			type = EntityType.getEntityType(node);
		}
		AttributeType attributeType = provider.getAttributeType(type, key);
		// If the model knows no such attribute, a new attribute type named after the key is used
		// so the column still loads; includes skip the debug message.
		if (attributeType == null) {
			if (!loadAsInclude) {
				log.debug("Browser config attribute in type " + type + "/" + key
						+ " was not found in datamodel.");
			}
			attributeType = new AttributeType(key.getName());
		}

		attributeType.load(node, false);

		// Missing attributes default to empty column name and display text, not dynamic, not
		// hidden, sort "default" and priority -1.
		ColumnConfig config = new ColumnConfig(Getter.getIntAttribute(node, "size"),
				node.getAttribute("column", ""),
				node.getAttribute("display", ""), key, type,
				Getter.getBooleanAttribute(node, "dynamic", false), Getter.getBooleanAttribute(node,
						"hidden", false),
				attributeType, node.getAttribute("sort", "default"), Getter.getIntAttribute(node,
						"sortPriority", -1));
		int minSize = Getter.getIntAttribute(node, "minsize", -1);
		config.setColumnMinSize(minSize);
		config.setRemovable(Getter.getBooleanAttribute(node, "removable", true));
		if (node.hasChild("edit")) {
			AttributeKey editKey = AttributeKey.getAttributeKey(node.getChild("edit"));
			config.setEditKey(editKey);
		}
		if (node.hasChild("parameter")) {
			Map<String, Object> m = new HashMap<String, Object>();
			CfgNode[] params = node.getChildren("parameter");
			for (CfgNode param : params) {
				param.validateAttributes(new String[] { "name", "value" });
				// A parameter without a value keeps its whole node; a repeated name overwrites the
				// earlier entry. The map replaces the default empty one only when parameter
				// children exist.
				if (!param.hasAttribute("value")) {
					m.put(param.getAttribute("name"), param);
				} else {
					m.put(param.getAttribute("name"), param.getAttribute("value"));
				}
			}
			config.setParameter(m);
		}
		return config;

	}

	private void setParameter(Map<String, Object> m) {
		this.parameter = m;
	}

	public String getParameter(String name, String defaultValue) {
		if (parameter.containsKey(name)) {
			return parameter.get(name).toString();
		}

		return defaultValue;
	}

	public void setParameter(String name, Object value) {
		if (value == null) {
			parameter.remove(name);
		} else {
			parameter.put(name, value);
		}
	}
	
	public Set<String> getParameterNames(){
		return parameter.keySet();
	}

	public Object getParameter(String name) {
		if (parameter.containsKey(name)) {
			return parameter.get(name);
		}

		return null;
	}

	public CfgNode createNode() {
		CfgNode listNode = attributeType.createNode("attribute", key, false);
		listNode.setAttribute("size", Integer.toString(columnSize));
		if (columnMinSize != -1) {
			listNode.setAttribute("minsize", Integer.toString(columnMinSize));
		}
		listNode.setAttribute("column", columnName);
		listNode.setAttribute("display", columnDisplay);
		listNode.setAttribute("dynamic", Boolean.toString(dynamic));
		listNode.setAttribute("removable", Boolean.toString(removable));
		// Dynamic columns write no hidden flag, since their visibility is not taken from it.
		if (!dynamic) {
			listNode.setAttribute("hidden", Boolean.toString(!visible));
		}
		listNode.setAttribute("sort", sortDirection);
		listNode.setAttribute("sortPriority", "" + sortPriority);

		// Compared by reference, so an edit key equal to but not the same object as the key is
		// still written.
		if (editKey != key) {
			CfgNode edit = editKey.createNode("edit");
			listNode.addChild(edit);
		}

		if (type != null) {
			listNode.setAttribute("type", type.getType());
		}
		for (String name : parameter.keySet()) {

			CfgNode parameterNode = new ListNode("parameter");
			parameterNode.setAttribute("name", name);
			Object paramValue = parameter.get(name);
			// Node-valued parameters are written as a copy of their own node instead of the
			// prepared name/value node.
			if (paramValue instanceof CfgNode) {
				listNode.addChild(((CfgNode) paramValue).copy(null));
			} else {
				parameterNode.setAttribute("value", paramValue.toString());
				listNode.addChild(parameterNode);
			}

		}
		return listNode;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly; the parameter map is copied so the clone's
		// parameter changes stay apart, while keys, attribute type and map values are shared.
		ColumnConfig clone = (ColumnConfig) super.clone();
		clone.setParameter(new HashMap<String, Object>(parameter));
		return clone;
	}

	public AttributeKey getColumnKey(int column, EntityType type, String view, boolean editMode) {
		// With a non-empty column name, the key comes from the same-named column of the browser
		// config the loader returns for type, view and "attribute"; if either is missing, this
		// column's own key is kept. editMode picks the edit key in both places.
		AttributeKey key = editMode ? getEditKey() : getAttribute();
		if (!columnName.isEmpty()) {
			BrowserConfig browserCfg = Application.instance().getTypeConfigurationLoader()
					.getBrowserConfig(
							type,
							view, "attribute");
			if (browserCfg != null) {
				ColumnConfig colConfig = browserCfg.getColumnConfig(columnName);
				if (colConfig != null) {
					key = editMode ? colConfig.getEditKey() : colConfig.getAttribute();
				}
			}
		}
		return key;
	}

	public AttributeType getColumnType(int column, EntityType type, String view) {
		// Resolved like getColumnKey: a same-named column in the looked-up browser config supplies
		// its attribute type, else this column's own type is returned.
		AttributeType result = attributeType;
		if (!columnName.isEmpty()) {
			BrowserConfig browserCfg = Application.instance().getTypeConfigurationLoader()
					.getBrowserConfig(type, view, "attribute");
			if (browserCfg != null) {
				ColumnConfig colConfig = browserCfg.getColumnConfig(columnName);
				if (colConfig != null) {
					result = colConfig.getColumnAttributeType();
				}
			}
		}
		return result;
	}

	/**
	 * Replaces all four together so they stay consistent; passing the key itself as edit key keeps
	 * createNode from writing an edit child.
	 */
	public void setColumnKey(AttributeKey key, EntityType type, AttributeType attributeType, AttributeKey editKey) {
		this.key = key;
		this.editKey = editKey;
		this.type = type;
		this.attributeType = attributeType;
	}

	public void setColumnBrowserType(BrowserConfig config) {
		// Relation attributes take the browser's relation type, others its entity type;
		// getColumnDisplay then uses this type instead of falling back to the browser's.
		if (getAttribute().isRelationAttribute()) {
			this.type = config.getRelationType();
		} else {
			this.type = config.getEntityType();
		}
	}

	public AttributeType getColumnAttributeType() {
		return attributeType;
	}

	public AttributeKey getEditKey() {
		return editKey;
	}

	public void setEditKey(AttributeKey editKey) {
		this.editKey = editKey;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public int getSortPriority() {
		return sortPriority;
	}

	public void setSortPriority(int sortPriority) {
		this.sortPriority = sortPriority;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}
}
