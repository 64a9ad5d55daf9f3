/*
 * Flat transfer form of a ConfigItemObject holding its name, config type, data, original hash and
 * description. marshal copies all five properties into a new bean, and unmarshal copies them back
 * into a new ConfigItemObject, so the two calls round-trip those fields.
 */
package com.valrotra.datamodel.restful;

import com.valrotra.datamodel.ConfigItemObject;

public class RConfigItemObject implements IRUnmarshallable {
	/**
	 * Type tag for this transfer form; no accessor in this class reads it.
	 */
	String _t = "ConfigItemObject";
	
	private String name;
	private String configType;
	private String data;
	private String originalHash;
	private String description;

	
	/**
	 * A null source yields null rather than an empty bean.
	 */
	public static RConfigItemObject marshal(ConfigItemObject type){
		if(type == null){
			return null;
		}
		RConfigItemObject result = new RConfigItemObject();
		
		result.setConfigType(type.getConfigType());
		result.setData(type.getData());
		result.setDescription(type.getDescription());
		result.setName(type.getName());
		result.setOriginalHash(type.getOriginalHash());
		
		return result;
	}

	
	public ConfigItemObject unmarshal() {
		// Starts from a no-argument ConfigItemObject and sets all five fields, including null
		// ones.
		ConfigItemObject t = new ConfigItemObject();
		t.setConfigType(configType);
		t.setData(data);
		t.setDescription(description);
		t.setName(name);
		t.setOriginalHash(originalHash);

		return t;
	}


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


	public String getOriginalHash() {
		return originalHash;
	}


	public void setOriginalHash(String originalHash) {
		this.originalHash = originalHash;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}

	
	
	

	
}
