package com.valrotra.client.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;

/**
 * Some GetListValues commands have dynamically generated dialogs which means the AttributeDescription for those
 * dialogs are generated on the client side and are not sent by the server in relevant Introduction. <br>
 * This plugin is used to customize such commands based on the fetched information from the client side.
 *
 */
public interface IGetListValuesDialogCustomizer extends IPlugin{
	
	/**
	 * Returns the dialog to use, which may be the one passed in after changes.
	 */
	public Dialog customize(Command command, CommandContext context, Dialog dialog) throws CommandException;
}
