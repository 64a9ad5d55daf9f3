package com.veltaren.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.commands.StoreFormAttribute;
import com.valrotra.client.gui.ContextMenu;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.tools.translator.Translations;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

/**
 * Context menu of the label of an attribute in a form's button bar: it stores the attribute's
 * current value as the form's default, or removes that default, as the form editing popup does
 * for fields of the form grid.
 */
public class ButtonBarAttributeListener extends MouseAdapter
{
	private final String perspective;
	private final AttributeComponent component;
	private final DialogForm dialogForm;

	public ButtonBarAttributeListener(String perspective, AttributeComponent component, DialogForm dialogForm)
	{
		this.perspective = perspective;
		this.component = component;
		this.dialogForm = dialogForm;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	/**
	 * Called on press and on release because the platform decides which of the two is the popup
	 * trigger.
	 */
	private void maybeShowPopup(MouseEvent e)
	{
		// Non-trigger presses and releases pass through without a menu.
		if (!e.isPopupTrigger()) return;

		// The form and the field reach the menu's commands through this map, which is built anew
		// for each popup.
		HashMap<String, Object> additionalParameter = new HashMap<String, Object>();
		additionalParameter.put("dialogForm", dialogForm); //$NON-NLS-1$
		additionalParameter.put("attribute", component); //$NON-NLS-1$

		// Both entries use StoreFormAttribute and differ only in the reset parameter: "SetDefault"
		// stores, "ResetDefault" removes.
		Command[] commands = new Command[] { createCommand("SetDefault", false), createCommand("ResetDefault", true) }; //$NON-NLS-1$ //$NON-NLS-2$
		// The menu gets an empty entity selection, because the commands act on the form field, not
		// on selected entities.
		ContextMenu contextMenu = new ContextMenu(dialogForm.getGuiContext(), commands, perspective, new EntitySelection(), null, additionalParameter, true);
		contextMenu.addViewContext();
		contextMenu.display(e);
	}

	/**
	 * The commands are named like the entries of the form grid popup that do the same.
	 */
	private Command createCommand(String key, boolean reset)
	{
		// For "SetDefault" the key is "grid.popup.SetDefault.display", the same text the form grid
		// popup uses.
		String display = Translations.getTranslator().translateWithWarning("grid.popup." + key + ".display", "grid popup display"); //$NON-NLS-1$ //$NON-NLS-2$
		Command command = new Command(CommandKey.getInstance(key, "", "", ""), display, new StoreFormAttribute()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		command.getConfiguration().setSuppressStandardOutput(true);
		command.getConfiguration().setDescription(display);
		// The flag is passed as the string "true" or "false".
		command.getParameter().setParameter(StoreFormAttribute.RESET_DEFAULT_VALUE_PARAMETER, Boolean.toString(reset));
		// This comes after the configuration is set, so the menu entry uses the description and
		// the application's default font.
		command.getAction().updateDisplay(command.getConfiguration(), Application.instance().getGuiManager().getDefaultFont());
		return command;
	}
}
