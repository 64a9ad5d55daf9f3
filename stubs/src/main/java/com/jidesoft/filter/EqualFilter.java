/*
 * Replacement for the commercial JIDE class com.jidesoft.filter.EqualFilter, written from its
 * callers in this project: keeps the values equal to the given one (the project's subclasses keep
 * their own value and decide themselves); the auto filter header uses it for a picked value.
 */
package com.jidesoft.filter;

import com.jidesoft.comparator.ObjectComparatorManager;

public class EqualFilter<T> extends AbstractFilter<T> {

	private T value;

	public EqualFilter() {
	}

	public EqualFilter(T value) {
		this.value = value;
	}

	/**
	 * Values that compare equal (or are equal) to this filter's value pass.
	 */
	public boolean isValueFiltered(T other) {
		if (value == null) {
			return other != null;
		}
		if (other == null) {
			return true;
		}
		if (value.equals(other)) {
			return false;
		}
		try {
			return ObjectComparatorManager.compare(value, other) != 0;
		} catch (RuntimeException e) {
			return true;
		}
	}
}
