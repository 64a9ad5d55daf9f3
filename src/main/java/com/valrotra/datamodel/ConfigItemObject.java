package com.valrotra.datamodel;

import java.io.Serializable;

/**
 * One piece of client configuration kept on the server for the user, e.g. a saved query, a form
 * or a perspective layout; data holds its content as text.
 */
public class ConfigItemObject implements Serializable {

	private static final long serialVersionUID = 6402950983147340195L;

	private String name;
	private String configType;
	/**
	 * Held as text; its format depends on configType.
	 */
	private String data;
	private String description;
	/**
	 * Hash of the item as it was loaded, so the server can tell whether it changed meanwhile.
	 */
	private String originalHash;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOriginalHash() {
		return originalHash;
	}

	/**
	 * Stored as given and never recomputed here, so changing data does not change it.
	 */
	public void setOriginalHash(String originalHash) {
		this.originalHash = originalHash;
	}
}
