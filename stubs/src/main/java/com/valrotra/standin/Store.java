/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.client.webservice.EntityInvalidException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.ValidValueObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The objects, relations and files of the stand-in, kept in memory. Objects are keyed by system
 * and ID value; their attribute values are kept by attribute name (the system is the type's).
 */
public class Store
{
	/** An object of a type with its attribute values. */
	public static class StoredObject
	{
		final EntityType type;
		final String id;
		int version = 1;
		final Map<String, Object> values = new LinkedHashMap<>();
		/** Secret of the content on the file server, for file objects. */
		String fileSecret;

		StoredObject(EntityType type, String id)
		{
			this.type = type;
			this.id = id;
		}

		public EntityType getType()
		{
			return type;
		}

		public Map<String, Object> getValues()
		{
			return values;
		}

		public Object get(String name)
		{
			return values.get(name);
		}

		public String getFileSecret()
		{
			return fileSecret;
		}

		public void setFileSecret(String fileSecret)
		{
			this.fileSecret = fileSecret;
		}

		public ClientIDAttribute getId()
		{
			ClientIDAttribute result = new ClientIDAttribute(type, true, id);
			result.setVersionStamp(Integer.toString(version));
			return result;
		}
	}

	/** A relation between two objects in a role, with an optional relation object. */
	public static class StoredRelation
	{
		final StoredObject left;
		final StoredObject right;
		final String role;
		final String relationClass;
		final StoredObject relationObject;

		StoredRelation(StoredObject left, StoredObject right, String role, String relationClass, StoredObject relationObject)
		{
			this.left = left;
			this.right = right;
			this.role = role;
			this.relationClass = relationClass;
			this.relationObject = relationObject;
		}

		public StoredObject getLeft()
		{
			return left;
		}

		public StoredObject getRight()
		{
			return right;
		}

		public String getRole()
		{
			return role;
		}
	}

	/** Content held by the file server. */
	public static class FileContent
	{
		final String name;
		final byte[] data;
		final long lastModified;

		FileContent(String name, byte[] data, long lastModified)
		{
			this.name = name;
			this.data = data;
			this.lastModified = lastModified;
		}

		public String getName()
		{
			return name;
		}

		public byte[] getData()
		{
			return data;
		}
	}

	private final StandinModel model;
	private final Map<String, StoredObject> objects = new LinkedHashMap<>();
	private final List<StoredRelation> relations = new ArrayList<>();
	private final Map<String, FileContent> files = new LinkedHashMap<>();
	private long nextId = 1000;

	public Store(StandinModel model)
	{
		this.model = model;
	}

	private static String key(String system, String id)
	{
		return system + "*" + id; //$NON-NLS-1$
	}

	/**
	 * Creates an object of the type from the given values after the checks of
	 * {@link #validate(StoredObject, Map, boolean)}.
	 */
	public synchronized StoredObject create(EntityType type, Map<String, Object> values)
	{
		StoredObject o = new StoredObject(type, Long.toString(nextId++));
		validate(o, values, true);
		o.values.putAll(values);
		objects.put(key(type.getSystem(), o.id), o);
		return o;
	}

	/**
	 * Sets the given values (null removes a value) and counts the version up.
	 */
	public synchronized void update(StoredObject o, Map<String, Object> values)
	{
		validate(o, values, false);
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			if (isEmpty(entry.getValue()))
			{
				o.values.remove(entry.getKey());
			}
			else
			{
				o.values.put(entry.getKey(), entry.getValue());
			}
		}
		o.version++;
	}

	/**
	 * Sets a value only the server sets (null removes it), without the checks of an update and
	 * without counting the version up.
	 */
	public synchronized void set(StoredObject o, String name, Object value)
	{
		if (value == null)
		{
			o.values.remove(name);
		}
		else
		{
			o.values.put(name, value);
		}
	}

	/**
	 * Required attributes must have a value; a key attribute's value must not be held by another
	 * object of the same type. A failing attribute is named so that the form marks it.
	 */
	private void validate(StoredObject o, Map<String, Object> values, boolean create)
	{
		for (StandinModel.Attr attr : model.getAttributes(o.type).values())
		{
			boolean given = values.containsKey(attr.getName());
			Object value = given ? values.get(attr.getName()) : o.values.get(attr.getName());
			if (attr.isRequired() && (create || given) && isEmpty(value))
			{
				throw new AttributeValidationException("Value required: " + attr.getName(), null, AttributeKey.getInstance(attr.getName(), o.type.getSystem())); //$NON-NLS-1$
			}
			if (attr.isKey() && given && !isEmpty(value))
			{
				for (StoredObject other : objects.values())
				{
					if (other != o && other.type.equals(o.type) && Objects.equals(String.valueOf(value), String.valueOf(other.values.get(attr.getName()))))
					{
						throw new AttributeValidationException("Value already used: " + value, null, AttributeKey.getInstance(attr.getName(), o.type.getSystem())); //$NON-NLS-1$
					}
				}
			}
		}
	}

	public static boolean isEmpty(Object value)
	{
		return value == null || (value instanceof String && ((String) value).isEmpty()) || (value instanceof Collection && ((Collection<?>) value).isEmpty());
	}

	/**
	 * The object with the given ID (the version is not compared), or null.
	 */
	public synchronized StoredObject find(ClientIDAttribute id)
	{
		if (id == null || id.getType() == null)
		{
			return null;
		}
		return objects.get(key(id.getType().getSystem(), id.getValue()));
	}

	/**
	 * The object a value refers to (an ID, also as the value of a valid value object), or null.
	 */
	public StoredObject referenced(Object value)
	{
		Object v = value instanceof ValidValueObject ? ((ValidValueObject<?>) value).getValue() : value;
		return v instanceof ClientIDAttribute ? find((ClientIDAttribute) v) : null;
	}

	/**
	 * The object with the given ID; an unknown ID is the error the client drops the object from
	 * its cache for.
	 */
	public synchronized StoredObject get(ClientIDAttribute id)
	{
		StoredObject o = find(id);
		if (o == null)
		{
			EntityInvalidException e = new EntityInvalidException("Object does not exist: " + (id == null ? null : id.getShortRepresentation())); //$NON-NLS-1$
			e.setClientID(id);
			throw e;
		}
		return o;
	}

	/**
	 * The objects of the type and its subtypes that pass the filter, in the order they were
	 * created.
	 */
	public synchronized List<StoredObject> query(EntityType type, Predicate<StoredObject> filter)
	{
		List<EntityType> types = model.getSubTypes(type);
		List<StoredObject> result = new ArrayList<>();
		for (StoredObject o : objects.values())
		{
			if (types.contains(o.type) && filter.test(o))
			{
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Removes the object, the relations it takes part in and their relation objects.
	 */
	public synchronized void delete(StoredObject o)
	{
		objects.remove(key(o.type.getSystem(), o.id));
		for (StoredRelation r : new ArrayList<>(relations))
		{
			if (r.left == o || r.right == o || r.relationObject == o)
			{
				relations.remove(r);
				if (r.relationObject != null && r.relationObject != o)
				{
					objects.remove(key(r.relationObject.type.getSystem(), r.relationObject.id));
				}
			}
		}
	}

	/**
	 * Relates left to right in the role. When the relation class is a type of the model, a
	 * relation object of that type carries the given values.
	 */
	public synchronized StoredRelation relate(StoredObject left, StoredObject right, String role, String relationClass, Map<String, Object> values)
	{
		StoredObject relationObject = null;
		if (relationClass != null && model.containsType(EntityType.getInstance(left.type.getSystem(), relationClass)))
		{
			relationObject = create(EntityType.getInstance(left.type.getSystem(), relationClass), values);
		}
		StoredRelation r = new StoredRelation(left, right, role, relationClass, relationObject);
		relations.add(r);
		return r;
	}

	public synchronized void unrelate(StoredRelation r)
	{
		relations.remove(r);
		if (r.relationObject != null)
		{
			objects.remove(key(r.relationObject.type.getSystem(), r.relationObject.id));
		}
	}

	/**
	 * The relation whose relation object is the given one, or null.
	 */
	public synchronized StoredRelation getRelation(StoredObject relationObject)
	{
		for (StoredRelation r : relations)
		{
			if (r.relationObject == relationObject)
			{
				return r;
			}
		}
		return null;
	}

	/**
	 * The role a relation has seen from the given object: its own role from the left, the inverse
	 * role from the right (null if the role has none).
	 */
	public String roleSeenFrom(StoredRelation r, StoredObject from)
	{
		if (r.left == from)
		{
			return r.role;
		}
		StandinModel.Role role = model.getRole(r.left.type.getSystem(), r.role);
		return role == null ? null : role.getInverse();
	}

	/**
	 * The relations of the object in the role (null or empty: every role), seen from the object.
	 * A relation name, when given, must be the role or the relation class.
	 */
	public synchronized List<StoredRelation> getRelations(StoredObject from, String role, String relationName)
	{
		List<StoredRelation> result = new ArrayList<>();
		for (StoredRelation r : relations)
		{
			if (r.left != from && r.right != from)
			{
				continue;
			}
			String seen = roleSeenFrom(r, from);
			if (seen == null)
			{
				continue;
			}
			if (role != null && !role.isEmpty() && !role.equals(seen))
			{
				continue;
			}
			if (relationName != null && !relationName.isEmpty() && !relationName.equals(seen) && !relationName.equals(r.role) && !relationName.equals(r.relationClass))
			{
				continue;
			}
			result.add(r);
		}
		return result;
	}

	/**
	 * Puts content on the file server and returns its secret.
	 */
	public synchronized String putFile(String name, byte[] data, long lastModified)
	{
		String secret = UUID.randomUUID().toString();
		files.put(secret, new FileContent(name, data, lastModified));
		return secret;
	}

	public synchronized FileContent getFile(String secret)
	{
		return secret == null ? null : files.get(secret);
	}

	public synchronized boolean removeFile(String secret)
	{
		return files.remove(secret) != null;
	}

	/**
	 * The object as the client gets it: ID with version, all values, DisplayedName when the type
	 * names its display attribute, and the number of related objects per role. The ID asks the
	 * client to replace what it has cached, since the whole object is sent.
	 */
	public synchronized Entity toEntity(StoredObject o)
	{
		ClientIDAttribute id = o.getId();
		id.setIdData(ClientIDAttribute.REFRESH_IDDATA, "true"); //$NON-NLS-1$
		Entity e = new Entity(id);
		String system = o.type.getSystem();
		for (Map.Entry<String, Object> value : o.values.entrySet())
		{
			Attribute attribute = new Attribute(value.getKey(), system, value.getValue(), false);
			if (value.getValue() instanceof ClientIDAttribute)
			{
				StoredObject referenced = find((ClientIDAttribute) value.getValue());
				if (referenced != null)
				{
					attribute.setDisplayedValue(getDisplay(referenced));
				}
			}
			e.addAttribute(attribute);
		}
		String displayAttribute = model.getDisplayAttribute(o.type);
		if (displayAttribute != null && o.values.get(displayAttribute) != null)
		{
			e.addAttribute(new Attribute("DisplayedName", system, getDisplay(o), false)); //$NON-NLS-1$
		}
		// every object comes with its icon, as the client's lists and menus expect
		Attribute icon = new Attribute("Icon", system, null, false); //$NON-NLS-1$
		icon.setImage(new ImageAttribute("icons/16x16/empty.png")); //$NON-NLS-1$
		e.addAttribute(icon);
		for (StandinModel.Role role : model.getRoles(o.type))
		{
			e.setAvailableRelation(role.getName(), 0);
		}
		for (StoredRelation r : relations)
		{
			if (r.left == o || r.right == o)
			{
				String seen = roleSeenFrom(r, o);
				if (seen != null)
				{
					e.setAvailableRelation(seen, e.getAvailableRelations().getOrDefault(seen, 0) + 1);
				}
			}
		}
		return e;
	}

	/**
	 * The name the object is shown with.
	 */
	public synchronized String getDisplay(StoredObject o)
	{
		String displayAttribute = model.getDisplayAttribute(o.type);
		Object display = displayAttribute == null ? null : o.values.get(displayAttribute);
		if (display == null)
		{
			display = o.values.get("Name"); //$NON-NLS-1$
		}
		if (display instanceof ShortDate)
		{
			// a date is named as the client's tables show it
			ShortDate date = (ShortDate) display;
			return String.format("%02d.%02d.%d", date.getDay(), date.getMonth(), date.getYear()); //$NON-NLS-1$
		}
		return display == null ? o.getId().getShortRepresentation() : String.valueOf(display);
	}

	/**
	 * The relation as seen from the given object: the other object is the right node.
	 */
	public synchronized Relation toRelation(StoredRelation r, StoredObject from)
	{
		StoredObject other = r.left == from ? r.right : r.left;
		Entity relationEntity = r.relationObject == null ? null : toEntity(r.relationObject);
		Relation relation = new Relation(relationEntity, toEntity(other), roleSeenFrom(r, from));
		relation.setRelationName(r.relationClass);
		return relation;
	}

	/**
	 * The value a stored value is compared with: the value of a valid value object, the ID of an
	 * object without its version.
	 */
	public static Object plain(Object value)
	{
		if (value instanceof ValidValueObject)
		{
			return plain(((ValidValueObject<?>) value).getValue());
		}
		if (value instanceof ClientIDAttribute)
		{
			ClientIDAttribute id = (ClientIDAttribute) value;
			return id.getType().getSystem() + "*" + id.getType().getType() + "*" + id.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}
}
