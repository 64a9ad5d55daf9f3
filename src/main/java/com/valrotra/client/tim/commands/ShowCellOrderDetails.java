/*
 * Shows, in a target browser, the resource plan entries behind a table cell for the order
 * referenced by the current entity's OrderTitle attribute. isAvailable allows the command only
 * when that attribute holds an ID reference and a table cell and browser are present.
 * performAction loads the order, calls ResourcePlanService.getCellOrderInfo on it with the cell's
 * attribute key, and shows the result with the ResourcePlanEntry browser configuration.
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

public class ShowCellOrderDetails extends DefaultExecutable {

	/**
	 * Required plugin giving the clicked cell; its attribute key selects which cell's entries the
	 * service returns.
	 */
	@CommandPlugin(required = true)
	TableCellInfo tableCellInfo;

	@Override
	public boolean isAvailable(Command command, CommandContext context) {
		if (!super.isAvailable(command, context)) {
			return false;
		}
		// Both checks protect performAction, which reads this attribute without a null check and
		// casts its value to an ID reference.
		if (context.getEntity().getAttribute(AttributeKey.getInstance("OrderTitle", "BASE")) == null) {
			return false;
		}
		if (!(context.getEntity().getAttribute(AttributeKey.getInstance("OrderTitle", "BASE")).getValue() instanceof ClientIDAttribute)) {
			return false;
		}
		return AbstractTableCellExecutable.isTableCellInfoAndBrowserPresent(command, context);
	}

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException {
		ValidValueObject o = (ValidValueObject) context.getEntity().getAttribute(AttributeKey.getInstance("OrderTitle", "BASE")).getValidValueValue(String.class);
		ClientIDAttribute id = (ClientIDAttribute) o.getValue();
		// The order entity itself, not just its ID, is the object the service is invoked on.
		Entity order = ServerApi.getClient().getInfo(id.getType(), id).getValue();
		EntityListResult calculationResult = ServerApi.getClient().callObjectService(EntityListResult.class, "ResourcePlanService.getCellOrderInfo", order.getType(), order, new Object[]{tableCellInfo.getAttributeKey()});
		IBrowser cellBrowser = (IBrowser) context.getTargetBrowser(false);
		// The returned list goes into a single handle and is displayed in the target browser.
		cellBrowser.show(EntityHandle.createHandle(calculationResult.getValue()), context.getBrowserConfig(EntityType.getInstance("BASE", "ResourcePlanEntry")), true);
		context.commandFinished();
	}

}
