/*
 * Builds configured IView instances from configuration nodes. The view type, taken from the node
 * key or a ViewDescription, must be registered in the ViewDefinitionManager, and its class must
 * implement IView before it is created through reflection. The perspective path registers the new
 * view with its perspective, runs plugin injection and then configures the view, removing the
 * registration again if configuration fails. get(CfgNode) builds a view with no perspective,
 * registration or plugin injection. init passes configuration to the definition manager, and a
 * type only resolves once it is registered there.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.tools.plugininjection.PluginInjectors;
import com.valrotra.client.gui.tools.plugininjection.ViewPluginInjectionContext;
import com.valrotra.client.plaf.IGuiManager;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;

import java.lang.reflect.Constructor;

public class ViewFactory implements IViewFactory {
	
	private ViewDefinitionManager viewDefinitionManager;
	
	private Translations tr;

	private IFrameWrapper fw;

	/**
	 * Copied onto every view this factory creates, through setOutline.
	 */
	private boolean outline = false;

	private IViewOutlineControllerFactory vocf;

	private IGuiManager manager;
	
	public ViewFactory () throws CfgException {
		// Passing null for the translations and the GUI manager makes getTranslations and
		// getGuiManager fall back to the global ones; there is no outline controller factory, and
		// created views are not outline views.
		this(null, new ViewDefinitionManager(),null,new ApplicationFrameWrapper(),null,false);
	}
	
	public ViewFactory(Translations tr, ViewDefinitionManager vlm, IViewOutlineControllerFactory vocf, IFrameWrapper fw, IGuiManager manager, boolean outline) {
		this.manager = manager;
		this.tr = tr;
		this.viewDefinitionManager = vlm;
		this.vocf = vocf;
		this.fw = fw;
		this.outline = outline;
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOutline() {
		return outline ;
	}
	/**
	 * @return the view definition manager
	 */
	@Override
	public ViewDefinitionManager getViewDefinitionManager() {
		return viewDefinitionManager;
	}
	
	/**
	 * Sets the configuration and uses it to configure the view definition manager
	 * @param node
	 * @throws CfgException
	 */
	public synchronized void init(CfgNode node) throws CfgException {
		// Because the method is synchronized, concurrent init calls configure the definition
		// manager one at a time.
		viewDefinitionManager.configure(node);
	}	
	
	private IView create(IPerspective perspective, IView parent, ViewDescription viewDescription, final CfgNode node) throws CfgRuntimeException {
		// A second view with an equal description in the same perspective is rejected before any
		// object is built.
		if (perspective.isRegistered(viewDescription)) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.already_contained.exception", viewDescription.toString(), perspective.getPerspectiveName()));
		}
		String type = viewDescription.getType();
		if (!getViewDefinitionManager().isRegistered(type)) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.unknown_type.exception", type));
		}
		// The class comes from the definition registered for the type; a class that does not
		// implement IView is rejected before any reflection is attempted.
		Class implementingClass=viewDefinitionManager.get(type).getImplementingClass();
		if(!IView.class.isAssignableFrom(implementingClass)) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.missing_interface.exception", implementingClass.getName()));
		}
		IView component;
		try {
			// A top-level view needs a public constructor taking its name, and a child view needs
			// one taking the parent IView and the name. A missing constructor, or an exception
			// thrown by it, surfaces as a CfgRuntimeException that carries the description.
			if(parent==null) {
				Constructor constructor=implementingClass.getConstructor(String.class);
				component=(IView)constructor.newInstance(viewDescription.getName());
			}
			else {
				Constructor constructor=implementingClass.getConstructor(IView.class,String.class);
				component=(IView)constructor.newInstance(parent,viewDescription.getName());
			}
		} catch (Exception e) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.creation_failed.exception", viewDescription.toString()),e);
		}
		try {
			// The perspective knows the view before plugins and configure run. On a CfgException
			// or CommandException the catch blocks deregister it, because otherwise the failed
			// view would stay registered and a retry would hit the already-contained error.
			perspective.register(component);
			component.setPerspective(perspective);
			component.setOutline(outline);
			PluginInjectors.VIEW.execute(new ViewPluginInjectionContext(component,node));
			component.configure(node);		
			return component;
		} catch (CfgException e) {
			perspective.deregister(component);
			throw new CfgRuntimeException(e);
		} catch (CommandException e) {
			perspective.deregister(component);
			throw new CfgRuntimeException(e);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IView get(IPerspective perspective, IView parent, CfgNode node) throws CfgException {
		// For example, a node with key "form" and name "orders" yields ViewDescription("form",
		// "orders"). A missing or empty name fails as a checked CfgException before the type is
		// looked up.
		String name = node.getAttribute("name");
		String type = node.getKey();
		if (name == null || name.equals("")) {
			throw new CfgException(node, Translations.get("configuration.view.missing_name.exception"));
		}
		return create(perspective, parent, new ViewDescription(type, name), node);
	}
	@Override
	public IView get(IPerspective perspective, IView parent, CfgNode node, ViewDescription viewDescription) throws CfgException {
		String name = viewDescription.getName();
		if (name == null || name.equals("")) {
			throw new CfgException(node, Translations.get("configuration.view.missing_name.exception"));
		}
		return create(perspective, parent, viewDescription, node);
	}
	/**
	 * This variant has no duplicate check, no registration and no plugin injection, and it always
	 * uses the constructor that takes only the name String.
	 */
	private IView create(ViewDescription viewDescription, final CfgNode node) throws CfgRuntimeException {
		String type = viewDescription.getType();
		if (!getViewDefinitionManager().isRegistered(type)) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.unknown_type.exception", type));
		}
		Class implementingClass=viewDefinitionManager.get(type).getImplementingClass();
		if(!IView.class.isAssignableFrom(implementingClass)) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.missing_interface.exception", implementingClass.getName()));
		}
		IView component;
		try {
			Constructor constructor=implementingClass.getConstructor(String.class);
			component=(IView)constructor.newInstance(viewDescription.getName());
		} catch (Exception e) {
			throw new CfgRuntimeException(node, Translations.get("configuration.view_factory.creation_failed.exception", viewDescription.toString()),e);
		}
		try {
			component.setOutline(outline);
			component.configure(node);
			return component;
		} catch (CfgException e) {
			throw new CfgRuntimeException(e);
		}
	}
	public IView get(CfgNode node) throws CfgException {
		String name = node.getAttribute("name");
		String type = node.getKey();
		if (name == null || name.equals("")) {
			throw new CfgException(node, Translations.get("configuration.view.missing_name.exception"));
		}
		return create(new ViewDescription(type, name), node);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IFrameWrapper getFrameWrapper() {
		return fw;
	}
	/**
	 * @return the manager
	 */
	@Override
	public IGuiManager getGuiManager() {
		  // Resolved on every call, so a factory built without a manager uses whichever GUI
		  // manager the current Application holds at that moment.
		  return (manager==null)?Application.instance().getGuiManager():manager;
	}
	/**
	 * @return the translations
	 */
	@Override
	public Translations getTranslations() {
		return (tr==null)?Translations.getTranslator():tr;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IViewOutlineControllerFactory getViewOutlineControllerFactory() {
		return vocf;
	}


}
