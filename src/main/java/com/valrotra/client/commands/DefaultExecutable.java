/*
 * Base for commands that open input dialogs, decide whether they are available and show their
 * entity results in a browser view. Each showDialogWithEntity and showDialogWithoutEntity overload
 * fills in defaults and ends in one of two full-argument methods. Those methods build a
 * FormConfiguration that also receives this executable, then call show(). isAvailable runs a fixed
 * chain of checks and records a translated disabled reason when one fails. The static helpers push
 * result entities into the context's target browser, hint when a result is empty, and can clone
 * the target view before the command runs.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.views.EditModeIsActiveException;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandConfiguration;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.Executable;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IAvailability;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public abstract class DefaultExecutable implements Executable {

  /**
   * Optional plugin consulted last by isAvailable. When it is null, the command counts as
   * available once the built-in checks pass.
   */
  @CommandPlugin(required = false)
  public IAvailability availabilityPlugin;

  /**
   * When false, isAvailable skips the adapter-login check for the command's system even if the
   * client holds an adapter for it.
   */
  @CommandPlugin(required = false)
  public Boolean loginCheck = true;

  /**
   * Used only by isAvailable, and only in development mode, to log a throwing availability plugin.
   */
  private static Logger log = Logger.getLogger(DefaultExecutable.class);

  public DefaultExecutable() {
    super();
  }

  /**
   * Uses the command's own entity type and no extra dialog attributes. The selected entity comes
   * from the context handle via the overload below.
   */
  public void showDialogWithEntity(
          Command command,
          CommandContext context,
          String commandName)
    throws CommandException {
    showDialogWithEntity(command, context, commandName, command.getCommandEntityType());
  }

  /**
   * Same as above with an explicit entity type, passing a null dialog so no extra attributes are
   * set.
   */
  public void showDialogWithEntity(
          Command command,
          CommandContext context,
          String commandName,
          EntityType type)
    throws CommandException {
    showDialogWithEntity(command, context, commandName, type, null);
  }

  /**
   * A null dialog path means setDialogConfigPath is never called. The selected entity is the
   * context's current handle.
   */
  public void showDialogWithEntity(
          Command command,
          CommandContext context,
          String commandName,
          EntityType type,
          Dialog dialog)
    throws CommandException {
    showDialogWithEntity(
            null,
            command,
            context,
            commandName,
            type,
            context.getEntityHandle(),
            dialog);
  }
  
  /**
   * Wraps the given entity in a new handle instead of using the context selection. The entity type
   * passed on is null, so the form gets no explicit type.
   */
  public void showDialogWithEntity(
          String dialogPath,
          Command command,
          CommandContext context,
          String commandName,
          Entity entity)
    throws CommandException {
    showDialogWithEntity(
            dialogPath,
            command,
            context,
            commandName,
            null,
            EntityHandle.createHandle(entity),
            null);
  }

  /**
   * Like the overload above, but also forwards dialog attributes to the form.
   */
  public void showDialogWithEntity(
          String dialogPath,
          Command command,
          CommandContext context,
          String commandName,
          Entity entity,
          Dialog dialog)
    throws CommandException {
    showDialogWithEntity(
            dialogPath,
            command,
            context,
            commandName,
            null,
            EntityHandle.createHandle(entity),
            dialog);
  }
  
  /**
   * Shows a dialog for a command which expects a selected entity.
   * 
   * @param dialogPath Dialog configuration path, may be null.
   * @param command Command to be called from the dialog
   * @param context CommandContext 
   * @param commandName Name of command which provides the dialog 
   * @param type Entity type
   * @param entityHandle Handle of selected entity            
   * @param dialog Dialog object filled with values                        
   * @throws CommandException
   */
  public void showDialogWithEntity(
          String dialogPath,
          Command command,
          CommandContext context,
          String commandName,
          EntityType type,
          EntityHandle entityHandle,
          Dialog dialog)
    throws CommandException {
    // FormConfiguration receives this executable together with the command and context, so the
    // button handlers below belong to the same object that opened the form.
    FormConfiguration config = new FormConfiguration(command, context, this);
    if (dialogPath!=null) { 
    	config.setDialogConfigPath(dialogPath);
    }
    config.setDialogCommand(commandName);
    // Fetching the dialog definition from the server is tied to having a command name. A null
    // commandName switches it off.
    config.setFetchServerDialog(commandName != null);
    config.setSelectedEntityHandle(entityHandle);
    // The context's destination handle is passed alongside the selected entity, whatever the
    // context holds for it.
    config.setDroppedEntityHandle(context.getDestinationHandle());
    // Marks the form as entity-bound. The without-entity variant sets false here but still hands
    // over the context selection.
    config.setEntityCommand(true);
    config.setAdditionalDialogAttributes(dialog);
    config.setEntityType(type);
    config.show();
  }

  /**
   * This dialog is used if the command does not expect a selected entity !
   */
  public void showDialogWithoutEntity(
          Command command,
          CommandContext context,
          String commandName)
    throws CommandException {
    // Passes null for dialog path, entity type and extra attributes, and false for
    // passSelectedEntityToGetDialogValues.
    showDialogWithoutEntity(null, command, context, null, commandName, null, false);
  }

  /**
   * This dialog is used if the command does not expect a selected entity !
   */
  public void showDialogWithoutEntity(
          Command command,
          CommandContext context,
          String commandName,
          Dialog additionalDialogAttributes)
    throws CommandException {
    showDialogWithoutEntity(
            null,
            command,
            context,
            null,
            commandName,
            additionalDialogAttributes,
            false);
  }

  /**
   * This dialog is used if the command does not expect a selected entity !
   */
  public void showDialogWithoutEntity(
          String dialogPath,
          Command command,
          CommandContext context,
          String commandName,
          Dialog additionalDialogAttributes)
    throws CommandException {
    showDialogWithoutEntity(
            dialogPath,
            command,
            context,
            null,
            commandName,
            additionalDialogAttributes,
            false);
  }

  /**
   * This dialog is used if the command does not expect a selected entity !
   */
  public void showDialogWithoutEntity(
          String dialogPath,
          Command command,
          CommandContext context,
          EntityType type,
          String commandName,
          Dialog additionalDialogAttributes)
    throws CommandException {
    showDialogWithoutEntity(
            dialogPath,
            command,
            context,
            type,
            commandName,
            additionalDialogAttributes,
            false);
  }

  /**
   * This dialog is used if the command does not expect a selected entity !
   */
  public void showDialogWithoutEntity(
          String dialogPath,
          Command command,
          CommandContext context,
          EntityType type,
          String commandName,
          Dialog dialog,
          boolean passSelectedEntityToGetDialogValues)
    throws CommandException {
    // Same build-and-show sequence as the entity variant, except the selection always comes from
    // the context and one extra flag is forwarded.
    FormConfiguration config = new FormConfiguration(command, context, this);
    if (dialogPath!=null) { 
    	config.setDialogConfigPath(dialogPath);
    }
    config.setDialogCommand(commandName);
    config.setFetchServerDialog(commandName != null);
    // The context selection is passed even though the form is not marked as an entity command.
    // Only the flag set at the end carries the caller's choice about it.
    config.setSelectedEntityHandle(context.getEntityHandle());
    config.setDroppedEntityHandle(context.getDestinationHandle());
    config.setEntityCommand(false);
    config.setAdditionalDialogAttributes(dialog);
    config.setEntityType(type);
    config.setPassSelectedEntityToGetDialogValues(passSelectedEntityToGetDialogValues);
    config.show();
  }

  /**
   * Empty by default. okAndCloneButtonPressed ends by calling it, so an override covers both the
   * plain and the clone path.
   */
  public void okButtonPressed(Command command, CommandContext context)
    throws CommandException {
  }

  /**
   * Reports cancellation to the context instead of finishing the command.
   */
  public void cancelButtonPressed(Command command, CommandContext context) {
    context.commandCanceled();
  }

  /**
   * Resets every field of the dialog form currently held by the context.
   */
  public void clearButtonPressed(Command command, CommandContext context) {
    context.getDialogForm().clearAllFields();
  }

  @Override
  public boolean isAvailable(Command command, CommandContext context) {
    // Checks run in order and the first failure returns false. The required-view check applies
    // only when the context has a perspective.
    if (context.getPerspective() != null) {
      if (!context.isRequiredViewAvailable()) {
        return false;
      }
    }
    // An empty system string skips the login check. Otherwise the check runs only if the client
    // has an adapter for that system and loginCheck is true. A logged-out adapter disables the
    // command, with the system name inserted into the translated reason.
    if(!command.getCommandKey().getSystem().equals("")){
    	if(ServerApi.getClient().containsAdapter(command.getCommandKey().getSystem()) && loginCheck){
    		if(!ServerApi.getClient().isAdapterLoggedIn(command.getCommandKey().getSystem())){
    			context.getCommandConfiguration().setDisabledReason(Translations.get(
    	                "command.DefaultExecuteable.disabled.reason",
    	                command.getCommandKey().getSystem()));
    			return false;
    			
    		}
    	}
    }
    // Missing required systems disable the command regardless of login state.
    if(!command.getConfiguration().areRequiredSystemsAvailable()){
    	context.getCommandConfiguration().setDisabledReason(Translations.get(
        "command.DefaultExecutable.disabled.reason.missingRequiredSystems"));
    	return false;
    }
    // Any Throwable from the plugin, including errors, makes the command unavailable. The
    // exception message becomes the disabled reason, and the stack trace is logged only in
    // development mode.
    try {
      return availabilityPlugin == null
        || availabilityPlugin.isAvailable(command, context);
    }
    catch (Throwable e) {
      if (Application.isDevelopment()) {
        log.error(e.getMessage(), e);
      }
      command.getConfiguration().setDisabledReason("Error accessing availability plugin: " + e.getMessage());
      return false;
    }
  }

  /**
   * Shows the wait cursor unless the command parameter showWaitCursor is false. commandName is not
   * consulted.
   */
  @Override
  public boolean isShowWaitCursor(CommandContext context, String commandName) {
    return context.getCommandParameter().getBooleanParameter(
      "showWaitCursor",
      true);
  }

  @Override
  public void onAbortExternal(Command command, CommandContext context) {
  }

  /**
   * Shows a progress message in the status context.
   */
  public void showProgressCount(int i, int max, Entity entity) {
    // The numbers are shown as given. For example, i=3 and max=10 put "3/10" and the entity's
    // display text into the translated command.processing message, so a zero-based index would
    // show 0/10 for the first entity.
    String countInfo = i + "/" + max;
    Application.instance().getStatusContext().info(
      Translations.get("command.processing", countInfo, entity.getDisplay()));
  }

  public EntityHandle[] showInBrowser(
    Entity result,
    CommandContext context,
    Command command) {
      // Wraps the single result in a one-element array. A null result therefore reaches
      // checkNoResults as length 1 and triggers no empty-result hint.
      return showInBrowser(new Entity[]{result}, context, command);
  }

  public static EntityHandle[] showInBrowser(
      Entity[] result,
      CommandContext context,
      Command command) {
    // Handles are created first so the caller gets them even when the context says not to show
    // results. In that case no browser is touched and no hint is checked.
    EntityHandle[] handleArray = EntityHandle.createHandle(result);
    if (!context.isShowResult()) {
      return handleArray;
    }
    // In append mode, each handle is added separately under the context's selected entity in the
    // context's table. Otherwise the whole array goes to show in one call, with the result type
    // derived from the command's entity type. The target view must be an IBrowser or the cast
    // throws ClassCastException.
    if (context.isAppendToSelected()) {
      for (EntityHandle entityHandle : handleArray) {
        ((IBrowser) context.getTargetView(true)).append(
          context.getEntityHandle(),
          entityHandle,
          null,
          context.getTableName());
      }
    }
    else {
      ((IBrowser) context.getTargetView(true)).show(
        handleArray,
        context.getResultType(command.getCommandEntityType()),
        context);
    }
    // Runs after display, so the hint goes to the same target browser that just received the
    // result.
    checkNoResults(result, context);

    return handleArray;
  }

  public static void checkNoResults(Entity[] result, CommandContext context) {
    // Does nothing for a non-empty array. For null or empty, the command parameters noResultHint
    // and noResultAlert override the application settings browser-hints-enabled and
    // browser-alerts-enabled, which both default to false.
    if (result == null || result.length == 0) {
      boolean browserHintsEnabledDefault = Application.instance().getBooleanSetting("browser-hints-enabled", false);
      boolean browserAlertsEnabledDefault = Application.instance().getBooleanSetting("browser-alerts-enabled",false);
      
      boolean showNoResultHint = context.getCommandParameter().getBooleanParameter("noResultHint", browserHintsEnabledDefault);
      boolean showNoResultAlert = context.getCommandParameter().getBooleanParameter("noResultAlert",browserAlertsEnabledDefault);
      // For example, with both settings off and noResultAlert=true, one showHint call is made with
      // hint=false and alert=true. If both end up false, nothing is shown.
      if (showNoResultHint || showNoResultAlert) {
        ((IBrowser) context.getTargetView(true)).showHint(
          new Hint(Translations.get("command.query.noresults")),showNoResultHint, showNoResultAlert);
      }
    }
  }

  @Override
  public boolean handleArgumentValidationFailed(
    CommandContext context,
    ArgumentValidationFailed e) {
    // In non-interactive mode nothing is reported and false is returned.
    if (context.isNonInteractive()) {
      return false;
    }
    // The error is always reported to the status context, tied to the context's job, before
    // deciding whether a field can be marked.
    Application.instance().getStatusContext().error(
      e.getMessage(),
      e,
      context.getJob());
    // The three conditions guard the field lookup: a form description must exist, the exception
    // must name an attribute, and the form must have a field for it. Only then is the field's
    // first element flagged and true returned.
    if (context.getCommandConfiguration().getFormDescription() != null
      && e.getAttributeKey() != null
      && context.getFormView(false).getDialogValueField(e.getAttributeKey()) != null) {
      // validation failed on a field displayed in the dialog
      context.getFormView(false).getDialogValueField(e.getAttributeKey()).getFirst().setValidationError(
        true);
      return true;
    }
    return false;
  }

  /**
   * Checks if the command is addressed to an IBrowser and if the browser is in edit mode
   * and - depending on exceptionWanted - either returns false or throws an EditInModeIsActive exception. If the
   * command is not addressed to a browser it returns true.
   *
   * @param exceptionWanted if set to true, an exception is thrown (should be done before a
   * dialog is opened), otherwise this just checks if it can be executed for example to decide
   * if the command is available.
   * @return true if the browser is not in active edit mode or the command is not addressed to a browser, otherwise false
   * @throws com.valrotra.client.webservice.CommandException
   */
  public static boolean ensureTargetBrowserEditModeIsClosed(
    Command command,
    CommandContext context,
    boolean exceptionWanted) throws CommandException {
    // Without a target view there is no edit mode to close, so the command may proceed.
    if (!context.hasTargetView()) {
      return true;
    }
    IView view = context.getTargetView(false);
    try {
      // Non-browser views short-circuit to true. For browsers the answer comes from
      // ViewUtils.closeEditMode. EditModeIsActiveException is wrapped so callers handle only
      // CommandException.
      return !(view instanceof IBrowser)
        || ViewUtils.closeEditMode((IBrowser) view, exceptionWanted);
    }
    catch (EditModeIsActiveException e) {
      throw new CommandException(e);
    }
  }

  public void okAndCloneButtonPressed(Command command, CommandContext context)
    throws CommandException {

    // If the dialog values request a cloned view, the clone is created and set as the alternative
    // target first. CommandTools.clearCloneView is then applied to those same values, and only
    // afterwards does okButtonPressed run.
    if (CommandTools.isCloneView(context.getDialogValues())) {
      cloneAndSetAsAlternateTargetView(command, context);
      CommandTools.clearCloneView(context, context.getDialogValues());
    }
    // The append-result check runs on every path, whether or not a clone was made.
    CommandTools.checkAppendResult(context, context.getDialogValues());
    okButtonPressed(command, context);
  }

  public static IView cloneAndSetAsAlternateTargetView(
    Command command,
    CommandContext context)
    throws AbortException, FailedException {
    // Runs the CloneView command with the calling command's parameters and views copied into its
    // configuration.
    Command cloneView = CommandFactory.getInstance().get("CloneView");
    cloneView.getConfiguration().fillParameter(command.getConfiguration());
    cloneView.getConfiguration().fillViews(command.getConfiguration());
    // The CloneView result value must be an IView, or the cast throws ClassCastException.
    // AbortException and FailedException from execute propagate to the caller.
    IView clonedView = (IView) cloneView.execute().getValue();
    CommandConfiguration commandConfiguration = context.getCommandConfiguration();
    commandConfiguration.getTargetDescription();
    // Registers the clone's description as the alternative target in the context's command
    // configuration.
    commandConfiguration.setAlternativeTargetDescription(clonedView.getDescription());
    // A browser clone has its content and history cleared, so it starts empty instead of showing
    // what the source browser showed.
    if (clonedView instanceof IBrowser) {
      ((IBrowser) clonedView).clear();
      ((IBrowser) clonedView).clearHistory();
    }
    return clonedView;
  }

  public void applyAndCloneButtonPressed(Command command, CommandContext context)
    throws CommandException {
    // Mirrors okAndCloneButtonPressed but ends in applyButtonPressed.
    if (CommandTools.isCloneView(context.getDialogValues())) {
      cloneAndSetAsAlternateTargetView(command, context);
      CommandTools.clearCloneView(context, context.getDialogValues());
    }
    CommandTools.checkAppendResult(context, context.getDialogValues());
    applyButtonPressed(command, context);
  }

  public void applyButtonPressed(Command command, CommandContext context)
    throws CommandException {
    // Hook to be implemented by sub class
  }
}
