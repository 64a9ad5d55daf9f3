/*
 * Method annotation carrying a description text; it is retained at runtime for reflection, and the
 * text defaults to an empty string.
 */
package com.valrotra.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceDescription
{
   String value() default "";
}
