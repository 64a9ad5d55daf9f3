/*
 * Creates a new BASE DayEntry with the same Date and SheetUser as the command's source entity,
 * using the server's default Create values without showing a dialog. The new entry is then
 * appended in the target browser as a related row under the first row that shows the source
 * entity.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.Result;

/**
 * Creates a DayEntry on the date of the selected entry and appends it to
 * the table
 * 
 * 
 */
public class CreateDayEntry extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {

		EntityHandle handle = context.getCommandParameter().getSourceHandle();

		Entity e = handle.getEntity();

		Object date = handle.getEntity().getAttribute("Date", "BASE").getValue();

		// default create values without showing a dialog
		Dialog d = ServerApi.getClient().getDialogValues("Create", null,
				EntityType.getInstance("BASE", "DayEntry"), new Dialog());
		// Only Date and SheetUser are overwritten, so every other default the server supplied for
		// Create is kept.
		d.setAttribute("Date", date);
		d.setAttribute("SheetUser", e.getAttribute("SheetUser", "BASE")
				.getValue());

		Result res = ServerApi.getClient().callTypeService(
				EntityResult.class,
				"EAService.create",
				EntityType.getInstance("BASE", "DayEntry"),
				new Object[] {d});

		// If the create call returns anything other than an EntityResult, nothing is appended, but
		// the command still finishes.
		if (res instanceof EntityResult) {

			/*
			 * force the relation between the entries
			 */
			Relation r = new Relation(e, ((EntityResult) res).getValue());

			
			
			/*
			 * append added day entry to table
			 */
			IBrowser browser = context.getTargetBrowser(true);

			EntityHandle[] rows = browser.getHandlesForEntity(e);
			
			// Only rows[0] gets the new relation; if the source entity appears in more rows, the
			// others are not updated here.
			browser.append(rows[0], new Relation[]{r}, browser.getRootBrowserConfig(), context.getTableName(), true);

		}

		
		context.commandFinished();

	}

}
