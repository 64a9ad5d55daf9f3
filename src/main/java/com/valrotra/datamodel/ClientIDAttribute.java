package com.valrotra.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IDAttributes
 *
 */
public class ClientIDAttribute implements Serializable {
	private final static String VERSION_STAMP = "versionStamp";
	private final static String PERSISTENT = "persistent";
	public final static String REFRESH_IDDATA = "REFRESH_IDDATA";
	public final static String MERGED_IDENTIFIER = "merged_identifier.";
	/**
	 * "\d*" also matches the empty string, but update() checks for blank stamps before using it.
	 */
	private static final Pattern numberPattern = Pattern.compile("\\d*");

	private static final long serialVersionUID = -348642044963202903L;
	private String value;
	private EntityType type = EntityType.NULL_TYPE;
	/**
	 * Version stamp and persistence flag are also stored in this map, under VERSION_STAMP and
	 * PERSISTENT.
	 */
	private final Map<String, String> idData = Collections.synchronizedMap(new HashMap<String, String>(0));
	private List<EntityType> supportedTypes = new ArrayList<EntityType>(2);

	public ClientIDAttribute() {

	}

	/**
	 * Creates an ID attribute with the specified persistence and value.
	 *
	 * @param value
	 */
	public ClientIDAttribute(boolean persistant, String value) {
		this.setPersistent(persistant);
		this.value = value;
	}

	public ClientIDAttribute(EntityType type, boolean persistant, String value) {
		this.setPersistent(persistant);
		this.value = value;
		this.type = type;
	}

	/**
	 * Format SYSTEM*TYPE*VERSION***ID_VALUE. The first three groups cannot hold '*', but the value
	 * may, for example "crm*Contact*3***a*b" gives the value "a*b".
	 */
	static final Pattern idPattern = Pattern.compile("([^\\*]*)\\*([^\\*]*)\\*([^\\*]*)\\*\\*\\*(.*)");

	//
	// Creates a ClientIDAttribute from its string representation
	//
	public ClientIDAttribute(String shortRepresentation) {
		Matcher matcher = idPattern.matcher(shortRepresentation);

		if (!matcher.matches()) {
			throw new IllegalStateException("Unsupported short representation: " + shortRepresentation + " required format SYSTEM*TYPE*VERSION***ID_VALUE ('null' " + "for empty values)");
		}

		String parsedSystem = matcher.group(1);
		String parsedType = matcher.group(2);

		// An empty version or the literal "null" leaves no version stamp.
		if (!(matcher.group(3).isEmpty()) && !(matcher.group(3).equals("null"))) {
			setVersionStamp(matcher.group(3));
		}

		type = EntityType.getInstance(parsedSystem, parsedType);

		if ("null".equals(matcher.group(4))) {
			value = null;
		}
		else {
			value = matcher.group(4);
		}
	}

	//
	// Given a string checks whether this string match the regex pattern and hence can be used to construct a ClientIDAttribute
	//
	public static boolean isStringRepresentation(String shortRepresentation) {
		if (shortRepresentation == null) {
			return false;
		}

		return idPattern.matcher(shortRepresentation).matches();
	}

	@JsonIgnore
	@Deprecated
	public boolean isPersistant() {
		// Missing key means persistent; setPersistent stores the flag only when it is false.
		if (idData.containsKey(PERSISTENT)) {
			return Boolean.parseBoolean(idData.get(PERSISTENT));
		}

		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ClientIDAttribute)) return false;

		final ClientIDAttribute that = (ClientIDAttribute) o;

		// Only value and type take part in equality; idData and supported types are ignored.
		if (!Objects.equals(value, that.value)) return false;
		if (!Objects.equals(type, that.type)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = value != null ? value.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ID(id='" + getShortRepresentation() + "', idData='" + getIdDataToString() + "')";
	}

	/**
	 * Returns the String representation of this object.
	 *
	 * @return String representation
	 */
	@JsonIgnore
	public String getValue() {
		return value;
	}

	/**
	 * Set the id value, in its string representation.
	 *
	 * @param value
	 *            representation of the value
	 */
	@JsonIgnore
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Makes an attempt to get the underlying long value of this identifier;
	 * if that is not possible, throws a NumberFormatException.
	 */
	@JsonIgnore
	public Serializable getLongValue() {
		return Long.valueOf(value);
	}

	/**
	 * Get serializable data object for persistence.
	 */
	@JsonIgnore
	public Serializable getSerializedData() {
		try {
			// Loaded by name at run time; any failure, including the class being absent, becomes
			// IllegalStateException.
			Class<?> c = Class.forName("com.valrotra.server.middleware.database.SerializableID");
			return (Serializable)(c.getMethod("getSerializedData", new Class[] {ClientIDAttribute.class}).invoke(null, new Object[] {this}));
		}
		catch (Throwable e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Updates id values and other data from another IDAttribute.
	 * If the other idData is marked with 'REFRESH_IDDATA', the current idData is cleared first.
	 *
	 * @param id
	 */
	public void update(ClientIDAttribute id) {
		setPersistent(id.isPersistant());
		this.value = id.value;
		if (id.getVersionStamp() != null) {
			boolean modified = true;
			//Ensure that only if version number is actually an increase, then
			//modify.
			if (getVersionStamp() != null && !(getVersionStamp().trim().isEmpty()) &&
					!(id.getVersionStamp().trim().isEmpty())) {
				if (numberPattern.matcher(getVersionStamp()).matches() && numberPattern.matcher(id.getVersionStamp()).matches()) {
					// Digit strings that exceed the long range throw NumberFormatException here.
					long old = Long.parseLong(getVersionStamp());
					long newId = Long.parseLong(id.getVersionStamp());
					if (newId <= old) {
						modified = false;
					}
				}
			}

			//If modified
			if (modified) {
				setVersionStamp(id.getVersionStamp());
			}
		}

		if (id.getType() != null) {
			this.type = id.getType();
		}

		if (id.idData != null) {
			// Check if idData require refresh instead of update
			if (id.idData.get(REFRESH_IDDATA) != null) {
				// clear internal data, keeping the version stamp decided above
				String stamp = getVersionStamp();
				this.idData.clear();
				setVersionStamp(stamp);
			}

			for (String s : id.idData.keySet()) {
				// The refresh marker and the version stamp, handled above, are never copied here.
				if (s.equals(REFRESH_IDDATA) || s.equals(VERSION_STAMP)) {
					continue;
				}

				this.setIdData(s, id.idData.get(s));
			}
		}
	}

	/*
	 * Hack to set the value to be the short representation form when converting to JSON.
	 */
	@JsonProperty("value")
	public String getShortRepresentation() {
		// Must stay the inverse of the string constructor; a null value or version is written as
		// the word "null".
		String typeString = (type == null ? "null*null" : (type.getSystem() + "*" + type.getType()));
		String repValue = (value == null ? "null" : value);
		String version = (getVersionStamp() == null ? "null" : getVersionStamp());

		return typeString + "*" + version + "***" + repValue;
	}

	public String getVersionStamp() {
		return (this.idData.get(VERSION_STAMP));
	}

	@JsonIgnore
	public void setPersistent(boolean persistant) {
		if (!persistant) {
			this.idData.put(PERSISTENT, Boolean.toString(false));
		}
		else {
			this.idData.remove(PERSISTENT);
		}
	}

	@JsonIgnore
	public void setVersionStamp(String versionStamp) {
		if (versionStamp != null) {
			this.idData.put(VERSION_STAMP, versionStamp);
		}
		else {
			this.idData.remove(VERSION_STAMP);
		}
	}

	@JsonIgnore
	public EntityType getType() {
		return type;
	}

	@JsonIgnore
	public void setType(EntityType type) {
		this.type = type;
	}

	public void setIdData(String key, String value) {
		this.idData.put(key, value);
	}

	public void setAdditionalIdentifier(String key, ClientIDAttribute id) {
		// Key is the MERGED_IDENTIFIER prefix plus the caller's key; hasIdentifier and
		// getIdentifier(String) look it up by system name.
		this.idData.put(MERGED_IDENTIFIER + key, id.getShortRepresentation());
	}

	public boolean hasIdentifier(String system) {
		// Throws NullPointerException when type has been set to null.
		if (this.getType().getSystem().equals(system)) {
			return true;
		}

		return idData.containsKey(MERGED_IDENTIFIER + system);
	}

	public ClientIDAttribute getIdentifier(String system) {
		if (this.getType().getSystem().equals(system)) {
			return this;
		}

		String idValue = idData.get(MERGED_IDENTIFIER + system);
		if (idValue == null) {
			throw new IllegalStateException("ClientIDAttribute doesn't contain idData for system " + system);
		}

		return new ClientIDAttribute(idValue);
	}

	@JsonIgnore
	public List<ClientIDAttribute> getIdentifier() {
		List<ClientIDAttribute> result = new ArrayList<>();
		for (Map.Entry<String, String> stringStringEntry : idData.entrySet()) {
			if (stringStringEntry.getKey().startsWith(MERGED_IDENTIFIER)) {
				result.add(new ClientIDAttribute(stringStringEntry.getValue()));
			}
		}

		return result;
	}

	@JsonIgnore
	public String getIdDataToString() {
		return ("" + this.idData);
	}

	public boolean hasIdData(String key) {
		if (this.idData.isEmpty()) {
			return false;
		}

		return (this.idData.containsKey(key));
	}

	/**
	 * Retrieves a data value from internal storage
	 */

	public String getIdData(String key) {
		if (this.idData.isEmpty()) {
			return null;
		}

		Object result = this.idData.get(key);
		if (result == null) {
			return null;
		}

		return result.toString();
	}

	@JsonIgnore
	public Map<String, String> getIdDataMap() {
		if (this.idData.isEmpty()) {
			return Collections.<String, String>emptyMap();
		}

		// Returns a copy, so changes to it do not reach this object.
		return new HashMap<String, String>(this.idData);
	}

	public void clearIdData() {
		if (idData != null) {
			this.idData.clear();
		}
	}

	public void addSupportedType(EntityType type) {
		if (!this.supportedTypes.contains(type)) {
			this.supportedTypes.add(type);
		}
	}

	@JsonIgnore
	public List<EntityType> getSupportedTypes() {
		return supportedTypes;
	}

	@JsonIgnore
	public void setSupportedTypes(List<EntityType> supportedTypes) {
		this.supportedTypes = supportedTypes;
	}

	@JsonIgnore
	public void setSupportedTypes(EntityType[] supportedTypes) {
		// The list from Arrays.asList is fixed-size, so a later addSupportedType that needs to add
		// throws UnsupportedOperationException.
		this.supportedTypes = Arrays.asList(supportedTypes);
	}

	/**
	 * Sets a set of values in idData.
	 * @param data
	 */
	public void addAllData(Map<String, String> data)
	{
		if (data != null) {
			idData.putAll(data);
		}
	}
}
