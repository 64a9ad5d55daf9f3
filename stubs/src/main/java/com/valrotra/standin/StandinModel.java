/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type tree of the stand-in, one per system (adapter): types with their parent, attributes,
 * forms per dialog command, and the relation roles between types. {@link #toCfgNode(String)} gives
 * what GET model sends; the rest is read by the services.
 */
public class StandinModel
{
	/** Attribute of a type, written as an attribute node of the model. */
	public static class Attr
	{
		final String name;
		String type = "string"; //$NON-NLS-1$
		String label;
		int length = 200;
		boolean key;
		boolean required;
		boolean hidden;
		boolean multiselection;
		boolean editable = true;
		String[] validValues;
		String reference;
		String defaultValue;

		Attr(String name, String type)
		{
			this.name = name;
			this.type = type;
			this.label = name;
		}

		public Attr label(String label)
		{
			this.label = label;
			return this;
		}

		public Attr length(int length)
		{
			this.length = length;
			return this;
		}

		/** A key attribute: required, and unique among the objects of the type. */
		public Attr key()
		{
			this.key = true;
			this.required = true;
			return this;
		}

		public Attr required()
		{
			this.required = true;
			return this;
		}

		public Attr hidden()
		{
			this.hidden = true;
			return this;
		}

		/** Set by the server only; the forms show it read only. */
		public Attr readOnly()
		{
			this.editable = false;
			return this;
		}

		public Attr multiselection()
		{
			this.multiselection = true;
			return this;
		}

		/** A selection list with these values. */
		public Attr values(String... values)
		{
			this.validValues = values;
			return this;
		}

		/** A selection list of the objects of the given type (same system); the value is their ID. */
		public Attr reference(String typeName)
		{
			this.reference = typeName;
			return this;
		}

		/**
		 * The value a create form starts with: a literal, or ${user} (the logged in user), ${now}
		 * (date and time), ${today} (date).
		 */
		public Attr defaultValue(String defaultValue)
		{
			this.defaultValue = defaultValue;
			return this;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public boolean isKey()
		{
			return key;
		}

		public boolean isRequired()
		{
			return required;
		}

		public boolean isEditable()
		{
			return editable;
		}

		public boolean isSelectionList()
		{
			return validValues != null || reference != null;
		}

		public String getReference()
		{
			return reference;
		}

		public String[] getValidValues()
		{
			return validValues;
		}

		public String getDefaultValue()
		{
			return defaultValue;
		}

		/**
		 * The attribute type a form of the stand-in hands to the client with its dialog values.
		 */
		public AttributeType toAttributeType()
		{
			AttributeType attributeType = new AttributeType(name, type, label, Integer.toString(length), isSelectionList(), required);
			attributeType.setKey(key);
			attributeType.setHidden(hidden);
			attributeType.setEditable(editable);
			attributeType.setMultiSelection(multiselection);
			if (validValues != null)
			{
				attributeType.setValidValues(validValues);
			}
			return attributeType;
		}

		CfgNode toCfgNode()
		{
			CfgNode node = new ListNode("attribute"); //$NON-NLS-1$
			node.setAttribute("name", name); //$NON-NLS-1$
			node.setAttribute("type", type); //$NON-NLS-1$
			node.setAttribute("label", label); //$NON-NLS-1$
			node.setAttribute("length", Integer.toString(length)); //$NON-NLS-1$
			node.setAttribute("key", Boolean.toString(key)); //$NON-NLS-1$
			node.setAttribute("required", Boolean.toString(required)); //$NON-NLS-1$
			node.setAttribute("hidden", Boolean.toString(hidden)); //$NON-NLS-1$
			node.setAttribute("editable", Boolean.toString(editable)); //$NON-NLS-1$
			node.setAttribute("selectionList", Boolean.toString(isSelectionList())); //$NON-NLS-1$
			node.setAttribute("multiselection", Boolean.toString(multiselection)); //$NON-NLS-1$
			return node;
		}
	}

	/** A type (class) of a system. */
	public static class Type
	{
		final String system;
		final String name;
		final String parent;
		String display;
		String displayAttribute;
		final Map<String, Attr> attributes = new LinkedHashMap<>();
		final Map<String, List<String>> forms = new LinkedHashMap<>();

		Type(String system, String name, String parent)
		{
			this.system = system;
			this.name = name;
			this.parent = parent;
			this.display = name;
		}

		/** Adds (or returns the existing) attribute of this type. */
		public Attr attr(String attributeName, String attributeType)
		{
			return attributes.computeIfAbsent(attributeName, n -> new Attr(n, attributeType));
		}

		/** Adds a string attribute. */
		public Attr attr(String attributeName)
		{
			return attr(attributeName, "string"); //$NON-NLS-1$
		}

		/**
		 * The attributes the form of a dialog command (Query, Create, Update, Info, Relater,
		 * BatchUpdate, ...) shows. Without a form of its own a type uses the one of its parent, and
		 * at last all its attributes that are not hidden.
		 */
		public Type form(String command, String... attributeNames)
		{
			forms.put(command, Arrays.asList(attributeNames));
			return this;
		}

		/** The attribute whose value names an object (sent as DisplayedName). */
		public Type displayAttribute(String attributeName)
		{
			this.displayAttribute = attributeName;
			return this;
		}

		public Type display(String display)
		{
			this.display = display;
			return this;
		}

		public String getSystem()
		{
			return system;
		}

		public String getName()
		{
			return name;
		}

		public String getParent()
		{
			return parent;
		}

		public EntityType getEntityType()
		{
			return EntityType.getInstance(system, name);
		}
	}

	/**
	 * A relation role: objects of the left type reach objects of the right type through it. The
	 * inverse role leads back from the right object; the relation class is the type of the
	 * relation objects that carry the relation's own attributes.
	 */
	public static class Role
	{
		final String system;
		final String name;
		final String left;
		final String right;
		final String relationClass;
		final String inverse;

		Role(String system, String name, String left, String right, String relationClass, String inverse)
		{
			this.system = system;
			this.name = name;
			this.left = left;
			this.right = right;
			this.relationClass = relationClass;
			this.inverse = inverse;
		}

		public String getName()
		{
			return name;
		}

		public String getInverse()
		{
			return inverse;
		}

		public String getRelationClass()
		{
			return relationClass;
		}

		public String getLeft()
		{
			return left;
		}

		public String getRight()
		{
			return right;
		}
	}

	private final Map<String, Map<String, Type>> systems = new LinkedHashMap<>();
	private final List<Role> roles = new ArrayList<>();

	/**
	 * Adds (or returns the existing) type. The first type of a system without parent is its root;
	 * every other type needs a parent.
	 */
	public synchronized Type type(String system, String name, String parent)
	{
		Map<String, Type> types = systems.computeIfAbsent(system, s -> new LinkedHashMap<>());
		return types.computeIfAbsent(name, n -> new Type(system, n, parent));
	}

	/**
	 * Adds a relation role from left to right and, when inverse is given, the role back.
	 */
	public synchronized void role(String system, String name, String left, String right, String relationClass, String inverse)
	{
		roles.add(new Role(system, name, left, right, relationClass, inverse));
		if (inverse != null && !inverse.equals(name))
		{
			roles.add(new Role(system, inverse, right, left, relationClass, name));
		}
	}

	public synchronized Collection<String> getSystems()
	{
		return new ArrayList<>(systems.keySet());
	}

	public synchronized Type getType(EntityType type)
	{
		Map<String, Type> types = systems.get(type.getSystem());
		return types == null ? null : types.get(type.getType());
	}

	public synchronized boolean containsType(EntityType type)
	{
		return getType(type) != null;
	}

	/**
	 * The type, its parent, ... up to the root. Empty for unknown types.
	 */
	public synchronized List<Type> getParents(EntityType type)
	{
		List<Type> result = new ArrayList<>();
		Type current = getType(type);
		while (current != null && !result.contains(current))
		{
			result.add(current);
			current = current.parent == null ? null : systems.get(current.system).get(current.parent);
		}
		return result;
	}

	public synchronized boolean isSubType(EntityType superType, EntityType subType)
	{
		if (superType.equals(subType))
		{
			return true;
		}
		for (Type t : getParents(subType))
		{
			if (t.getEntityType().equals(superType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The type and all types below it.
	 */
	public synchronized List<EntityType> getSubTypes(EntityType type)
	{
		List<EntityType> result = new ArrayList<>();
		result.add(type);
		Map<String, Type> types = systems.get(type.getSystem());
		if (types != null)
		{
			for (Type t : types.values())
			{
				if (!t.getEntityType().equals(type) && isSubType(type, t.getEntityType()))
				{
					result.add(t.getEntityType());
				}
			}
		}
		return result;
	}

	/**
	 * The attributes of the type with the inherited ones, the root's first.
	 */
	public synchronized Map<String, Attr> getAttributes(EntityType type)
	{
		Map<String, Attr> result = new LinkedHashMap<>();
		List<Type> parents = getParents(type);
		for (int i = parents.size() - 1; i >= 0; i--)
		{
			result.putAll(parents.get(i).attributes);
		}
		return result;
	}

	public synchronized Attr getAttribute(EntityType type, String name)
	{
		return getAttributes(type).get(name);
	}

	/**
	 * The attribute names of the form of the given dialog command (see {@link Type#form}).
	 */
	public synchronized List<String> getForm(EntityType type, String command)
	{
		for (Type t : getParents(type))
		{
			if (command != null && t.forms.containsKey(command))
			{
				return t.forms.get(command);
			}
		}
		List<String> result = new ArrayList<>();
		for (Attr a : getAttributes(type).values())
		{
			if (!a.hidden)
			{
				result.add(a.name);
			}
		}
		return result;
	}

	public synchronized String getDisplayAttribute(EntityType type)
	{
		for (Type t : getParents(type))
		{
			if (t.displayAttribute != null)
			{
				return t.displayAttribute;
			}
		}
		return null;
	}

	/**
	 * The roles that lead away from objects of the given type (its own and the inherited ones).
	 */
	public synchronized List<Role> getRoles(EntityType type)
	{
		List<Role> result = new ArrayList<>();
		for (Type t : getParents(type))
		{
			for (Role r : roles)
			{
				if (r.system.equals(type.getSystem()) && r.left.equals(t.name))
				{
					result.add(r);
				}
			}
		}
		return result;
	}

	public synchronized Role getRole(String system, String name)
	{
		for (Role r : roles)
		{
			if (r.system.equals(system) && r.name.equals(name))
			{
				return r;
			}
		}
		return null;
	}

	/**
	 * The model of one system as the client reads it from GET model: a "model" node with one
	 * "class" node per type (id, display, parent) holding its "attribute" nodes.
	 */
	public synchronized CfgNode toCfgNode(String system)
	{
		CfgNode model = new ListNode("model"); //$NON-NLS-1$
		Map<String, Type> types = systems.get(system);
		if (types == null)
		{
			return model;
		}
		for (Type t : types.values())
		{
			CfgNode node = new ListNode("class"); //$NON-NLS-1$
			node.setAttribute("id", t.name); //$NON-NLS-1$
			node.setAttribute("display", t.display); //$NON-NLS-1$
			if (t.parent != null)
			{
				node.setAttribute("parent", t.parent); //$NON-NLS-1$
			}
			for (Attr a : t.attributes.values())
			{
				node.addChild(a.toCfgNode());
			}
			model.addChild(node);
		}
		return model;
	}
}
