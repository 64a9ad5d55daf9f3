package com.valrotra.client.plugins;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field annoation for <code>CommandParameter</code> plugins which will be set while configuring.
 * 
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CommandPlugin {
	/**
	 * A message indicating that something is deprecated.
	 */
	String deprecatedMessage() default "";
	/**
	 * If set to <code>false</code>, no assertion will be used durin configuration.
	 */
	boolean required() default true;
	/**
	 * A default value, which should be used when nothing is to be found in the configuration.
	 */
	String defaultValue() default "";
	/**
	 * node the parameter is searched in. Can be nested, such as <code>plugins/effectivePlugin</code>
	 */
	String parameterName() default "";

	/**
	 * if true, field value will be <code>attributename</code>. Otherwise (default) it's cfgNode or cfgNode.getValueAsString().
	 */
	boolean rawValue() default false;
}
