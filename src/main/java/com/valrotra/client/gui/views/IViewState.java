package com.valrotra.client.gui.views;

/**
 * A object containing some information of a view, whose state can be saved and
 * restored.
 * 
 */
public interface IViewState
{

}
