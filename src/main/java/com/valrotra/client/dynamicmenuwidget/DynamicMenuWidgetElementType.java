/*
 * Kinds of dynamic menu entries; WIDGET selects widget-based layout.
 */
package com.valrotra.client.dynamicmenuwidget;

public enum DynamicMenuWidgetElementType 
{
    COMMAND, 
    COMMAND_LIST, 
    WIDGET, 
    REDO_COMMAND, 
    BROWSER_SPECIFIC_COMMANDS,
    TYPE_SPECIFIC_COMMANDS;
}
