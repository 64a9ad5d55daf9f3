package com.valrotra.datamodel.restful.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Names each field by the GsonNamingPolicy of the class that declares it; fields of classes
 * without the annotation keep their Java names.
 */
public class AnnotationFieldNamingStrategy implements FieldNamingStrategy {

	@Override
	public String translateName(Field f) {
		// The policy is looked up on the declaring class, so an inherited field is named by its
		// superclass's policy, not by the subclass's.
		GsonNamingPolicy policy = f.getDeclaringClass().getAnnotation(GsonNamingPolicy.class);
		if (policy == null) {
			return FieldNamingPolicy.IDENTITY.translateName(f);
		}
		return policy.value().translateName(f);
	}
}
