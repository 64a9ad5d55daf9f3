/*
 * Models one named parameter in two roles: its documented form (name, description, required flag,
 * default text and a list of allowed-value restrictions) and its usage form (the value a command
 * supplies for it). doLoadDocumentation fills the documented fields through init, and
 * createDocumentationNode writes them back as a "parameter" node, or only as a "ref" attribute
 * when the element is a reference. doLoadUsage takes the command's value, a String or a CfgNode,
 * and createUsageNode turns it into a "parameter" node that carries the name. The two inner
 * mementos snapshot the documented fields and the value, so doClear/doRestore and
 * createDocumentation/doRestore can take the element's state out and put it back.
 */
package com.valrotra.client.specification;

import com.valrotra.client.kernel.Command;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is used to represent parameter nodes both in the reference documentation
 * file, and in the configuration files.
 * 
 */
public class ParameterElement extends AbstractElement
{
	/**
	 * Used only to warn when a command's configuration has more than one parameter node with the
	 * same name.
	 */
	static private Logger log = Logger.getLogger(ParameterElement.class);
	/**
	 * The memento for the documentation.
	 */
	private static class Documentation implements IDocumentationMemento
	{
		/**
		 * Copies the allowed-value list, so later edits to the element's list do not reach the
		 * snapshot. The restriction objects themselves stay shared until getAllowedValues clones
		 * them.
		 */
		public Documentation(List<ValueRestriction> allowedValues, String defaultValue, String description, String name,
			boolean required)
		{
			super();
			this.allowedValues = new ArrayList<ValueRestriction>(allowedValues);
			this.defaultValue = defaultValue;
			this.description = description;
			this.name = name;
			this.required = required;
		}

		private List<ValueRestriction> allowedValues;
		String name = "";
		String description = "";
		boolean required = false;
		String defaultValue = "";

		/**
		 * @return the list of allowed values.
		 */
		public LinkedList<ValueRestriction> getAllowedValues()
		{
			// Hands out clones, so a restored element gets its own ValueRestriction objects; clone
			// is shallow, so a complex restriction's CfgNode is still shared. A restriction whose
			// clone throws is left out of the result.
			LinkedList<ValueRestriction> list = new LinkedList<ValueRestriction>();
			for (ValueRestriction vs : allowedValues)
				try {
					list.add((ValueRestriction) vs.clone());
				} catch (CloneNotSupportedException e) {
				}
			return list;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isDocumented()
		{
			return true;
		}

	};

	/**
	 * The element memento used to store the state of the element when it is not used.
	 */
	private static class Memento implements IUsageMemento
	{
		/**
		 * Holds the value that doClear took away, which may be a String, a CfgNode or null.
		 */
		public Memento(Object value)
		{
			super();
			this.value = value;
		}

		Object value;

		/**
		 * {@inheritDoc}
		 */
		public boolean isUsed()
		{
			return true;
		}
	};

	public ParameterElement(IElementContext containingContext)
	{
		// Passes null as the name. The constructor assigns it directly, without setName's
		// null-to-empty mapping, so the name stays null until documentation is loaded.
		this(containingContext, null);
	}

	public ParameterElement(IElementContext containingContext, String name)
	{
		super(containingContext);
		this.name = name;
	}

	private static final String REFERENCE_PREFIX = "documentation.parameter";

	@Override
	protected String getReferencePrefix()
	{
		return REFERENCE_PREFIX;
	}

	/**
	 * An empty list means no restriction: isSimpleValueAllowed and isComplexValueAllowed then both
	 * return true.
	 */
	private LinkedList<ValueRestriction> allowedValues = new LinkedList<ValueRestriction>();
	private String name = "";
	private String description = "";
	private boolean required = false;
	private String defaultValue = "";
	/**
	 * A String or a CfgNode taken from the command. It is null when doClear has run or when
	 * nothing was loaded.
	 */
	private Object value;
	/**
	 * Holds the last matching "parameter" child found by doLoadUsage.
	 */
	private CfgNode usageNode;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUsed(Command command, String name)
	{
		// The name argument is looked up in the command's parameter set, not this element's own
		// name.
		return command.getParameter().hasParameter(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doLoadDocumentation(RepositoryNode repository, CfgNode node, CfgNode reference)
	{
		if (node == null)
			throw new IllegalArgumentException("parameter node cannot be null");
		// Fields are read from the reference when there is one, otherwise from node. node must be
		// non-null even when the reference is used.
		init(reference == null ? node : reference);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doLoadUsage(Command command, String name)
	{
		// Checks every "parameter" child whose name attribute matches. With duplicates it warns
		// and keeps the last one.
		CfgNode[] children = command.getConfiguration().getCfgNode().getChildren("parameter");
		for (CfgNode child : children)
			if (child.getAttribute("name").equals(name))
			{
				if (usageNode != null)
					log.warn("Multiply defined parameter element for name=\"" + name + "\" in " + command);
				usageNode = child;
			}

		// Load value, may be String or CfgNode.

		value = command.getParameter().getParameter(name);
	}

	/**
	 * A "name" child must exist, since it is read without a check. "required" is true when a child
	 * of that name is present, whatever its content. Each "value" child is appended to the current
	 * list, so loading twice gives duplicate restrictions.
	 */
	private void init(CfgNode node)
	{
		setName(node.getChild("name").getValue());
		if (node.hasChild("description"))
			setDescription(node.getChild("description").getValue());
		setRequired(node.hasChild("required"));
		setValues(node.getChildren("value"));
		if (node.hasChild("default"))
			setDefaultValue(node.getChild("default").getValue());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CfgNode createDocumentationNode()
	{
		CfgNode parameterNode = new ListNode("parameter");
		if (isReference())
		{
			// A reference writes only its ref and none of the documented fields.
			parameterNode.setAttribute("ref", getRef());
		}
		else
		{
			addValueNode(parameterNode, "name", getName());
			addValueNode(parameterNode, "description", getDescription());
			if (isRequired())
				parameterNode.addChild(new ListNode("required"));
			// A default that is blank or all whitespace, such as "  ", is left out of the node.
			if (!defaultValue.trim().equals(""))
				addValueNode(parameterNode, "default", getDefaultValue());

			for (ValueRestriction value : allowedValues)
				parameterNode.addChild(value.createNode());

		}

		return parameterNode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CfgNode createUsageNode() throws Exception
	{

		// An unset or cleared value cannot be turned into a usage node.
		if (getValue() == null)
			throw new Exception("no value specified");

		if (getValue() instanceof String)
		{ // may be cfg or simple string.

			try
			{
				// First treats the string as configuration text. If it parses to a node keyed "x",
				// the result is parameter(name=N) containing x. If it parses to a "parameter"
				// node, that node is reused and its name attribute is replaced.
				CfgNode valueNode = CfgTools.fromString((String) getValue());
				if (!valueNode.getKey().equals("parameter"))
				{
					CfgNode parameterNode = new ListNode("parameter");
					parameterNode.setAttribute("name", getName());
					parameterNode.addChild(valueNode);
					return parameterNode;
				}
				else
				{
					valueNode.setAttribute("name", getName());
					return valueNode;
				}
			} catch (Exception e)
			{
				// When the text does not parse, it is stored as a value attribute. The result is
				// returned only if it survives a toString/fromString round trip, so a
				// configuration that could not be read back is never produced.
				CfgNode parameterNode = new ListNode("parameter");
				parameterNode.setAttribute("name", getName());
				parameterNode.setAttribute("value", (String) getValue());
				if (isConvertable(parameterNode))
					return parameterNode;
				else throw new Exception(
							"saving of a value will cause unloadable configuration, ... aborted");
			}
		}
		else if (getValue() instanceof CfgNode)
		{
			// The stored node is returned as it is, not copied, and its name attribute is set in
			// place. Its key is not checked.
			CfgNode parameterNode = (CfgNode) getValue();
			parameterNode.setAttribute("name", getName());
			return parameterNode;
		}
		else throw new Exception("unknown value structure(no String/CfgNode), please check");

	}

	/**
	 * Returns true only when the node can be serialized and parsed again. Any Throwable, errors
	 * included, counts as not convertible.
	 */
	private boolean isConvertable(CfgNode parameterNode)
	{
		try
		{
			CfgTools.fromString(CfgTools.toString(parameterNode));
			return true;
		} catch (Throwable t)
		{
			return false;
		}
	}
	
	void setName(String name)
	{
		// A null name becomes "". Unlike the other setters, this one does not mark the element as
		// documented.
		this.name = name == null ? "" : name;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description == null ? "" : description;
		// Setting the description, the required flag or the default also flags the element as
		// documented through the base class.
		setDocumented(true);
	}

	public String getDescription()
	{
		return description;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
		setDocumented(true);
	}

	public boolean isRequired()
	{
		return required;
	}

	protected void setValues(CfgNode[] valueNodes)
	{
		for (CfgNode valueNode : valueNodes)
		{
			ValueRestriction value = new ValueRestriction();
			value.load(valueNode);
			allowedValues.add(value);
		}

	}

	/**
	 * Returns the live list, so callers who change it change this element's restrictions directly.
	 */
	public LinkedList<ValueRestriction> getValues()
	{
		return allowedValues;
	}

	public void removeValue(ValueRestriction value)
	{
		// ValueRestriction does not override equals, so only this exact instance is removed.
		allowedValues.remove(value);

	}

	public void addValue(ValueRestriction value)
	{
		allowedValues.add(value);

	}

	public boolean hasValueRestrictions()
	{
		return !getValues().isEmpty();
	}

	/**
	 * Example: with a single complex restriction, simple values are refused and complex values are
	 * allowed. With no restrictions, both kinds are allowed.
	 */
	public boolean isSimpleValueAllowed()
	{
		if (!hasValueRestrictions())
			return true;
		for (ValueRestriction value : getValues())
			if (value.isSimple())
				return true;
		return false;
	}

	public boolean isComplexValueAllowed()
	{
		if (!hasValueRestrictions())
			return true;
		for (ValueRestriction value : getValues())
			if (value.isComplex())
				return true;
		return false;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue == null ? "" : defaultValue;
		setDocumented(true);
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected IUsageMemento doClear()
	{
		// Moves the value into the memento and sets it to null. usageNode is left as loaded.
		Memento memento = new Memento(value);
		value = null;
		return memento;
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected void doRestore(IUsageMemento usage)
	{
		// The cast assumes the memento came from this class's doClear.
		this.value = ((Memento) usage).value;
	}

	/**
	 * {@inheritDoc}
	 */ 
	@Override
	protected IDocumentationMemento createDocumentation()
	{
		return new Documentation(allowedValues, defaultValue, description, name, required);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doRestore(IDocumentationMemento documentation)
	{
		// Restoring goes through the setters, so nulls become "" and the element is flagged as
		// documented. The restriction list is replaced with fresh clones.
		Documentation memento = (Documentation) documentation;
		setDescription(memento.description);
		setDefaultValue(memento.defaultValue);
		setName(memento.name);
		setRequired(memento.required);
		allowedValues = new LinkedList<ValueRestriction>(memento.getAllowedValues());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType()
	{
		return "parameter";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRenameable()
	{
		return true;
	}

	/**
	 * Only strings are set here. createUsageNode later decides whether the string is configuration
	 * text or a plain value.
	 */
	public void setValue(String valueString)
	{
		this.value = valueString;
	}

}
