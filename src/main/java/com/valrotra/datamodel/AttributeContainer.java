/*
 * Declares how attributes are added, checked, listed and removed, with lookup either by
 * AttributeKey or by name and system.
 */
package com.valrotra.datamodel;

import java.util.List;

public interface AttributeContainer {

	public void addAttribute(Attribute a);

	public boolean hasAttribute(AttributeKey k);

	public Attribute getAttribute(String name, String system);

	public Attribute getAttribute(AttributeKey k);

	public List<Attribute> getAttributeList();

	public void removeAttribute(AttributeKey k);

}
