/*
 * Shows, in a target browser, the resource plan entries behind a table cell for the user
 * referenced by the current entity's UserName attribute. isAvailable allows the command only when
 * that attribute holds an ID reference and a table cell and browser are present. performAction
 * then loads the user from the server and asks ResourcePlanService.getCellInfo for the cell's
 * entries, passing the cell's attribute key. It shows them with the ResourcePlanEntry browser
 * configuration.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.tablecell.AbstractTableCellExecutable;
import com.valrotra.client.gui.tools.TableCellInfo;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.EntityListResult;

public class ShowCellDetails extends DefaultExecutable {

	/**
	 * Required plugin holding the clicked cell; only its attribute key is sent to the server.
	 */
	@CommandPlugin(required = true)
	TableCellInfo tableCellInfo;

	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context)) {
			return false;
		}
		// performAction dereferences this attribute and casts its value, so the command is hidden
		// when the attribute is missing or does not hold a ClientIDAttribute.
		if (context.getEntity().getAttribute(AttributeKey.getInstance("UserName", "BASE")) == null) {
			return false;
		}
		if (!(context.getEntity().getAttribute(AttributeKey.getInstance("UserName", "BASE")).getValue() instanceof ClientIDAttribute)) {
			return false;
		}
		return AbstractTableCellExecutable.isTableCellInfoAndBrowserPresent(command, context);
	}

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException {
		ValidValueObject o = (ValidValueObject) context.getEntity().getAttribute(AttributeKey.getInstance("UserName", "BASE")).getValidValueValue(String.class);
		ClientIDAttribute id = (ClientIDAttribute) o.getValue();
		// The ID is turned into a full entity because the object service is called on the user and
		// its type.
		Entity user = ServerApi.getClient().getInfo(id.getType(), id).getValue();
		EntityListResult calculationResult = ServerApi.getClient().callObjectService(EntityListResult.class, "ResourcePlanService.getCellInfo", user.getType(), user, new Object[]{tableCellInfo.getAttributeKey()});
		IBrowser cellBrowser = (IBrowser) context.getTargetBrowser(false);
		// One handle wraps the whole returned list, which is shown in the target browser.
		cellBrowser.show(EntityHandle.createHandle(calculationResult.getValue()), context.getBrowserConfig(EntityType.getInstance("BASE", "ResourcePlanEntry")), true);
		context.commandFinished();
	}

}
