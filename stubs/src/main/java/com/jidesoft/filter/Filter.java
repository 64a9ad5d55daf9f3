/*
 * Replacement for the commercial JIDE interface com.jidesoft.filter.Filter, written from its
 * callers in this project: decides per cell value whether a row is filtered out (true = hidden);
 * the name is what the filter is shown as.
 */
package com.jidesoft.filter;

public interface Filter<T> {

	String getName();

	void setName(String name);

	boolean isValueFiltered(T value);
}
