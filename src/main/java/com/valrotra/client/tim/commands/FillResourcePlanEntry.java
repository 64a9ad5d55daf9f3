/*
 * Fills resource plan entries through a server dialog. performAction opens the
 * "ResourcePlanService.fill" dialog without binding an entity. okButtonPressed then runs the same
 * service once for each selected entity with the dialog values. Each returned entity's hyphenated
 * attributes are merged into that entity's dialog, and the owning browser is repainted once before
 * the dialog closes.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityResult;

public class FillResourcePlanEntry extends DefaultExecutable
{
	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		showDialogWithoutEntity(command, context, "ResourcePlanService.fill");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException
	{
		// The view is read from the context's entity handle before the loop and used only for the
		// single repaint after all entities are updated.
		IView view = context.getEntityHandle().getEntityView();

		for (EntityHandle entityHandle : context.getEntityHandles()) {
			// The service is called on the entity itself with the whole dialog value set as its
			// only argument. There is one server round trip per selected entity.
			EntityResult e = ServerApi.getClient().callObjectService(EntityResult.class, "ResourcePlanService.fill", entityHandle.getEntity().getType(), entityHandle.getEntity(), new Object[] { context.getDialogValues() });

			Dialog current = entityHandle.getEntityDialog();
			for (Attribute attribute : e.getValue().getAttributeList())
			{
				// Only attributes whose names contain a "-" are copied into the existing dialog.
				// All other returned attributes are skipped.
				if (!attribute.getName().contains("-"))
				{
					continue;
				}
				current.addAttribute(attribute);
			}
		}

		if (view instanceof IBrowser)
		{
			IBrowser b = (IBrowser)view;
			b.initRepaint();
		}

		context.closeDialogAndFinish(null);
	}
}
