package com.valrotra.client.gui.views;

/**
 * Defines a stacked view, which can contain other views that may be wrapped by
 * tabs.
 * 
 */
public interface IStackedView extends IMultipleView
{
}
