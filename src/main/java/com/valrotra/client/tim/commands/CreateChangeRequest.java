/*
 * Opens a Create dialog pre-filled with every attribute of the selected entity and starts a
 * GetHolidays lookup for its FromDate to ToDate range. On OK it creates a new entity of the
 * selected entity's type through EAService.create. The new entity is linked to the original
 * through ChangedRequestId and shown in the target browser.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tim.dialog.VacationRequestHandler;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.EntityResult;

public class CreateChangeRequest extends DefaultExecutable {

	@Override
	public void performAction(final Command command,
			final CommandContext context) throws CommandException {
		showDialogWithEntity(command, context, "Create");

		// The pre-fill is queued with invokeLater rather than run inline, so it runs after
		// showDialogWithEntity has returned and the form it opened can be fetched.
		SwingThreadRunner.invokeLater(new Runnable() {

			@Override
			public void run() {
				IForm form = context.getFormView(false);

				for (Attribute attribute : context.getEntity()
						.getAttributeList())
					form.setDialogField(attribute);

				// The dates are read back from the form after the copy, so they are the selected
				// entity's dates as the form now holds them.
				ShortDate fromDate = form
						.getDialogValues()
						.getAttribute(VacationRequestHandler.FromDate)
						.getShortDateValue();
				ShortDate toDate = form
						.getDialogValues()
						.getAttribute(VacationRequestHandler.ToDate)
						.getShortDateValue();

				
				
				Command comm = CommandFactory.createCommand("GetHolidays", new VacationRequestHandler.GetHolidays(context.getDialogForm().getDialogInfo(),
						fromDate, toDate));
				comm.execute();
			};
		});

	}

	@Override
	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {
		EntitySelection es = context.getCommandParameter().getSelection();
		Dialog d = context.getDialogValues();
		// Links the new request to the selected one by its ID; all other dialog values are sent as
		// entered.
		d.addAttribute(new Attribute("ChangedRequestId", "BASE", es
				.getSelection().getEntity().getID()));

		// create the change request
		Entity e = ((EntityResult) ServerApi
				.getClient()
				.callTypeService(
						EntityResult.class,
						"EAService.create",
						es.getSelection()
								.getEntity().getType(),
						new Object[] {d})).getValue();
		//display created request
		context.getTargetBrowser(true).show(EntityHandle.createHandle(new Entity[] {e}), e.getType(), context);
		
		context.closeDialogAndFinish(e);
	}

}
