/*
 * Creates widgets for a view from an element name or a CfgNode, and maps between element tags and
 * widget classes. configure and reset manage the factory's own setup, and pSkipAliases controls
 * whether alias tags are left out of tag lookups. getWidgetByName returns a widget typed to the
 * requested class.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.util.List;

public interface IWidgetFactory
{
	public IWidget create(IView pView, String pElementName) throws CfgException;
	public IWidget create(IView pView, CfgNode pParameterNode) throws CfgException;
	public boolean isWidget(CfgNode pParameterNode);
	public boolean isWidget(String pElementName);
	public void configure(CfgNode pWidgetNode) throws CfgException;
	public void reset();
	public CfgNode getConfiguration(String pElementName);
	public <T extends IWidget> T getWidgetByName(IView pView, String pWidgetName, Class<T> pClass);
	public String getFirstTagForWidget(Class pClass, boolean pSkipAliases);
	public List<String> getTagsForWidget(Class pClass, boolean pSkipAliases);
	public boolean isTagForWidget(String pElementName, Class pClass, boolean pSkipAliases);
	public Class getWidgetClass(String pElementName);
}
