/*
 * Identifies a view by type and name, where "[any]" acts as a wildcard in matches. load and
 * createNode map the pair to and from "type" and "name" attributes. equals and hashCode compare
 * the exact strings, so wildcards matter only in matches.
 */
package com.valrotra.client.gui.views;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.io.Serializable;

public class ViewDescription implements Cloneable, Serializable {
	private String type = null;
	private String name = null;

	/**
	 * anyType can be final because type has no setter, while anyName is recomputed by setName.
	 */
	private final boolean anyType;
	private boolean anyName;

	public static ViewDescription load(CfgNode node) {
		return new ViewDescription(node.getAttribute("type"), node.getAttribute("name"));
	}

	public ViewDescription(String type, String name) {
		this.name = name;
		this.type = type;
		this.anyType = "[any]".equals(type);
		this.anyName = "[any]".equals(name);
	}

	public CfgNode createNode() {
		final CfgNode result = new ListNode("target");
		result.setAttribute("name", name);
		result.setAttribute("type", type);
		return result;
	}

	/**
	 * @return '[Type = ' + type + ', Name = ' + name + ']';
	 */
	@Override
	public String toString() {
		return "[Type = " + type + ", Name = " + name + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof ViewDescription) {
			final ViewDescription other = (ViewDescription) o;
			// Exact comparison: "[any]" equals only another "[any]".
			if (!this.name.equals(other.name)) {
				return false;
			}
			if (!this.type.equals(other.type)) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = type.hashCode();
		result = 29 * result + name.hashCode();
		return result;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Wildcards are read from the argument only: this (summary, main) matches other ([any], main),
	 * but the reverse is false because "[any]" does not equal "summary".
	 */
	public boolean matches(ViewDescription other) {
		// a null description, or one with a null type or name, never matches
		if (other == null || other.type == null || other.name == null) {
			return false;
		}

		// determine if the test case supports "any name" or exact match
		boolean sameName = (other.anyName) ? true : name.equals(other.name);

		boolean sameType = (other.anyType) ? true : type.equals(other.type);

		return sameName && sameType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setName(String name) {
		// Keeps anyName in step with the new name.
		this.name = name;
		this.anyName = "[any]".equals(name);
	}

	public boolean isAnyName() {
		return anyName;
	}

	public boolean isAnyType() {
		return anyType;
	}
}
