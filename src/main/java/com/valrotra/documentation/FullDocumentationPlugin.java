/*
 * Joins the service and model plugin contracts so one object can feed both generators.
 */
package com.valrotra.documentation;

public interface FullDocumentationPlugin<T extends ServiceEntry> extends ServiceDocumentationPlugin<T>, ModelDocumentationPlugin
{
}
