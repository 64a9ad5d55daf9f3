/*
 * Replacement for the commercial JIDE class com.jidesoft.filter.BetweenFilter, written from its
 * callers in this project: keeps the values between the two bounds (inclusive).
 */
package com.jidesoft.filter;

import com.jidesoft.comparator.ObjectComparatorManager;

public class BetweenFilter<T> extends AbstractFilter<T> {

	private final T lower;
	private final T upper;

	public BetweenFilter(T lower, T upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public boolean isValueFiltered(T value) {
		if (value == null) {
			return true;
		}
		try {
			return lower != null && ObjectComparatorManager.compare(value, lower) < 0
					|| upper != null && ObjectComparatorManager.compare(value, upper) > 0;
		} catch (RuntimeException e) {
			return true;
		}
	}
}
