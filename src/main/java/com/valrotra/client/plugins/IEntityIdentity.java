package com.valrotra.client.plugins;

import com.valrotra.datamodel.Entity;

/**
 * Defines similarity between entities, not identity by id.
 */
public interface IEntityIdentity extends IPlugin {
	/**
	 * Checks whether the two entities are similar.
	 * 
	 * This could, for example, mean that they have identical attribute values, regardless of id, created date, modified date
	 */
	public boolean isSimilar(Entity first, Entity second);
}
