/*
 * Opens the generic Update command for a rule entity, with a dialog chosen by the rule's class. It
 * strips the package from the RuleClassName attribute and looks for a configuration node named
 * after the system and that type. If none exists it walks up the metamodel's super types until one
 * does. Update is pointed at "UpdateRule.update" for both saving and dialog values, given the
 * found dialog path, and run.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.model.TypeElement;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.util.Locale;

public class UpdateRule extends DefaultExecutable {

  @Override
  public void performAction(Command command, CommandContext context) throws CommandException {
    String classname = context.getEntity().getStringAttribute("RuleClassName");
    // Keeps the text after the last dot, e.g. "a.b.MyRule" becomes "MyRule"; with no dot
    // lastIndexOf gives -1 and the whole name stays.
    classname = classname.substring(classname.lastIndexOf(".") + 1);

    Command update = (Command) CommandFactory.getInstance().get("Update",
        command.getCommandEntityType().getSystem(), context.getEntity().getType().getType(),
        context.getPerspectiveName());
    update.getParameter(context.getEntityHandle());
    update.getParameter().setParameter("serverCommand", "UpdateRule.update");
    update.getParameter().setParameter("dialogValuesCommand", "UpdateRule.update");

    /*
     * Resolve right dialog path, walking up the super types
     */
    EntityType type = ServerApi.getClient()
        .getExistingEntityType(command.getCommandEntityType().getSystem(), classname);
    // If the client does not know the type yet, an instance is created from the name so the search
    // can still start.
    if (type == null) {
      type = EntityType.getInstance(command.getCommandEntityType().getSystem(), classname);
    }
    boolean found = false;
    String path = "";
    while (type != null && !found) {
      // Example: system "Base" and type "MyRule" give "/commands/updaterule/base_myrule".
      path = "/commands/updaterule/"
          + command.getCommandEntityType().getSystem().toLowerCase() + "_"
          + type.getType().toLowerCase(Locale.ENGLISH);
      CfgNode n = CfgTools.getNodeForPath(Application.getConfiguration(), path);
      if (n != null) {
        found = true;
      } else {
        String systemName = command.getCommandEntityType().getSystem();
        MetaModel metaModel = ServerApi.getClient().getMetaModel(systemName);
        TypeElement typeElement = metaModel.getTypeElement(type.getType());
        // A type with no metamodel entry or no super type ends the walk with type set to null.
        if (typeElement != null && typeElement.getSuperType() != null) {
          type = EntityType.getInstance(systemName, typeElement.getSuperType().getName());
        } else
          type = null;
      }
    }
    // Reached when no type up to the top of the hierarchy has a dialog node.
    if (!found) {
      throw new CommandException("Unable to find dialog for " + classname
          + " (or super type), " + "example: " + "/commands/updaterule/base_"
          + classname.toLowerCase(Locale.ENGLISH));
    }
    update.getConfiguration().setDialogPath(path);
    update.execute().getValue();
    context.commandFinished();

  }

  @Override
  public boolean isShowWaitCursor(CommandContext context, String commandName) {
    return false;
  }
}
