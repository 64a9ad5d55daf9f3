package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.EntitySelection;

/**
 * Defines a selection holder for views which may show only parts of the
 * selection.
 * 
 */
public interface ISelectionHolder
{
	/**
	 * The part of the selection this view shows; getRootSelection gives the full selection it came
	 * from.
	 */
	public EntitySelection getSelection();

	public EntitySelection getRootSelection();
}
