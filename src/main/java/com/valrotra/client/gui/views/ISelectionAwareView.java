package com.valrotra.client.gui.views;

import com.valrotra.client.kernel.EntitySelection;

/**
 * Defines a view that has to be aware of changes in selections.
 * 
 */
public interface ISelectionAwareView extends IView
{
	/**
	 * Receives both the partial selection and the full selection, matching the split offered by
	 * ISelectionHolder.
	 */
	public void clearContent( EntitySelection selection, EntitySelection fullSelection );
}
