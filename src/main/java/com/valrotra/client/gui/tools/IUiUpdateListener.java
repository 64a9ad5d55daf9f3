package com.valrotra.client.gui.tools;

import javax.swing.JComponent;

/**
 * Allows for intercepting Swing ui updates that are otherwise not available. One example is a component border
 * that changes only once it is enclosed in a given component. Also, some component states (more precisely component
 * state objects like 'enabled' etc.) may differ from the "model" view of the component; here most operation willl 
 * return state information that differs from the actual UI state (by transforming the states in a manner Swing 
 * UI logic does). Examples: if O1 is disabled and O2 and O3 are enabled and if the panel contains a scroll pane 
 * that has O1...O4 as children, then naive example is that if one would ask whether the scrollpane is enabled or not
 * that the true answer of this question will be 'no' (i.e. it returns the state of the scroll pane element, a 
 * 'false' would check the model state that is 'enabled' in this example (since at least one element within the
 * scroll pane element is enabled). Of course one can ask for component states recursively. But since Swing might do whatever
 * it wants to here this interceptor method tries to avoid 'theorizing' about Swing UI internals.
 *
 */
public interface IUiUpdateListener {

	/** callback method to be called once a Swing component's UI has been updated */
	public void uiUpdated( JComponent component );	
	
}
