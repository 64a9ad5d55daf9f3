/*
 * Identifies a browser view configuration by its entity type and view name, so it can be used as a
 * value-based key. get reads both values from a configuration node, and createNode writes them
 * back into a browserview node.
 */
package com.valrotra.client.configuration;

import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;

public class BrowserKey {

	EntityType type;
	String view;

	public EntityType getType() {
		return type;
	}

	public String getView() {
		return view;
	}

	public static BrowserKey get(CfgNode node) {
		EntityType type = EntityType.getEntityType(node);
		String view = node.getAttribute("view");
		return new BrowserKey(type, view);
	}

	public CfgNode createNode() {
		CfgNode node = type.createNode("browserview");
		node.setAttribute("view", view);
		return node;
	}

	public BrowserKey(EntityType type, String view) {
		super();
		this.type = type;
		this.view = view;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BrowserKey))
			return false;

		BrowserKey browserKey = (BrowserKey) o;

		// Both fields are dereferenced here and in hashCode, so type and view must be non-null;
		// hashCode combines the same two fields with multiplier 29, so equal keys always hash
		// alike.
		if (!type.equals(browserKey.type))
			return false;
		if (!view.equals(browserKey.view))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = type.hashCode();
		result = 29 * result + view.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "BrowserKey(Type:" + type.toString() + " Name:" + view + ")";
	}
	
	public static final String DEFAULT_VIEW = "*";
}
