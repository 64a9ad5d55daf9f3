/*
 * Describes one attribute of the data model: its data type name, label, length, validation
 * pattern, dialog placement, selection values, table columns and free-form string parameters. Most
 * setters record a change marker in a per-instance list and notify any registered property
 * listeners. That list drives two outputs: fillNode writes either every setting or only the marked
 * ones into a configuration node, and copyChangesToType replays only the marked ones onto another
 * instance. Loading goes the other way: loadAttributeType builds an instance, lets load apply a
 * node's attributes and child column, item and parameter nodes through the setters, then clears
 * the markers so loaded values become the baseline. Columns of a table attribute are instances of
 * this class, loaded and written recursively.
 */
package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreType;
import com.google.gson.FieldNamingPolicy;
import com.valrotra.datamodel.restful.gson.GsonNamingPolicy;
import com.valrotra.tools.XMLDecoderTool;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Neviy typ atributu
 */

@GsonNamingPolicy(FieldNamingPolicy.IDENTITY)
@JsonIgnoreType
public class AttributeType implements Serializable, Comparable, Cloneable
{
	/**
	 * Created on the first addPropertyListener call. Being transient, listeners are not
	 * serialized, and clone sets it to null so a copy never notifies the original's listeners.
	 */
	private transient PropertyChangeSupport changeListener = null;
	/**
	 * Read from the "key" configuration attribute and written back under the same name; its change
	 * marker is also "key".
	 */
	private boolean key = false;

	/**
	 * Column width, read from and written to the configuration attribute "size" rather than
	 * "columnSize"; defaults to 100.
	 */
	public int getColumnSize()
	{
		return columnSize;
	}

	public boolean isHistoryEnabled()
	{
		return historyAllowed;
	}

	public void setHistoryAllowed(boolean historyAllowed)
	{
		this.historyAllowed = historyAllowed;
		change("history");
	}

	public boolean isBoolean()
	{
		// Compared case-insensitively, like most type checks here; isList and isTable are the
		// exceptions that compare case-sensitively.
		return type.equalsIgnoreCase("boolean");
	}

	public boolean isCheckBox()
	{
		return type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("treeselectioncheckbox");
	}

	public boolean isCellControl()
	{
		return type.equalsIgnoreCase("cellcontrol");
	}

	/**
	 * Never returns null: if defaultValue was set to null, a fresh Attribute wrapping null is
	 * returned, so fillNode and copyChangesToType can call getValue() without a check. Changes
	 * made to that fresh object are not kept.
	 */
	public Attribute getDefaultValue()
	{
		if (defaultValue != null)
			return defaultValue;
		return new Attribute(null);
	}

	public void setDefaultValue(Attribute defaultValue)
	{
		this.defaultValue = defaultValue;
		change("default");
	}

	public boolean isHidden()
	{
		return isHidden;
	}

	public void setHidden(boolean hidden)
	{
		isHidden = hidden;
		change("hidden");
	}

	public boolean isMultiSelection()
	{
		return multiSelection;
	}

	public boolean isList()
	{
		return (type.equals("list"));
	}

	public boolean isSelectionList()
	{
		// Decided only by the selectionList flag, not by whether validValues holds any entries.
		return hasValueList();
	}

	public int getRows()
	{
		// Single-line editors: a password, selection list, date or boolean type always reports 1
		// row whatever setRows stored, e.g. rows 5 with type "date" gives 1.
		if (isPasswordField() || isSelectionList() || isDate() || isBoolean())
			return 1;
		else
			return rows;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public ValidValueObject[] getValidValues()
	{
		return validValues;
	}

	/**
	 * Vraci pole datovych hodnot Validnich
	 * hodnot
	 */
	public String[] getValidValuesAsStringArray()
	{
		// A null array yields an empty array rather than null; entries whose value is null stay
		// null in the result, and other values go through toString.
		if (validValues == null)
			return new String[0];
		String[] result = new String[validValues.length];
		for (int i = 0; i < validValues.length; i++)
		{
			result[i] = validValues[i].getValue() != null ? validValues[i].getValue().toString() : null;
		}
		return result;
	}

	/**
	 * Pridani pole validnich hodnot
	 * 
	 * @param validValueObjects
	 */
	@JsonIgnore
	public void setValidValues(ValidValueObject[] validValueObjects)
	{
		// Stores the caller's array itself without copying and records no change marker; fillNode
		// writes these values only when hasStaticValueList is also set.
		validValues = validValueObjects;
	}

	/**
	 * Pridani pole validnich hodnot.Display hodnota bude stejna jako data hodnota
	 * 
	 * @param strings
	 */
	@JsonIgnore
	public void setValidValues(String[] strings)
	{
		// Each string serves as both display text and data value. A null array throws
		// NullPointerException on its length.
		validValues = new ValidValueObject[strings.length];
		for (int i = 0; i < strings.length; i++)
		{
			validValues[i] = new ValidValueObject<String>(strings[i], strings[i]);
		}
	}

	public void setValidValues(String[] strings, String[] displays)
	{
		// displays is indexed in step with strings, so it must be at least as long. Its entries
		// become the display text (first constructor argument, as in load) and strings the data
		// values.
		validValues = new ValidValueObject[strings.length];
		for (int i = 0; i < strings.length; i++)
		{
			validValues[i] = new ValidValueObject<String>(displays[i], strings[i]);
		}
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
		change("required");
	}

	public boolean hasValueList()
	{
		return selectionList;
	}

	public void setSelectionList(boolean selectionList)
	{
		this.selectionList = selectionList;
		change("selectionList");
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		// Marker "type": in change-only output fillNode writes a changed type as
		// "overrideDataType" rather than "type".
		this.type = type;
		change("type");
	}

	public String getCollectionType()
	{
		return collectionType;
	}

	public void setCollectionType(String collectionType)
	{
		this.collectionType = collectionType;
		change("collectionType");
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
		change("label");
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
		change("length");
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Records no change marker, so a rename is neither written by fillNode's change-only mode nor
	 * copied by copyChangesToType; createNode(String, boolean) always writes the name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Names of settings changed since creation or the last resetChanges; null means none. Created
	 * lazily by change() and transient, so it is not serialized.
	 */
	private transient List<String> changes;
	private String name;
	private String label;
	private String description;
	private int length;
	private boolean selectionList = false;
	/**
	 * Set by load when item children are present; validValues are written as item nodes and copied
	 * by copyChangesToType only while this is true.
	 */
	private boolean hasStaticValueList = false;
	private ValidValueObject[] validValues;
	private boolean editable = true;
	private boolean enabled = true;
	private boolean required = false;
	private TableColumnConfig tableAttributeConfig = null;
	private String labelAlignment = null;
	private String labelPosition = null;

	private boolean showLabel = true;
	private int columnSize = 100;
	// Jestli se pouzivaji HistoryData pro tuhle hodnotu
	private boolean historyAllowed = true;
	/**
	 * Starts as an Attribute wrapping null, which fillNode writes as neither "default" nor
	 * "defaultObject".
	 */
	private Attribute defaultValue = new Attribute(null);
	private boolean isHidden = false;
	private boolean multiSelection = false;
	private int rows = 1;

	/**
	 * Leaves every field at its initializer: type "String", length 0, no name or label.
	 */
	protected AttributeType()
	{}

	/**
	 * Vytvoreni noveho instance typu pro atribut
	 * 
	 * @param name
	 * @param type
	 * @param label
	 * @param length
	 *            delka, "*" znamena neomezenou delku
	 * @param hasValueList
	 * @param required
	 */
	public AttributeType(String name, String type, String label, String length, boolean hasValueList, boolean required)
	{
		this.required = required;
		selectionList = hasValueList;
		this.name = name;
		this.label = label;
		this.type = type;
		try
		{
			// "*" maps to -1, which validateLengthAndPattern treats as unlimited. Other unparsable
			// text, e.g. "abc", prints the stack trace and falls back to 200.
			if (length.equals("*"))
				this.length = -1;
			else
				this.length = Integer.parseInt(length);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			this.length = DEFAULT_LENGTH;
		}
	}

	private static final int DEFAULT_LENGTH = 200;
	private static final String DEFAULT_TYPE = "String";

	/**
	 * Vytvoreni neviedomeho atributu
	 * 
	 * @param name
	 */
	public AttributeType(String name)
	{
		// Label mirrors the name, length is 200 and type "String", which isTextField treats as a
		// plain text field.
		super();
		this.name = name;
		label = name;
		length = DEFAULT_LENGTH;
		type = DEFAULT_TYPE;
	}

	@Override
	public String toString()
	{
		return "AttributeType(name=" + name + ", label=" + label + ", required=" + isRequired() + " selectionList=" + selectionList + ", editable=" + editable + ", enabled=" + enabled + ", hidden=" + isHidden + ", type=" + type + ", defaultValue=" + defaultValue + ")";
	}

	/**
	 * @param o
	 * @return true pokud se rovnaji oba datove typy. Rovnost je dana jmenem a popiskem atributu
	 */
	@Override
	public boolean equals(Object o)
	{
		// Equality uses only name and label, each compared null-safely, so two types differing
		// only in type or length are equal.
		if (this == o)
			return true;
		if (o instanceof AttributeType)
		{
			AttributeType attributeType = (AttributeType) o;
			if (!Objects.equals(name, attributeType.name))
				return false;
			if (!Objects.equals(label, attributeType.label))
				return false;
		}
		else
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses the name alone; this stays consistent with equals because equal objects always
		// share a name.
		return name != null ? name.hashCode() : 0;
	}

	public void setEditable(boolean b)
	{
		editable = b;
		change("editable");
	}

	public void setEnabled(boolean b)
	{
		enabled = b;
		change("enabled");
	}

	public void setRows(int rows)
	{
		this.rows = rows;
		change("rows");
	}

	public void setMultiSelection(boolean multipleSelection)
	{
		multiSelection = multipleSelection;
		change("multiselection");
	}

	public boolean isTextField()
	{
		return type.equalsIgnoreCase("string") && !isList() && !hasValueList();
	}

	/**
	 * Srovnava datove typy podle jmena
	 */
	@Override
	public int compareTo(Object other)
	{
		// Orders by name ignoring case, e.g. "age" before "Name". Any argument that is not an
		// AttributeType gives -1, and a null name on either side throws NullPointerException.
		if (other instanceof AttributeType)
		{
			AttributeType oAT = (AttributeType) other;
			return getName().compareToIgnoreCase(oAT.getName());
		}
		return -1;
	}

	@Override
	public AttributeType clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields one by one. The parameter map is replaced so parameters set
		// on the copy do not reach the original, and the listener is dropped. validValues,
		// tableAttributeConfig, defaultValue and the changes list still refer to the same objects
		// as in the original.
		AttributeType clone = (AttributeType) super.clone();
		clone.parameter = new HashMap<String, String>(parameter);
		clone.changeListener = null;
		return clone;
	}

	public TableColumnConfig getTableAttributeConfig()
	{
		// Created lazily without a change marker, so merely reading it does not make fillNode
		// write columns in change-only mode.
		if (tableAttributeConfig == null)
		{
			tableAttributeConfig = new TableColumnConfig();
		}
		return tableAttributeConfig;
	}

	public boolean isTable()
	{
		return type.equals("table");
	}

	public static AttributeType loadAttributeType(CfgNode attributeNode, boolean loadType)
	{
		// selectionList and required default to false here. load then applies every attribute
		// present in the node again through the setters, marking each one.
		AttributeType attribute = new AttributeType(attributeNode.getAttribute("name"), attributeNode.getAttribute("type"), attributeNode.getAttribute("label"), attributeNode.getAttribute("length"), Getter.getBooleanAttribute(attributeNode, "selectionList", false), Getter.getBooleanAttribute(attributeNode, "required", false));
		attribute.load(attributeNode, loadType);
		// Clearing the markers makes a freshly loaded type report no changes, so createNode with
		// dumpAll false writes only edits made after loading.
		attribute.resetChanges();
		return attribute;
	}

	public boolean isShowLabel()
	{
		return showLabel;
	}

	public void setShowLabel(boolean showLabel)
	{
		this.showLabel = showLabel;
		change("showLabel");
	}

	public String getDescription()
	{
		// Falls back to the label when no description was set, so fillNode may still write a null
		// description.
		if (description == null)
			return getLabel();
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
		change("description");
	}

	public void load(CfgNode item, boolean loadType)
	{
		// Each attribute is applied only when present, so absent ones keep their current values;
		// load can therefore layer a node over an already configured type.
		if (item.hasAttribute("selectionList"))
			setSelectionList(Getter.getBooleanAttribute(item, "selectionList"));
		if (item.hasAttribute("multiselection"))
			setMultiSelection(Getter.getBooleanAttribute(item, "multiselection"));
		if (item.hasAttribute("editable"))
			setEditable(Getter.getBooleanAttribute(item, "editable"));
		// The current editable value is passed as the fallback, and editable has already been
		// applied from this node a line earlier.
		if (item.hasAttribute("enabled"))
			setEnabled(Getter.getBooleanAttribute(item, "enabled", editable));
		if (item.hasAttribute("length"))
		{
			// "*" again means unlimited length (-1).
			if (item.getAttribute("length").equals("*"))
				setLength(-1);
			else
				setLength(Getter.getIntAttribute(item, "length"));
		}

		if (item.hasAttribute("required"))
			setRequired(Getter.getBooleanAttribute(item, "required"));

		if (item.hasAttribute("key"))
			setKey(Getter.getBooleanAttribute(item, "key"));

		if (item.hasAttribute("size"))
			setColumnSize(Getter.getIntAttribute(item, "size"));
		if (item.hasAttribute("history"))
			setHistoryAllowed(Getter.getBooleanAttribute(item, "history"));
		if (item.hasAttribute("display"))
		{
			// Both "display" and "label" set the label; "label" is applied later, so it wins when
			// a node has both.
			setLabel(item.getAttribute("display"));
		}
		if (item.hasAttribute("description"))
		{
			setDescription(item.getAttribute("description"));
		}

		if (item.hasAttribute("label"))
		{
			setLabel(item.getAttribute("label"));
		}
		if (item.hasAttribute("showLabel"))
		{
			setShowLabel(Getter.getBooleanAttribute(item, "showLabel"));
		}

		// type and collectionType are taken only when loadType is true. overrideDataType is
		// applied afterwards regardless, so it replaces either source; this matches what fillNode
		// writes in change-only mode.
		if (loadType && item.hasAttribute("type"))
		{
			setType(item.getAttribute("type"));
		}

		if (loadType && item.hasAttribute("collectionType"))
		{
			setCollectionType(item.getAttribute("collectionType"));
		}

		if (item.hasAttribute("overrideDataType"))
		{
			setType(item.getAttribute("overrideDataType"));
		}
		if (item.hasAttribute("rows"))
		{
			setRows(Getter.getIntAttribute(item, "rows"));
		}

		if (item.hasAttribute("hidden"))
		{
			setHidden(Getter.getBooleanAttribute(item, "hidden"));
		}

		// "unknown" acts as a sentinel separating an absent attribute from any given value,
		// including an empty string.
		String defaultValue = item.getAttribute("default", "unknown");
		if (!"unknown".equals(defaultValue))
		{
			setDefaultValue(new Attribute(defaultValue));
		}

		// Decoded from its XML text and applied after "default", so it replaces a plain default
		// when both are present.
		if (item.hasAttribute("defaultObject"))
		{
			setDefaultValue(new Attribute(XMLDecoderTool.fromXmlString(item.getAttribute("defaultObject"))));
		}

		if (item.hasAttribute("pattern"))
		{
			setRegularExpressionPattern(item.getAttribute("pattern"));
		}

		if (item.hasAttribute("decimalPattern"))
		{
			setDecimalPattern(item.getAttribute("decimalPattern"));
		}
		if (item.hasAttribute("datePattern"))
		{
			setDatePattern(item.getAttribute("datePattern"));
		}

		// nacitani tablových sloupců
		CfgNode[] tableColums = item.getChildren("column");
		// Each column starts from the existing column type of that name, or a new unknown one, and
		// is cloned so the existing config is not modified. newConfig then replaces the whole
		// config, so columns missing from the node are dropped.
		if (tableColums.length > 0)
		{
			TableColumnConfig newConfig = new TableColumnConfig();
			for (CfgNode tableColum : tableColums)
			{
				String column = tableColum.getAttribute("name");
				AttributeType columnType;
				if (getTableAttributeConfig().getType(column) == null)
				{
					columnType = new AttributeType(column);
				}
				else
				{
					columnType = getTableAttributeConfig().getType(column);
				}
				try
				{
					columnType = columnType.clone();
				}
				catch (CloneNotSupportedException e)
				{}
				// A clone shares the original's change list; resetting gives the copy an empty
				// record, so its markers reflect only this node and the original's list is
				// untouched.
				columnType.resetChanges();
				// loadType false ignores the column's own "type" attribute; only overrideDataType
				// can change a column's type.
				columnType.load(tableColum, false);
				// load also parameters
				for (CfgNode child : tableColum.getChildren("parameter"))
				{
					// Column parameters need only a value attribute here, while top-level
					// parameters also require a name.
					if (child.hasAttribute("value"))
					{
						columnType.setParameter(child.getAttribute("name"), child.getAttribute("value"));
					}
				}
				newConfig.addColumn(columnType);
			}
			setTableAttributeConfig(newConfig);
		}
		CfgNode[] items = item.getChildren("item");
		// Items replace validValues as a whole and set the static flag. The display text defaults
		// to the value and is passed through Translations.get; an icon attribute becomes an
		// ImageAttribute resource.
		if (items.length > 0)
		{
			List<ValidValueObject> validValues = new ArrayList<ValidValueObject>();
			for (CfgNode cfgNode : items)
			{
				String value = cfgNode.getAttribute("value");
				String display = cfgNode.getAttribute("display", value);
				ValidValueObject valid;
				ImageAttribute image = null;
				if (cfgNode.hasAttribute("icon"))
				{
					String imageName = cfgNode.getAttribute("icon", value);
					ImageAttribute attribute = new ImageAttribute();
					attribute.setIconResource(imageName);
					image = attribute;
				}
				valid = new ValidValueObject<String>(Translations.get(display), value, image);
				validValues.add(valid);
			}
			setValidValues(validValues.toArray(new ValidValueObject[] {}));
			setHasStaticValueList(true);
		}

		// Each parameter is stored and its own name is recorded as a change marker in the same
		// list as the settings.
		for (CfgNode child : item.getChildren("parameter"))
			if (child.hasAttribute("value") && child.hasAttribute("name"))
				setParameter(child.getAttribute("name"), child.getAttribute("value"));
	}

	public void setTableAttributeConfig(TableColumnConfig newConfig)
	{
		this.tableAttributeConfig = newConfig;
		// Marker "tableAttributeTypes" makes fillNode and copyChangesToType process the columns.
		change("tableAttributeTypes");
	}

	public void setColumnSize(int size)
	{
		this.columnSize = size;
		change("columnSize");
	}

	public boolean isHasStaticValueList()
	{
		return hasStaticValueList;
	}

	public void setHasStaticValueList(boolean hasStaticValueList)
	{
		this.hasStaticValueList = hasStaticValueList;
		change("static");
	}

	public boolean isPasswordField()
	{
		return getType().equalsIgnoreCase("password");
	}

	public boolean isDate()
	{
		return getType().equalsIgnoreCase("date");
	}

	public boolean isShortDate()
	{
		return getType().equalsIgnoreCase("shortdate");
	}

	public boolean isDouble()
	{
		return getType().equalsIgnoreCase("double");
	}

	public boolean isMap()
	{
		return getType().equalsIgnoreCase("map");
	}

	private int dialogColumn = 0;
	private int dialogRow = 0;
	private String regularExpressionPattern = "(?s).*";
	private String decimalPattern = null;
	private String datePattern = null;
	private String type = DEFAULT_TYPE;
	private String collectionType = null;

	// uložení libovolných parametrů
	private Map<String, String> parameter = new HashMap<String, String>(1);
	private static final long serialVersionUID = -3737592141789525743L;

	public void setDialogColumn(int dialogColumn)
	{
		this.dialogColumn = dialogColumn;
		change("dialogColumn");
	}

	public void setDialogRow(int dialogRow)
	{
		this.dialogRow = dialogRow;
		change("dialogRow");
	}

	public int getDialogColumn()
	{
		return dialogColumn;
	}

	public int getDialogRow()
	{
		return dialogRow;
	}

	/**
	 * Dialog row and column both start at 0, so a type stays invisible until both are positive,
	 * e.g. row 2 with column 0 gives false.
	 */
	public boolean isVisible()
	{
		return !isHidden() && getDialogRow() > 0 && getDialogColumn() > 0;
	}

	public CfgNode createNode(String name, AttributeKey key, boolean dumpAll)
	{
		// The node comes from the key, and the key's system name is passed on so nested columns
		// get keys in the same system.
		CfgNode node = key.createNode(name);
		return fillNode(node, key.getSystem(), dumpAll);
	}

	public CfgNode createNode(String nodeTypeName, boolean dumpAll)
	{
		// Used when no system name is known; nested columns are written the same way.
		CfgNode node = new ListNode(nodeTypeName);
		node.setAttribute("name", getName());
		return fillNode(node, null, dumpAll);
	}

	private CfgNode fillNode(CfgNode node, String systemName, boolean dumpAll)
	{
		// Each setting is written when dumpAll is true or its marker is present; the attribute
		// names mostly match those load reads.
		if (dumpAll || hasChanged("label"))
		{
			node.setAttribute("label", label);
		}
		if (dumpAll || hasChanged("description"))
		{
			node.setAttribute("description", description);
		}
		if (dumpAll || hasChanged("length"))
		{
			node.setAttribute("length", Integer.toString(length));
		}

		// A full dump writes "type"; change-only output writes "overrideDataType", which load
		// applies even when loadType is false.
		if (dumpAll)
		{
			node.setAttribute("type", type);
		}
		else if (hasChanged("type"))
		{
			node.setAttribute("overrideDataType", type);
		}
		if (dumpAll || hasChanged("collectionType"))
		{
			node.setAttribute("collectionType", collectionType);
		}
		if (dumpAll || hasChanged("selectionList"))
		{
			node.setAttribute("selectionList", Boolean.toString(selectionList));
		}
		if (dumpAll || hasChanged("static"))
		{
			node.setAttribute("static", Boolean.toString(hasStaticValueList));
		}
		if (dumpAll || hasChanged("editable"))
		{
			node.setAttribute("editable", Boolean.toString(editable));
		}
		if (dumpAll || hasChanged("enabled"))
		{
			node.setAttribute("enabled", Boolean.toString(enabled));
		}
		if (dumpAll || hasChanged("required"))
		{
			node.setAttribute("required", Boolean.toString(required));
		}
		if (dumpAll || hasChanged("key"))
		{
			node.setAttribute("key", Boolean.toString(key));
		}
		if (dumpAll || hasChanged("showLabel"))
		{
			node.setAttribute("showLabel", Boolean.toString(showLabel));
		}
		if (dumpAll || hasChanged("columnSize"))
		{
			node.setAttribute("size", Integer.toString(columnSize));
		}
		if (dumpAll || hasChanged("history"))
		{
			node.setAttribute("history", Boolean.toString(historyAllowed));
		}
		if (dumpAll || hasChanged("hidden"))
		{
			node.setAttribute("hidden", Boolean.toString(isHidden()));
		}
		if (dumpAll || hasChanged("multiselection"))
		{
			node.setAttribute("multiselection", Boolean.toString(multiSelection));
		}
		if (dumpAll || hasChanged("rows"))
		{
			node.setAttribute("rows", Integer.toString(rows));
		}
		if (dumpAll || hasChanged("dialogColumn"))
		{
			node.setAttribute("column", Integer.toString(dialogColumn));
		}
		if (dumpAll || hasChanged("dialogRow"))
		{
			node.setAttribute("row", Integer.toString(dialogRow));
		}
		if (dumpAll || hasChanged("regularExpressionPattern"))
		{
			node.setAttribute("pattern", regularExpressionPattern);
		}
		// Decimal and date patterns are skipped while null, even in a full dump.
		if (decimalPattern != null && (dumpAll || hasChanged("decimalPattern")))
		{
			node.setAttribute("decimalPattern", decimalPattern);
		}
		if (datePattern != null && (dumpAll || hasChanged("datePattern")))
		{
			node.setAttribute("datePattern", datePattern);
		}
		// A String default is written as plain text under "default"; any other non-null value,
		// e.g. an Integer 5, is XML-encoded under "defaultObject".
		if (getDefaultValue().getValue() instanceof String && (dumpAll || hasChanged("default")))
		{
			node.setAttribute("default", (String) getDefaultValue().getValue());
		}
		else if (getDefaultValue().getValue() != null && (dumpAll || hasChanged("default")))
		{
			node.setAttribute("defaultObject", XMLDecoderTool.toXmlString(getDefaultValue().getValue()));
		}

		if (dumpAll || hasChanged("tableAttributeTypes"))
		{
			// Each column is written recursively, so in change-only mode its own markers decide
			// which of its attributes appear.
			for (AttributeType type : getTableAttributeConfig().getAttributeTypes())
			{
				CfgNode columnNode;
				if (systemName != null)
				{
					columnNode = type.createNode("column", AttributeKey.getInstance(type.getName(), systemName), dumpAll);
				}
				else
				{
					columnNode = type.createNode("column", dumpAll);
				}
				node.addChild(columnNode);
			}
		}

		// Item nodes are written whenever the static flag is set and values exist, regardless of
		// dumpAll or markers; each value's toString becomes the "value" attribute.
		if (hasStaticValueList && validValues != null)
		{
			for (ValidValueObject validValue : validValues)
			{
				CfgNode validNode = new ListNode("item");
				validNode.setAttribute("value", validValue.getValue() != null ? validValue.getValue().toString() : null);
				validNode.setAttribute("display", validValue.getDisplayedValue());
				node.addChild(validNode);
			}
		}

		if (dumpAll)
		{
			// Parameters are written only in a full dump, sorted by name for a stable order;
			// null-valued entries are skipped.
			ArrayList<String> sortedNames = new ArrayList<String>(parameter.keySet());
			Collections.sort(sortedNames);
			for (String typeParameterName : sortedNames)
			{
				CfgNode parameterNode = new ListNode("parameter");
				if (parameter.get(typeParameterName) == null)
					continue;
				parameterNode.setAttribute("name", typeParameterName);
				parameterNode.setAttribute("value", parameter.get(typeParameterName));
				node.addChild(parameterNode);
			}
		}
		return node;
	}

	public AttributeType copyChangesToType(AttributeType typeToModify)
	{
		// Each marked setting is replayed through the target's setters, so the target records them
		// as its own changes too; the target is returned.
		if (hasChanged("collectionType"))
		{
			typeToModify.setCollectionType(collectionType);
		}
		if (hasChanged("label"))
		{
			typeToModify.setLabel(label);
		}
		if (hasChanged("description"))
		{
			typeToModify.setDescription(description);
		}
		if (hasChanged("length"))
		{
			typeToModify.setLength(length);
		}
		if (hasChanged("type"))
		{
			typeToModify.setType(type);
		}
		if (hasChanged("selectionList"))
		{
			typeToModify.setSelectionList(selectionList);
		}
		if (hasChanged("static"))
		{
			typeToModify.setHasStaticValueList(hasStaticValueList);
		}
		if (hasChanged("editable"))
		{
			typeToModify.setEditable(editable);
		}
		if (hasChanged("enabled"))
		{
			typeToModify.setEnabled(enabled);
		}
		if (hasChanged("required"))
		{
			typeToModify.setRequired(required);
		}
		if (hasChanged("key"))
		{
			typeToModify.setKey(key);
		}
		if (hasChanged("showLabel"))
		{
			typeToModify.setShowLabel(showLabel);
		}
		if (hasChanged("columnSize"))
		{
			typeToModify.setColumnSize(columnSize);
		}
		if (hasChanged("history"))
		{
			typeToModify.setHistoryAllowed(historyAllowed);
		}
		if (hasChanged("hidden"))
		{
			typeToModify.setHidden(isHidden);
		}
		if (hasChanged("multiselection"))
		{
			typeToModify.setMultiSelection(multiSelection);
		}
		if (hasChanged("rows"))
		{
			typeToModify.setRows(rows);
		}
		if (hasChanged("dialogColumn"))
		{
			typeToModify.setDialogColumn(dialogColumn);
		}
		if (hasChanged("dialogRow"))
		{
			typeToModify.setDialogRow(dialogRow);
		}
		if (hasChanged("regularExpressionPattern"))
		{
			typeToModify.setRegularExpressionPattern(regularExpressionPattern);
		}
		if (decimalPattern != null && hasChanged("decimalPattern"))
		{
			typeToModify.setDecimalPattern(decimalPattern);
		}
		if (datePattern != null && hasChanged("datePattern"))
		{
			typeToModify.setDatePattern(datePattern);
		}
		if (hasChanged("default"))
		{
			typeToModify.setDefaultValue(new Attribute(getDefaultValue().getValue()));
		}
		if (hasChanged("tableAttributeTypes"))
		{
			// The target's columns are cleared and refilled with this type's column objects
			// themselves, not copies.
			typeToModify.getTableAttributeConfig().clear();
			for (AttributeType type : getTableAttributeConfig().getAttributeTypes())
			{
				typeToModify.getTableAttributeConfig().addColumn(type);
			}
		}
		if (hasStaticValueList && validValues != null)
		{
			// Static values are passed whenever present, without checking a marker; the target
			// receives the same array.
			typeToModify.setValidValues(validValues);
		}
		// all parameter write to new type
		typeToModify.parameter.putAll(parameter);
		return typeToModify;
	}

	private boolean hasChanged(String field)
	{
		// A null list means nothing has changed since creation or the last reset.
		if (changes == null)
			return false;
		return changes.contains(field);
	}

	private void change(String name)
	{
		// Created lazily as a synchronized list; a name already present is not added again.
		if (changes == null)
			changes = Collections.synchronizedList(new ArrayList<String>());
		if (!changes.contains(name))
			changes.add(name);
		if (changeListener != null)
		{
			// Old value 0 and new value 1 always differ, so PropertyChangeSupport never suppresses
			// the event; listeners receive only the marker name, not the actual values.
			changeListener.firePropertyChange(name, 0, 1);
		}
	}

	public String getRegularExpressionPattern()
	{
		return regularExpressionPattern;
	}

	public void setRegularExpressionPattern(String regularExpressionPattern)
	{
		this.regularExpressionPattern = regularExpressionPattern;
		change("regularExpressionPattern");
	}

	public String getDecimalPattern()
	{
		return decimalPattern;
	}

	public void setDecimalPattern(String decimalPattern)
	{
		this.decimalPattern = decimalPattern;
		change("decimalPattern");
	}

	public String getDatePattern()
	{
		return datePattern;
	}

	public void setDatePattern(String datePattern)
	{
		this.datePattern = datePattern;
		change("datePattern");
	}

	public void validateLengthAndPattern(String value) throws ValidationException
	{
		// A null value passes unless the type is required.
		if (value == null)
		{
			if (required)
			{
				throw new ValidationException(Translations.get("view.form.validation.required.message", getLabel()));
			}
			return;
		}
		// An empty string fails only for required types, then falls through to the length check.
		if (required && value.isEmpty())
		{
			throw new ValidationException(Translations.get("view.form.validation.required.message", getLabel()));
		}
		// -1 means unlimited; otherwise longer values fail, e.g. length 5 rejects "abcdef" with 6
		// characters.
		if (length != -1 && value.length() > length)
		{
			throw new ValidationException(Translations.get("view.form.validation.length.message", getLabel(), Integer.toString(length)));
		}
		// Empty values skip the pattern. The pattern is first looked up through Translations.get,
		// and String.matches needs the whole value to match; the default "(?s).*" accepts any
		// text, line breaks included.
		if (!value.isEmpty() && regularExpressionPattern != null && !regularExpressionPattern.isEmpty())
		{
			String pattern = Translations.get(regularExpressionPattern);
			if (!value.matches(pattern))
			{
				throw new ValidationException(Translations.get("view.form.validation.pattern.message", getLabel(), pattern));
			}
		}
	}

	public boolean isInteger()
	{
		return this.getType().equalsIgnoreCase("integer");
	}

	public boolean isLong()
	{
		return this.getType().equalsIgnoreCase("long");
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
		change("key");
	}

	public void addPropertyListener(PropertyChangeListener listener)
	{
		// The support object is created lazily on the first listener.
		if (changeListener == null)
			changeListener = new PropertyChangeSupport(this);
		changeListener.addPropertyChangeListener(listener);
	}

	public void removePropertyListener(PropertyChangeListener listener)
	{
		if (changeListener != null)
			changeListener.removePropertyChangeListener(listener);
	}

	public void resetChanges()
	{
		// Discards all markers. Afterwards change-only fillNode writes just the item nodes, and
		// copyChangesToType copies just static values and parameters.
		changes = null;
	}

	public String getLabelAlignment()
	{
		return labelAlignment;
	}

	/**
	 * Neither label alignment nor position records a marker, and fillNode never writes them.
	 */
	public void setLabelAlignment(String labelAlignment)
	{
		this.labelAlignment = labelAlignment;
	}

	public String getLabelPosition()
	{
		return labelPosition;
	}

	public void setLabelPosition(String labelPosition)
	{
		this.labelPosition = labelPosition;
	}

	public void setParameter(String name, String value)
	{
		parameter.put(name, value);
		change(name);
	}

	public Map<String, String> getAllParameter()
	{
		// Returns a copy, so edits to the returned map do not reach this type.
		return new HashMap<String, String>(parameter);
	}

	// all custom parameter
	public String getParameter(String name, String defaultValue)
	{
		// containsKey is used, so a name stored with a null value returns null rather than
		// defaultValue.
		if (parameter.containsKey(name))
		{
			return parameter.get(name);
		}
		else
		{
			return defaultValue;
		}
	}

	public void removeParameter(String name)
	{
		// Removal records no marker.
		parameter.remove(name);
	}

	public boolean hasParameter(String name)
	{
		return parameter.containsKey(name);
	}
}
