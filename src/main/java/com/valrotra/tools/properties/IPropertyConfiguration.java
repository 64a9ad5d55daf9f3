/*
 * Declares lookup of string properties by key, optionally with a default, plus listing their
 * names.
 */
package com.valrotra.tools.properties;

import java.util.Set;

public interface IPropertyConfiguration {

    Set<String> getStringPropertyNames();

    String getProperty(String key, String defaultValue);

    String getProperty(String key);

}
