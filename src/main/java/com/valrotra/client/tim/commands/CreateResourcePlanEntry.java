/*
 * Creates resource plan entries through EAService.create from a Create dialog. When
 * useSelectedHandle is set, the dialog's UserNameList and OrderTitleList fields are pre-filled
 * from the selected entity's UserName and OrderTitle. On OK, if OrderTitleList is present, one
 * entry is created for each pairing of a listed order title with a listed user name. Otherwise the
 * dialog values create a single entry. Each created entry is shown in the browser, and the
 * selection is refreshed.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.EntityResult;

import java.util.ArrayList;
import java.util.List;

public class CreateResourcePlanEntry extends DefaultExecutable {

	/**
	 * Optional plugin setting; when false, the dialog opens empty.
	 */
	@CommandPlugin(required = false)
	Boolean useSelectedHandle = false;

	@Override
	public void performAction(Command command, final CommandContext context)
			throws CommandException {
		Dialog d = new Dialog();

		showDialogWithoutEntity(command, context, "Create", d);

		if (useSelectedHandle) {
			// Deferred with invokeLater so it runs after showDialogWithoutEntity returns and the
			// form can be fetched.
			SwingThreadRunner.invokeLater(new Runnable() {

				@Override
				public void run() {
					IForm form = context.getFormView(false);

					AbstractFormPanel.ValueFields userNameList = form
							.getDialogValueField(AttributeKey.getInstance(
									"UserNameList", "BASE"));

					AbstractFormPanel.ValueFields orderTitleList = form
							.getDialogValueField(AttributeKey.getInstance(
									"OrderTitleList", "BASE"));

					// first set the order titles
					List<ValidValueObject<?>> orderTitles = new ArrayList<ValidValueObject<?>>();
					ValidValueObject<?> obj = context
							.getEntity()
							.getAttribute(
									AttributeKey.getInstance("OrderTitle",
											"BASE"))
							.getValidValueValue(String.class);

					// Displayed values of two characters or fewer are skipped, which leaves that
					// list empty: "ab" is not carried over, while "abc" is.
					if (obj.getDisplayedValue() != null
							&& obj.getDisplayedValue().length() > 2) {
						orderTitles.add(obj);
					}

					// then set the user names
					List<ValidValueObject<?>> userNames = new ArrayList<ValidValueObject<?>>();
					ValidValueObject<?> obj2 = context
							.getEntity()
							.getAttribute(
									AttributeKey.getInstance("UserName",
											"BASE"))
							.getValidValueValue(String.class);

					if (obj2.getDisplayedValue() != null
							&& obj2.getDisplayedValue().length() > 2) {
						userNames.add(obj2);
					}

					// Each list field receives a list with zero or one item.
					userNameList.getFirst().setValue(new Attribute(userNames));
					orderTitleList.getFirst().setValue(
							new Attribute(orderTitles));

				};
			});

		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {
		Dialog values = context.getDialogValues();

		/*
		 * create one resource entry per selected order title and user
		 */
		if (values.hasAttribute(AttributeKey.getInstance("OrderTitleList",
				"BASE"))) {
			List<ValidValueObject<?>> orderTitleList = (List<ValidValueObject<?>>) values
					.getAttribute(
							AttributeKey.getInstance("OrderTitleList",
									"BASE")).getValue();

			// For example, two order titles and three user names give six create calls, each
			// showing its own entry. An empty list gives no calls, yet the dialog still closes.
			for (ValidValueObject<?> orderTitle : orderTitleList) {
				for (ValidValueObject<?> userName : (List<ValidValueObject<?>>) values
						.getAttribute(
								AttributeKey.getInstance("UserNameList",
										"BASE")).getValue()) {
					// The same dialog is reused; each pass overwrites OrderTitle and UserNameId
					// with the IDs of the picked entries before its create call.
					values.setAttribute("OrderTitle", orderTitle.getValue());
					values.setAttribute("UserNameId", userName.getValue());

					EntityResult result = doCreate(command, context, values);
				}
			}
		} else // single entry
		{
			// Without OrderTitleList, the dialog values go to the server unchanged as a single
			// entry.
			EntityResult result = doCreate(command, context, values);
		}
		// Closes with null rather than with any of the created entries.
		context.closeDialogAndFinish(null);
	}

	private EntityResult doCreate(Command command, CommandContext context,
			Dialog values) throws CommandException {
		// Every entry is created with the command's entity type, not with the selected entity's
		// type.
		EntityResult result = (EntityResult) ServerApi.getClient()
				.callTypeService(
						EntityResult.class,
						"EAService.create",
						
         command.getCommandEntityType(),
						new Object[] {values});

		/*
		 * and then show it
		 */
		showInBrowser(result.getValue(), context, command);
		context.refreshSelection(command);

		return result;

	}

}
