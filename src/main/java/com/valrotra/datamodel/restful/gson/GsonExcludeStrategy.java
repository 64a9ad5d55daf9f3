package com.valrotra.datamodel.restful.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * Leaves out the fields of the given class and its subclasses that carry GsonExclude or one of
 * the further given annotations.
 */
public class GsonExcludeStrategy implements ExclusionStrategy {

	private final Class<?> baseClass;
	private final Set<Class> excludedFieldAnnotations;

	public GsonExcludeStrategy(Class<?> baseClass, Set<Class> excludedFieldAnnotations) {
		this.baseClass = baseClass;
		this.excludedFieldAnnotations = excludedFieldAnnotations;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		// Fields declared outside baseClass and its subclasses are never skipped here, even if
		// they carry the annotations.
		if (!baseClass.isAssignableFrom(f.getDeclaringClass())) {
			return false;
		}
		if (f.getAnnotation(GsonExclude.class) != null) {
			return true;
		}
		for (Class annotation : excludedFieldAnnotations) {
			// Each class in the set must be an annotation type with runtime retention. Any other
			// class simply never matches.
			if (f.getAnnotation((Class<? extends Annotation>) annotation) != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		// Only fields are left out, never whole classes.
		return false;
	}
}
