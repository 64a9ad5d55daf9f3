/*
 * Replacement for the commercial JIDE class com.jidesoft.filter.FilterFactoryManager, written from
 * its callers in this project: the registry of filter conditions per column type that the auto
 * filter header offers (a type without its own conditions gets those of its nearest supertype).
 */
package com.jidesoft.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterFactoryManager {

	private static final FilterFactoryManager DEFAULT_INSTANCE = new FilterFactoryManager();

	private final Map<Class<?>, List<FilterFactory>> factories = new LinkedHashMap<Class<?>, List<FilterFactory>>();

	public static FilterFactoryManager getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	public synchronized void registerFilterFactory(Class<?> type, FilterFactory factory) {
		factories.computeIfAbsent(type, t -> new ArrayList<FilterFactory>()).add(factory);
	}

	/**
	 * The conditions registered for the type, else for its superclasses and interfaces.
	 */
	public synchronized List<FilterFactory> getFilterFactories(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			List<FilterFactory> list = factories.get(c);
			if (list != null) {
				return new ArrayList<FilterFactory>(list);
			}
			for (Class<?> i : c.getInterfaces()) {
				list = factories.get(i);
				if (list != null) {
					return new ArrayList<FilterFactory>(list);
				}
			}
		}
		return new ArrayList<FilterFactory>();
	}
}
