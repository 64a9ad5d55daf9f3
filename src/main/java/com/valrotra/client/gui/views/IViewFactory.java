/*
 * Builds views from configuration nodes within a perspective and under a parent view, optionally
 * with a ViewDescription as session config. It also exposes the view definition manager,
 * translations, outline setting, outline controller factory, frame wrapper and GUI manager.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

public interface IViewFactory
{
	public ViewDefinitionManager getViewDefinitionManager();

	IView get( IPerspective perspective, IView parent, CfgNode node ) throws CfgException;

	/**
	 * Extends the first overload with a ViewDescription named sessionConfig; both can throw
	 * CfgException.
	 */
	IView get( IPerspective perspective, IView parent, CfgNode node, ViewDescription sessionConfig ) throws CfgException;
	
	public Translations getTranslations();
	
	public boolean isOutline();
	
	public IViewOutlineControllerFactory getViewOutlineControllerFactory();
	
	public IFrameWrapper getFrameWrapper();
	
	public IGuiManager getGuiManager();
}
