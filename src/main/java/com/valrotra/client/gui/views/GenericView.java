/*
 * Hosts a pluggable content panel whose class is named by a viewClass value. In invokeCommand that
 * value comes from the command context; on activation it comes from the view configuration.
 * restoreView keeps the existing panel and calls restoreComponent when the class matches;
 * otherwise it closes the panel, instantiates the named class and installs its generated component
 * as the sole content. Every command run through executeCommands receives the current panel as the
 * genericPanel parameter.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Component;

import org.apache.log4j.Logger;

class GenericView extends AbstractSimpleView implements IGenericView {

	private static Logger log = Logger.getLogger(GenericView.class);

	/**
	 * Null until a viewClass is resolved, and again after close.
	 */
	private IGenericViewContent genericPanel = null;

	public GenericView(String name) {
		this(null, name);
	}

	public GenericView(IView parent, String name) {
		super(parent, new ViewDescription("generic", name));
	}

	@Override
	public void invokeCommand(Command command, CommandContext context) throws CommandException {
		try {
			// A missing viewClass, like any failure while loading, is logged and rethrown wrapped
			// in a CommandException, so the panel is not invoked.
			if (context.getParameter("viewClass", null) == null) throw new CommandException("Command parameter viewClass required!");
			restoreView(context.getParameter("viewClass", null));
		} catch (Throwable e) {
			log.error("Failed to restore view class:" + context.getParameter("viewClass", null));
			log.error(e.getMessage(),e);
			throw new CommandException(e);
		}
		if (genericPanel != null) {
			genericPanel.invoke(command, context);
		}
	}

	private void restoreView(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, CommandException {
		Class panelClass = null;
		if (className != null) {
			panelClass = ResourceLoader.getInstance().classForName(className);
			if (genericPanel != null) {
				// A different class closes the current panel, which nulls it so that a new one is
				// built below.
				if (!genericPanel.getClass().equals(panelClass)) {
					close();
				}
			}
		}
		// A null class name with an existing panel still restores that panel; with neither,
		// nothing changes.
		if (genericPanel == null && panelClass != null) {
			// newInstance needs an accessible no-argument constructor in the named class.
			genericPanel = (IGenericViewContent)panelClass.newInstance();
			Component panel = genericPanel.generateComponent(this, getCfgNode());
			setContent(panel);
		} else if (genericPanel != null) {
			genericPanel.restoreComponent();
		}
	}

	private void setContent(Component panel) {
		getContent().removeAll();
		getContent().add(panel, BorderLayout.CENTER);
		getContent().revalidate();
	}

	@Override
	public void close() {
		if (genericPanel != null) {
			genericPanel.close();
			getContent().removeAll();
			getContent().revalidate();
			genericPanel = null;
		}
	}

	@Override
	public void dismiss() {
		// Dismiss commands run before close, while the panel is still set.
		executeOnDismiss();
		close();
		super.dismiss();
	}

	@Override
	public synchronized void executeOnActivate() {
		if (isOutline()) return;
		try {
			// Load failures are only logged here, so activation continues.
			restoreView(getCfgNode().getAttribute("viewClass", null));
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		// Configured activate commands run when present; otherwise the panel is activated through
		// ActivateGenericViewContent. In both cases the superclass activation runs exactly
		// once.
		if (getOnActivateCommands().length > 0) {
			super.executeOnActivate();
		} else if (genericPanel != null) {
			//executing activate directly on the view content
			Command activate = CommandFactory.getInstance().get("ActivateGenericViewContent");
			activate.getParameter().setParameter("genericPanel", genericPanel);
			CommandElementLoader.setDestinationIfNotSet(new Command[] { activate }, getDescription());
			activate.execute();
		}
		if (getOnActivateCommands().length == 0) super.executeOnActivate();
	}

	@Override
	protected void executeCommands(Command[] commands, AbstractView.ICommandFinished callback, String commandsDisplay) {
		for (Command command : commands) {
			// The panel may be null when no viewClass has been resolved.
			command.getParameter().setParameter("genericPanel", genericPanel);
		}
		super.executeCommands(commands, callback, commandsDisplay);
	}

}
