package com.valrotra.client.plugins;

import com.valrotra.client.gui.views.IFloatingView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;

/**
 * This plugin can still hide a floating view, although iris has a "onCloseButKeepInCache" behavior
 * for all exception views (if they are programmed accordingly)
 * it may ask the user or cancel the execution
 * 
 *
 */
public interface IHideFloatingView extends IPlugin{

	
	/**
	 * Is the view allowed to be hidden?
	 * 
	 * return true: the view can be hidden
	 * 
	 * throw an exception: the exception is shown by GlassException, if this gives ok the view can be hidden
	 * 
	 * return false: GlassException will not appear, and view will not be hidden
	 * 
	 */
	public boolean mayHideView(Command command, CommandContext context, IFloatingView view);
	
	/**
	 * This method is called before the view is hidden
	 */
	public void viewWillBeHidden(Command command, CommandContext context, IFloatingView view);
	
	/**
	 * This method is called after the view is hidden
	 */
	public void viewHidden(Command command, CommandContext context, IFloatingView view);
}
