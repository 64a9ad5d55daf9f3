/*
 * Supplies the services, title, module list and per-parameter schemas the generator documents.
 */
package com.valrotra.documentation;

import io.swagger.v3.oas.models.media.Schema;

import java.lang.reflect.Parameter;
import java.util.Collection;

public interface ServiceDocumentationPlugin <T extends ServiceEntry> {
    String getTitle();

    Collection<T> getServices();

    Schema<?> buildParameterSchema(Parameter parameter, T service);

    Collection<String> getModules();
}
