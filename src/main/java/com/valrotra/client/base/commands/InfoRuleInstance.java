/*
 * Shows info for a rule instance through an update-rule dialog found in the configuration. The
 * simple class name from RuleClassName is looked up as an entity type in the command's system, and
 * the loop climbs through supertypes until a node exists at /commands/updaterule/<system>_<type>.
 * If none is found a CommandException is thrown; otherwise the dialog path is set, form reuse is
 * turned off and the summary is shown in an info view.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.Summary;
import com.valrotra.client.gui.views.IInfoView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.model.TypeElement;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.util.Locale;

public class InfoRuleInstance extends DefaultExecutable {

	public void performAction(Command command, CommandContext context) throws CommandException {
		String classname = context.getEntity().getStringAttribute("RuleClassName");
		// Example: "a.b.MyRule" becomes "MyRule"; a name without a dot stays whole because
		// lastIndexOf returns -1.
		classname = classname.substring(classname.lastIndexOf(".")+1);
		String system = command.getCommandEntityType().getSystem();
		EntityType t = ServerApi.getClient().getExistingEntityType(system, classname);

		boolean found = false;
		String path = "";
		while (t != null && !found) {
			// Example: system "BASE" and type "MyRule" give "/commands/updaterule/base_myrule".
			path = "/commands/updaterule/"+system.toLowerCase()+"_"+t.getType().toLowerCase(Locale.ENGLISH);
			CfgNode node = CfgTools.getNodeForPath(Application.getConfiguration(), path);
			if (node != null) {
				found = true;
				break;
			}

			MetaModel mm = ServerApi.getClient().getMetaModel(system);
			TypeElement te = mm.getTypeElement(t.getType());
			// A type with no supertype sets t to null, which ends the loop with found still false.
			if (te.getSuperType() != null) {
				t = EntityType.getInstance(system, te.getSuperType().getName());
			} else {
				t = null;
			}
		}
		if (!found)
			throw new CommandException("Unable to find dialog for "+classname+" in /commands/updaterule/");

		command.getConfiguration().setDialogPath(path);
		command.getParameter().setParameter("reuseForm", "false");
		Summary.showInfo(command, context, (IInfoView) context.getTargetView(IInfoView.class, true), true);
		context.commandFinished();
	}

	/**
	 * No wait cursor is requested for this command, whatever the context or name.
	 */
	public boolean isShowWaitCursor(CommandContext context, String commandName) {
		return false;
	}
}
