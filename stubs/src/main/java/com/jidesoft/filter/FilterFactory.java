/*
 * Replacement for the commercial JIDE interface com.jidesoft.filter.FilterFactory, written from its
 * callers in this project: one filter condition offered for a column type (the auto filter header
 * lists the condition strings and builds filters with createFilter).
 */
package com.jidesoft.filter;

import java.util.Locale;

public interface FilterFactory {

	Filter createFilter(Object... values);

	String getConditionString(Locale locale);

	/**
	 * The types of the values createFilter expects; empty when it needs none.
	 */
	Class[] getExpectedDataTypes();

	String getName();

	FilterFactory getFilterFactory();
}
