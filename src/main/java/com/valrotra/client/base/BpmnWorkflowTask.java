/*
 * Runs a configurable server object service on an item, gated by the item's workflow states and a
 * per-command rule attribute. Plugin fields set from configuration choose the service name, an
 * optional activity filter, whether the rule is checked, whether a server dialog is fetched and
 * whether the item leaves its browser afterwards. isAvailable decides whether the command is
 * offered and records a disabled reason when it is not; displayDialog opens the input form;
 * performAction sends the dialog values to the server, refreshes the item and closes the dialog.
 */
package com.valrotra.client.base;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.multiobject.AbstractMultiObjectExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.RelationResult;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.List;

public class BpmnWorkflowTask extends AbstractMultiObjectExecutable {
  /**
   * Name of the server object service to call; it also forms the rule attribute key, so "approve"
   * reads "rule.approve".
   */
  @CommandPlugin(required = true)
  public String commandName;

  /**
   * Semicolon-separated activity names; when set, the item must be in at least one of them.
   */
  @CommandPlugin(required = false)
  public String activity = null;

  @CommandPlugin(required = false)
  public Boolean checkRule = true;
  
  @CommandPlugin(required = false)
  public Boolean fetchServerDialog = true;
  
  @CommandPlugin(required = false)
  public Boolean removeFromBrowser = false;

  /**
   * Always returns true after opening the form; with fetchServerDialog false, null is passed
   * instead of commandName, so no server dialog name is given.
   */
  public boolean displayDialog(Command command, CommandContext context,
          EntityHandle entityHandle, Dialog lastDialog) throws CommandException {

    showDialogWithEntity(command.getDialogPath(), command,
            context, fetchServerDialog ? commandName : null, entityHandle.getEntity().getType(), entityHandle, new Dialog());

    return true;
  }

  @Override
  public boolean isAvailable(Command command, CommandContext context, EntityHandle entityHandle) {
    if (!super.isAvailable(command, context, entityHandle)) {
      return false;
    }

    if (entityHandle == null) {
      return false;
    }

    // Collects the item's state names list plus its current state name; either attribute may be
    // absent.
    List<String> states = new ArrayList<String>();
    if (entityHandle.getEntity().getAttribute("StateNames", command.getCommandEntityType().getSystem()) != null)
      states.addAll(entityHandle.getEntity().getAttribute("StateNames", command.getCommandEntityType().getSystem()).getListValue(String.class));

    if (entityHandle.getEntity().getAttribute("CurrentStateName", command.getCommandEntityType().getSystem()) != null)
      states.add(entityHandle.getEntity().getAttribute("CurrentStateName", command.getCommandEntityType().getSystem()).getStringValue());

    // An activity filter cannot match an item with no state data, so this case gets its own reason
    // instead of the not-contained one.
    if (this.activity != null && states.isEmpty()) {
      context.getCommandConfiguration().setDisabledReason("No state names attribute set on item.");
      return false;
    }

    if (this.activity != null) {
      // Example: activity "Review;Approve" with states [Draft, Approve] matches on the second
      // entry; split does not trim, so spaces around ';' prevent a match.
      String[] list = this.activity.split(";");
      boolean found = false;
      for (String s : list) {
        if (states.contains(s)) {
          found = true;
          break;
        }
      }
      if (!found) {
        context.getCommandConfiguration().setDisabledReason(this.activity + " not contained in the current task/execution list");
        return false;
      }
    }

    // A null checkRule skips the check because the null test comes first; the rule attribute's
    // display value becomes the disabled reason.
    if (checkRule != null && this.checkRule) {
      String ruleMessage = entityHandle.getEntity().getAttributeDisplay("rule."+this.commandName);
      String ruleValue = entityHandle.getEntity().getStringAttribute("rule."+this.commandName);
      // A missing rule attribute that reads back as null disables the command as well.
      if (!"true".equals(ruleValue)) {
        context.getCommandConfiguration().setDisabledReason(ruleMessage);
        return false;
      }
    }

    return true;
  }

  public void performAction(Command command, CommandContext context, EntityHandle entityHandle) throws CommandException {

    // The entity and its type go to the named service, with the dialog values as the only
    // argument.
    Result r = ServerApi.getClient().callObjectService(
            EntityResult.class, this.commandName, entityHandle.getEntity().getType(), entityHandle.getEntity(), 
            new Object[]{context.getDialogValues()});
    
    // When the answer is a relation, its right node's structure change is announced so views
    // showing it update.
    if(r instanceof RelationResult) {
      RelationResult result = (RelationResult) r;
      ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[]{result.getValue().getRightNode()});    
    }

    CommandTools.forceEntityRefresh(entityHandle.getEntity(), true, false);
    
    // Removal only happens when the item is shown in a browser view; other views keep it.
    if(removeFromBrowser && entityHandle.getEntityView() instanceof IBrowser) {
      ((IBrowser) entityHandle.getEntityView()).remove(new EntityHandle[]{entityHandle});
    }
    
    context.closeDialogAndFinish(entityHandle);

  }
}
