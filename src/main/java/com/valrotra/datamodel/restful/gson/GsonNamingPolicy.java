package com.valrotra.datamodel.restful.gson;

import com.google.gson.FieldNamingPolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON keys of a class's fields, read by AnnotationFieldNamingStrategy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GsonNamingPolicy {
	/**
	 * Applies only to fields declared in the annotated class, not to fields inherited from its
	 * superclasses.
	 */
	FieldNamingPolicy value();
}
