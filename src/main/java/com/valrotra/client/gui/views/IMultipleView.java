package com.valrotra.client.gui.views;

/**
 * Defines a functionality that is there when there are multiple views to be
 * shown.
 * 
 */
public interface IMultipleView extends IViewContainerView
{
	/**
	 * Returns the contained view now displayed; updateDisplay switches which child is shown.
	 */
	public IView getCurrentView();

	public void updateDisplay( IView view );

	/**
	 * When true this view handles drag and drop for its children, which relates to
	 * IView.isDndHandledByParent.
	 */
	public boolean isDndHandlerForChildren();
}
