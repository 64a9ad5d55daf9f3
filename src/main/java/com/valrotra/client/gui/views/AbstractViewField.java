/*
 * Shared base for configurable fields of a view. configure reads the translated description, the
 * on-click commands and an optional context menu from the configuration node, then hands the node
 * to the subclass's createComponent. Subclasses can call showContextMenu and
 * executeOnClickCommands, which use the state that configure set.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

public abstract class AbstractViewField implements IViewField {

	protected String description;
	protected ContextMenu contextMenu;
	protected Command[] onClickCommands;

	public void configure(IView parent, CfgNode node) throws CfgException {
		this.description = Translations.get(node.getAttribute("description", null));
		String perspectiveName = parent.getPerspective().getPerspectiveName();
		onClickCommands = CommandElementLoader.loadOnClickCommands(node, perspectiveName);
		// The menu is built only when a contextmenu child exists, with a fresh EntitySelection.
		// Otherwise contextMenu stays null and showContextMenu does nothing.
		CfgNode menuNode = CfgTools.getChild(node, "contextmenu");
		if (menuNode != null) {
			this.contextMenu = new ContextMenu(parent, parent.getViewContextCommands(), perspectiveName, new EntitySelection(), null, null, true);
			this.contextMenu.add(menuNode);
		}
		// Runs last, so subclasses can rely on description, commands and menu being set already.
		createComponent(parent, node);
	}

	@Override
	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	@Override
	public Command[] getOnClickCommands() {
		return onClickCommands;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void dismiss() {

	}


	/**
	 * Loads the image named by the node's icon attribute, passing the font on to the resource
	 * loader.
	 */
	protected Icon getIcon(IView parent, CfgNode node, Font font) throws CfgException {
		return ResourceLoader.getInstance().loadImageIcon(node.getAttribute("icon"), font);
	}

	protected abstract void createComponent(IView parent, CfgNode node) throws CfgException;

	protected void showContextMenu(MouseEvent e) {
		ContextMenu contextMenu = getContextMenu();
		if (contextMenu != null) {
			contextMenu.display(e);
		}
	}

	/**
	 * Runs the commands in array order. configure must have run first, because onClickCommands is
	 * null until then.
	 */
	protected void executeOnClickCommands() {
		Command[] commands = getOnClickCommands();
		for (Command command : commands) {
			command.execute();
		}
	}
}
