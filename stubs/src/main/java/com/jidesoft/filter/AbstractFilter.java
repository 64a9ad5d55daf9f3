/*
 * Replacement for the commercial JIDE class com.jidesoft.filter.AbstractFilter, written from its
 * callers in this project: base of the project's filters, keeping the filter's name.
 */
package com.jidesoft.filter;

public abstract class AbstractFilter<T> implements Filter<T> {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}
}
