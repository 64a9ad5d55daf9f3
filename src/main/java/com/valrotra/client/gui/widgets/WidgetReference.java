/*
 * Holds a view, name and expected class so that a named widget can be looked up through the
 * factory later, when it is needed.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;

public class WidgetReference<T extends IWidget>
{
	private Class<T> pluginClass;
	private IWidgetFactory factory;
	private IView view;
	private String name;
	private boolean requiered;

	public WidgetReference(Class<T> pluginClass, IWidgetFactory factory, IView view, String name)
	{
		this.pluginClass = pluginClass;
		this.factory = factory;
		this.view = view;
		this.name = name;
		this.requiered = requiered;
	}
	
	public T get()
	{
		// Looked up on every call: null until the named widget is registered, and
		// CfgRuntimeException if its class differs.
		return factory.getWidgetByName(view, name, pluginClass);
	}
}
