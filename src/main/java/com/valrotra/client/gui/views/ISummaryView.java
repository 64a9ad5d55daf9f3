package com.valrotra.client.gui.views;

/**
 * Defines a summary view.
 * 
 */
public interface ISummaryView extends IView, IInfoView, ITabbedView
{
}
