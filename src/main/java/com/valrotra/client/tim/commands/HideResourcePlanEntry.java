/*
 * Hides resource plan entries over a span of weeks. The start date and week count are required
 * plugin parameters. isAvailable offers the command only when none of the selected entities has a
 * value in any weekly attribute of that span. performAction asks the server to hide each selected
 * entity and removes it from its browser when the server confirms.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.BooleanResult;

import java.time.LocalDate;

public class HideResourcePlanEntry extends DefaultExecutable
{
	/**
	 * First week of the span, injected as a required command parameter.
	 */
	@CommandPlugin(required = true)
	public ShortDate startDate;

	/**
	 * Number of consecutive weeks checked and hidden, starting at startDate.
	 */
	@CommandPlugin(required = true)
    public Integer weeks;

	@Override
	public boolean isAvailable(Command command, CommandContext context)
	{
		if (!super.isAvailable(command, context)) {
			return false;
		}

		// ShortDate is turned into a LocalDate so weeks can be added. Its toString gives the ISO
		// yyyy-MM-dd form used as attribute names.
		LocalDate ld = LocalDate.of(startDate.getYear(), startDate.getMonth(), startDate.getDay());

		for (EntityHandle entityHandle : context.getEntityHandles())
		{
			// With weeks = 3 this checks the keys for the start date and the same weekday one and
			// two weeks later. Any non-null value on any selected entity disables the command.
			// With weeks = 0 nothing is checked, and the command stays available.
			for (int i=0 ; i<weeks ; i++) {
				LocalDate current = ld.plusWeeks(i);

				Attribute dateAttribute = entityHandle.getEntity().getAttribute(AttributeKey.getInstance(current.toString(), "BASE", "Properties"));
				if(dateAttribute != null && dateAttribute.getValue() != null){
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		for (EntityHandle entityHandle : context.getEntityHandles())
		{
			// Each entity is sent separately with startDate and weeks, so the server decides per
			// entity.
			BooleanResult result = ServerApi.getClient().callObjectService(BooleanResult.class, "ResourcePlanService.hide", entityHandle.getEntity().getType(), entityHandle.getEntity(), new Object[] { startDate, weeks });

			// Only entities the server reports as hidden leave their browser. The others stay, and
			// the removal never leaves edit mode.
			if (result.getValue()) {
				IView view = entityHandle.getEntityView();
				if (view instanceof IBrowser)
				{
					IBrowser b = (IBrowser)view;

					b.remove(new EntityHandle[] {entityHandle}, IBrowser.LeaveEditMode.NEVER);
				}
			}
		}
		context.commandFinished();
	}

}
