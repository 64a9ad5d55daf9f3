/*
 * Same attribute operations, but presence checks, lookup and removal use a plain String key.
 */
package com.valrotra.datamodel;

import java.util.List;

public interface AttributeContainerV2 {

	void addAttribute(Attribute a);

	boolean hasAttribute(String key);

	Attribute getAttribute(String key);

	List<Attribute> getAttributeList();

	void removeAttribute(String key);

}
