package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ServerLogEntry;
import com.valrotra.tools.FileUtils;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;

import org.apache.log4j.Logger;

public final class CommandContext {

  private static Logger log = Logger.getLogger(CommandContext.class);

  /**
   * Boolean parameter to disable the showing of the origin view after the current dialog is closed.
   */
  private static final String SUPPRESS_SHOW_ORIGIN_VIEW__PARAMETER = "_suppressShowOriginView_";

  /** Parameter name which configures a ViewDescription to be returned by getOriginView(). */
  public static final String ORIGIN_VIEW_DESCRIPTION_PARAMETER = "originViewDescription";
  /**
   * Parameter name which configures the automatic showing of the origin view or the origin view description on dialog
   * close.
   * <ul>
   * <li>true - the origin view is shown after the current dialog was closed</li>
   * <li>false - (default, if no parameter defined) no view is shown on closing of a dialog</li>
   * <li>ok - the origin view is shown only if the current dialog was closed through the ok
   * button</li>
   * <li>cancel - the origin view is shown only if the current dialog was closed through the
   * cancel button</li>
   * </ul>
   */
  public static final String SHOW_ORIGIN_VIEW_ON_CLOSE_DIALOG_PARAMETER = "showOriginViewOnDialogClose";

  private DialogForm dialogForm;
  private Command command;

  private Dialog nonInteractiveDialog = null;
  private Component commandSource; //refers to the real commandSource
  private Job job;

  private Future commandResult = null;

  private boolean commandCanceled = false;

  private String invocationStackTrace = "";

  public static final String ENABLE_ACCESS_CHECK_PARAMETER = "enableAccessCheck";

  public static final String CHECK_ACCESS_IN_NEW_THREAD_PARAMETER = "checkAccessInNewThread";

  public static final String USE_SELECTION_BROWSER_PARAMETER = "useSelectionBrowser";

  /**
   * Parameter to indicate that an info popup should be displayed if a browser is displayed but does not contain any
   * entity.
   */
  public static final String SHOW_POPUP_FOR_NO_RESULTS_PARAMETER = "showPopupForNoResults";
  
  public static final String VALIDATE_TARGET_EDIT_MODE_PARAMETER = "validateTargetEditMode";

  public static final String COMMAND_QUEUE_PARAMETER = "commandQueue";

  /**
   * The result is created together with the context, so getResult is never null.
   */
  CommandContext(Command command) {
    this.command = command;
    commandResult = new Future(getDisplay(command), this);
  }

  private String getDisplay(Command command) {
    if (command == null) {
      return "<nocommand>";
    }
    CommandConfiguration configuration = command.getConfiguration();
    if (configuration == null) {
      return "<noconfiguration>";
    }
    return configuration.getDisplay();
  }

  public Component getCommandSource() {
    return commandSource;
  }

  public void setCommandSource(Component commandSource) {
    this.commandSource = commandSource;
  }

  public DialogForm getDialogForm() {
    return dialogForm;
  }

  public void setDialogForm(DialogForm dialogForm) {
    this.dialogForm = dialogForm;
  }

  public void setNonInteractiveDialog(Dialog nonInteractiveDialog) {
    this.nonInteractiveDialog = nonInteractiveDialog;
  }

  public void closeDialog() {
    closeDialog(getCommandParameter().getBooleanParameter("hideEnclosingFloatingView", true));
  }

  /**
   * Does nothing without a dialog form or when the perspective has no form view. The origin view
   * is shown before the form closes, and the dialog form is cleared afterwards so a second call
   * does nothing.
   */
  public void closeDialog(boolean hideEnclosingFloating) {
    if (dialogForm == null) {
      return;
    }
    // getFormView throws CfgRuntimeException when the command configures no form description, even
    // though a dialog form is set.
    if (getFormView(false) == null) {
      return;
    }
    showOriginViewIfRequired();
    getFormView(false).close(hideEnclosingFloating);
    dialogForm = null;
  }

  private void showOriginViewIfRequired() {
    if (!shouldShowOriginView()) {
      return;
    }
    IView originView = getOriginView();
    if (originView != null) {
      getPerspective().show(originView.getDescription());
    }
  }

  /**
   * An explicit suppression wins over the configured value. An unknown value is logged and treated
   * as false, so no view is shown.
   */
  private boolean shouldShowOriginView() {
    if (getCommandParameter().getBooleanParameter(SUPPRESS_SHOW_ORIGIN_VIEW__PARAMETER, false)) {
      return false;
    }

    String parameter = getCommandParameter().getParameter(SHOW_ORIGIN_VIEW_ON_CLOSE_DIALOG_PARAMETER, "false");
    if ("false".equals(parameter)) {
      return false;
    }
    if ("true".equals(parameter)) {
      return true;
    }
    if ("cancel".equals(parameter)) {
      return commandCanceled;
    }
    if ("ok".equals(parameter)) {
      return !commandCanceled;
    }
    log.info("Unknown value for parameter " + SHOW_ORIGIN_VIEW_ON_CLOSE_DIALOG_PARAMETER + ": " + parameter);
    return false;
  }

  /**
   * An origin view description passed as a parameter takes precedence over the view of the source
   * entity handle. The view is only looked up here, not shown.
   */
  private IView getOriginView() {
    Object originViewParameter = getCommandParameter().getParameter(ORIGIN_VIEW_DESCRIPTION_PARAMETER);
    if (originViewParameter instanceof ViewDescription) {
      return getView((ViewDescription) originViewParameter, false);
    }
    EntityHandle handle = getEntityHandle();
    return handle != null ? handle.getEntityView() : null;
  }

  public void closeDialogAndFinish(Object result) {
    closeDialog();
    commandFinished(result);
  }

  /**
   * Marks the dialog and command as canceled
   */

  public void commandCanceled() {
    // The flag is set before closeDialog, because closing may show the origin view depending on
    // whether the command was canceled.
    commandCanceled = true;
    closeDialog();

    // Only a running result is aborted and reported; a command that already ended is left as it
    // is, but its dialog is still closed.
    if (!getResult().isRunning()) {
      return;
    }
    String display = getCommandConfiguration().getLogDisplay();
    Application.instance().getStatusContext().info(Translations.get("command.aborted", display));
    if (getResult().hasMessage()) {
      Application.instance().getStatusContext().log(getResult().getMessage());
    }
    getResult().commandAbort();
  }

  /**
   * Suppresses showing the origin view first, because an external abort should not move the user
   * to another view when the dialog closes.
   */
  public void commandAbortExternal() {
    getCommandParameter().setBooleanParameter(SUPPRESS_SHOW_ORIGIN_VIEW__PARAMETER, true);
    closeDialog();
    if (!getResult().isRunning()) {
      return;
    }

    // The executable may finish or fail the command itself while handling the abort, so the
    // running state is checked again before the result is marked as externally aborted.
    command.getExecutable().onAbortExternal(command, this);
    if (!getResult().isRunning()) {
      return;
    }
    if (getResult().hasMessage()) {
      Application.instance().getStatusContext().log(getResult().getMessage());
    }
    getResult().commandAbortExternal();

  }

  /**
   * Marks the dialog and command as failed
   * 
   * @param t
   */
  public void commandFailed(Throwable t) {
    commandFailed(t, false);
  }

  /**
   * The dialog is closed even when the command is no longer running, but logging and marking the
   * result as failed happen only while it is running. failSilent skips only the status messages;
   * the error is still written to the log.
   */
  public void commandFailed(Throwable t, boolean failSilent) {
    closeDialog();
    if (!getResult().isRunning()) {
      return;
    }

    log.error(command.getCommandKey().getCommandName(), t);
    if (!failSilent) {
      logFailureResult(t);
    }
    getResult().commandFail(t);
  }

  /**
   * When the result already has a message, the generic failure status is reported only for a
   * non-null throwable, and the message is logged as well. Otherwise a CommandException's last
   * server status message is preferred, then its message used as a translation key.
   */
  public void logFailureResult(Throwable t) {
    String display = getCommandConfiguration().getLogDisplay();
    if (getResult().hasMessage()) {
      if (t != null) {
        Application.instance().getStatusContext().error(Translations.get("command.failed", display), t, getJob());
      }
      Application.instance().getStatusContext().log(getResult().getMessage());
    } else {
      if (t instanceof CommandException && ((CommandException) t).getResult() != null) {
        CommandException e = (CommandException) t;
        if (e.getResult().getLastStatusMessage() != null) {
          Application.instance().getStatusContext().error(e.getResult().getLastStatusMessage(), t, getJob());
        } else {
          Application.instance().getStatusContext().error(Translations.get(t.getMessage()), t, getJob());
        }
      } else {
        // The translated text and the exception message are joined with no separator, and a null
        // throwable adds no message text.
        Application.instance().getStatusContext().error(Translations.get("command.failed", display) + (t != null ? t.getMessage() : ""), t, getJob());
      }
    }
  }

  public void commandFinished() {
    commandFinished(null);
  }

  /**
   * Only a running command is completed, so a later finish after an abort or failure is ignored.
   * The success status appears only when a log display exists, standard output is not suppressed
   * and progress messages are enabled.
   */
  public void commandFinished(Object result) {
    if (!getResult().isRunning()) {
      return;
    }
    String display = getCommandConfiguration().getLogDisplay();
    if (display != null && !getCommandConfiguration().isSuppressStandardOutput() && Application.showProgressMessage()) {
      Application.instance().getStatusContext().info(Translations.get("command.ok", display));
    }
    if (getResult().hasMessage()) {
      Application.instance().getStatusContext().log(getResult().getMessage());
    }
    getResult().commandFinished(result);
  }

  public BrowserConfig getBrowserConfig(EntityType defaultType) {
    return Application.instance().getTypeConfigurationLoader().getBrowserConfig(getResultType(defaultType), getBrowserViewName());
  }

  /**
   * An explicit browserview parameter wins. With a target description, an empty name is replaced
   * by the target browser's default name, and a target that is not an IBrowser throws. Otherwise
   * the name comes from the source handle's browser, or is "default" when that view is missing,
   * dismissed or not an IBrowser.
   */
  public String getBrowserViewName() {
    String name = getParameter("browserview", null);

    if (getCommandConfiguration().getTargetDescription() != null) {
      if (name == null || name.isEmpty()) {
        if (getTargetView(false) instanceof IBrowser) {
          name = ((IBrowser) getTargetView(false)).getDefaultBrowserViewName();
        } else {
          throw new CfgRuntimeException("Destination view is not a IBrowser");
        }
      }
    }
    if (name == null) {
      EntityHandle handle = getEntityHandle();
      if (handle != null && handle.getEntityView() != null) {
        if (handle.getEntityView().isDismissed() || !(handle.getEntityView() instanceof IBrowser)) {
          name = "default";
        } else {
          name = ((IBrowser) handle.getEntityView()).getBrowserConfigForHandle(handle).getName();
        }
      } else {
        name = "default";
      }
    }
    return name;
  }

  public IView getView(ViewDescription viewDesc, boolean show) {
    return getView(viewDesc, null, show);
  }

  /**
   * Returns a {@link IView} from the active {@link IPerspective}. returns null if no such view could be found in the
   * perspective
   * 
   * @param <T>
   * @param viewDesc
   * @param requiredInterface
   * @param show
   * @return
   */
  public <T extends IView> T getView(ViewDescription viewDesc, Class<T> requiredInterface, boolean show) {
    IPerspective perspective = getPerspective();
    if (perspective == null) {
      return null;
    }
    IView view = perspective.get(viewDesc);
    // The type is checked here so that the unchecked cast below cannot fail later at the caller.
    if (requiredInterface != null && view != null && !requiredInterface.isAssignableFrom(view.getClass())) {
      throw new IllegalStateException("getView ::: " + view + " identified by " + viewDesc + " can't be casted to " + requiredInterface.getName());
    }
    if (view != null && show) {
      if (log.isDebugEnabled()) {
        log.debug(command + " ::: show " + view + " in " + perspective);
      }
      perspective.show(view.getDescription());
    }
    return (T) view;
  }

  /**
   * Returns true if the application config provides a target view description and the perspective contains a IView for
   * this description.
   * 
   * @return
   */
  public boolean hasTargetView() {
    return getCommandConfiguration().getTargetDescription() != null && getTargetView(false) != null;
  }

  /**
   * Calls {@link #getTargetView(Class, boolean)} and does not ensure that the returned type of {@link IView} does implement
   * any specific interface.
   * 
   * @param show if true the returned {@link IView} will be shown.
   * @return Returns the {@link IView} for the target description as configured in the application config or throws a
   *         {@link CfgRuntimeException} if no target description is configured. null if no view with the target
   *         description is available in the perspective.
   */
  public IView getTargetView(boolean show) {
    return getTargetView(null, show);
  }

  /**
   * Returns a IView which is of the particular type T and located in the active {@link IPerspective}.
   * <p>
   * This method returns null if no IView with the target description in the perspective can be found or throws a
   * {@link IllegalStateException} if for the target description a IView is configured but does not implement the
   * required interface T.
   * 
   * @param <T>
   * @param requiredInterface the required {@link IView} sub interface.
   * @param show if true the returned {@link IView} will be shown.
   * @return Returns the {@link IView} for the target description as configured in the application config or throws a
   *         {@link CfgRuntimeException} if no target description is configured. null if no view with the target
   *         description is available in the perspective.
   */
  public <T extends IView> T getTargetView(Class<T> requiredInterface, boolean show) {
    ViewDescription target = getCommandConfiguration().getTargetDescription();
    if (target == null) {
      throw new CfgRuntimeException("Target view for command is not configured properly.");
    }
    // A requested show is dropped when the configuration or the showTargetView parameter disables
    // showing the target.
    show = show && !isTargetViewDisplaySuppressed();

    // A value of true uses the view of the source handle, destination uses the destination
    // handle's view, and any other value other than false falls back to the configured target.
    String useSelectionBrowser = command.getParameter().getParameter(USE_SELECTION_BROWSER_PARAMETER, "false");
    if (!useSelectionBrowser.equals("false")) {
      EntityHandle handle = null;
      if (useSelectionBrowser.equals("true")) {
        handle = getEntityHandle();
      }
      if (useSelectionBrowser.equals("destination")) {
        handle = getDestinationHandle();
      }
      if (handle != null && handle.getEntityView() != null) {
        return getView(handle.getEntityView().getDescription(), requiredInterface, show);
      }
      log.debug("No view found in selection, using standard target");
    }
    return getView(target, requiredInterface, show);
  }

  public boolean isTargetViewDisplaySuppressed() {
    return command.getConfiguration().isForceShowTargetDisabled() || isShowTargetViewDisabled();
  }

  /**
   * Returns a IView which is of the particular type IBrowser and located in the active {@link IPerspective}.
   * <p>
   * This method returns null if no IView with the target description in the perspective can be found or throws a
   * {@link IllegalStateException} if for the target description a IView is configured but does not implement the
   * {@link IBrowser} interface
   * 
   * @param show
   * @return Returns the {@link IView} for the target description as configured in the application config or throws a
   *         {@link CfgRuntimeException} if no target description is configured. null if no view with the target
   *         description is available in the perspective.
   */
  public IBrowser getTargetBrowser(boolean show) {
    return getTargetView(IBrowser.class, show);
  }

  /**
   * Returns a IView which is of the particular type IForm and located in the active {@link IPerspective}.
   * <p>
   * This method returns null if no IView with the form description in the perspective can be found or throws a
   * {@link IllegalStateException} if for the form description a IView is configured but does not implement the
   * {@link IForm} interface
   * 
   * @param show
   * @return Returns the {@link IView} for the form description as configured in the application config or throws a
   *         {@link CfgRuntimeException} if no form description is configured. null if no view is for the form
   *         description is available in the perspective.
   */
  public IForm getFormView(boolean show) {
    if (getCommandConfiguration().getFormDescription() == null) {
      throw new CfgRuntimeException("Form view for command is not configured properly.");
    }
    return getView(getCommandConfiguration().getFormDescription(), IForm.class, show && !command.getConfiguration().isForceShowFormDisabled());
  }

  public CommandConfiguration getCommandConfiguration() {
    return command.getConfiguration();
  }

  public Entity getDestinationEntity() {
    return getDestinationHandle() == null ? null : getDestinationHandle().getEntity();
  }

  public EntityHandle getDestinationHandle() {
    return getCommandParameter() == null ? null : getCommandParameter().getDestinationHandle();
  }

  public CommandParameter getCommandParameter() {
    return command.getParameter();
  }

  public Dialog getDialogValues() {
    if (dialogForm != null) {
      return dialogForm.getDialogValues();
    }
    if(nonInteractiveDialog != null) {
      return nonInteractiveDialog;
    }
    return null;
  }

  public Entity getEntity() {
    EntityHandle handle = getEntityHandle();
    if (handle == null) {
      return null;
    }
    return handle.getEntity();
  }

  public EntityHandle getEntityHandle() {
    if (getCommandParameter() != null) {
      return getCommandParameter().getSourceHandle();
    }
    return null;
  }

  public Entity getEntityRelation() {
    if (getEntityHandle() != null) {
      return getEntityHandle().getRelation();
    }
    return null;
  }

  public Executable getExecutable() {
    return command.getExecutable();
  }

  public String getParameter(String key, String value) {
    return getCommandParameter().getParameter(key, value);
  }

  public IPerspective getCurrentPerspective() {
    if (Application.instance() == null) {
      return null;
    }
    return Application.instance().getCurrentPerspective();
  }
  /**
   * When the command names a different perspective from the active one, that registered
   * perspective is returned instead; the result is null when there is no application, no active
   * perspective, no perspective manager, or the named perspective is not registered.
   */
  public IPerspective getPerspective() {
    if (Application.instance() == null) {
      return null;
    }
    IPerspective currentPerspectiveActive = Application.instance().getCurrentPerspective();
    if (currentPerspectiveActive == null) {
      return currentPerspectiveActive;
    }
    // get expected perspective name from command configuration
    String perspectiveName = getCommandConfiguration().getCurrentPerspective();
    // and check if it differs from current
    if (!currentPerspectiveActive.getPerspectiveName().equals(perspectiveName)) {
      // if so, find correct perspective if possible
      PerspectiveManager perspMgr = Application.instance().getPerspectiveManager();
      if (perspMgr == null) {
        return null;
      }
      if (!perspMgr.isRegistered(perspectiveName)) {
        return null;
      }
      return perspMgr.getPerspective(perspectiveName);

    }

    return currentPerspectiveActive;
  }

  public String getPerspectiveName() {
    return getCommandConfiguration().getCurrentPerspective();
  }

  public Future getResult() {
    return commandResult;
  }

  public boolean isCanceled() {
    // Counts as canceled whenever the command failed or was aborted either way, not only on a user
    // cancel.
    return getResult().isFailed() || getResult().isAborted() || getResult().isAbortedExternal();
  }

  /**
   * Each failing check records a translated disabled reason on the configuration before returning
   * false. The form is not required for non-interactive commands, and an open edit mode blocks the
   * command only when validateTargetEditMode is set and the target is a browser.
   */
  public boolean isRequiredViewAvailable() {
    if (getCommandConfiguration().getFormDescription() != null) {
      if (!isNonInteractive()) {
        // getPerspective may return null, in which case the form counts as missing.
        if (getPerspective() == null || !getPerspective().contains(getCommandConfiguration().getFormDescription())) {
          getCommandConfiguration().setDisabledReason(Translations.get("command.CommandConfiguration.disabled.missing.form",
              getCommandConfiguration().getFormDescription().toString()));
          return false;
        }
      }
    }
    ViewDescription targetDescription = getCommandConfiguration().getTargetDescription();
    if (targetDescription != null) {
      IView target = getPerspective() == null ? null : getPerspective().get(targetDescription);
      if (target == null) {
        getCommandConfiguration().setDisabledReason(Translations.get("command.CommandConfiguration.disabled.missing.target", targetDescription.toString()));
        return false;
      }
      if(getCommandParameter().getBooleanParameter(VALIDATE_TARGET_EDIT_MODE_PARAMETER, false)) {
        if(target instanceof IBrowser) {
          IBrowser browser = (IBrowser) target;
          if(browser.isEditTableModeDirty()) {
            getCommandConfiguration().setDisabledReason(Translations.get("text.CloseEditMode.EditModeStillActive.exception", browser.getDisplay()));
            return false;
          }
        }
      }
    }
    return true;
  }

  public void refreshSelection(Command command) {
    if (isRefreshSelection()) {
      CommandTools.forceEntityRefresh(getEntityHandles(), command, this);
    }
  }

  public boolean hasDialogPreset() {
    // A dialog parameter of another type is not a preset, so getDialogPreset should only be called
    // after this returns true.
    return getCommandParameter().hasParameter("dialog") && getCommandParameter().getParameter("dialog") instanceof Dialog;
  }

  public Dialog getDialogPreset() {
    return (Dialog) getCommandParameter().getParameter("dialog");
  }

  public boolean isClearBrowser() {
    return getCommandParameter().getBooleanParameter("clear", true);
  }

  public boolean isNonInteractive() {
    return getCommandParameter().getBooleanParameter("noninteractive", false);
  }

  public boolean isRefreshSelection() {
    return getCommandParameter().getBooleanParameter("refreshSelection", false);
  }

  /**
   * Any value other than false shows the result, so append also counts as shown.
   */
  public boolean isShowResult() {
    return !(getCommandParameter().getParameter("show", "true").equals("false"));
  }

  public boolean isAppendToSelected() {
    return getCommandParameter().getParameter("show", "true").equals("append");
  }

  public EntityType getResultType(EntityType defaultType) {
    // The parameter is read as an object first because it may be a configuration node rather than
    // a string.
    return getCommandParameter().getParameter("resultType") == null ? defaultType : getResultType();
  }

  /**
   * Only a configuration node or the literal [browser] is accepted; [browser] takes the entity
   * type of the target browser's root configuration and needs a target view that is an IBrowser.
   */
  private EntityType getResultType() {
    if (getCommandParameter().getParameter("resultType") instanceof CfgNode) {
      return EntityType.getEntityType((CfgNode) getCommandParameter().getParameter("resultType"));
    } else if (getCommandParameter().getParameter("resultType").equals("[browser]")) {
      return ((IBrowser) getTargetView(false)).getRootBrowserConfig().getEntityType();
    } else {
      throw new CfgRuntimeException("Only [system=\"...\" type=\"...\"] or [value=\"[browser]\"] allwed for parameter resultType");
    }
  }

  public EntityHandle[] getEntityHandles() {
    if (getCommandParameter() != null) {
      return getCommandParameter().getSourceHandles();
    }
    return new EntityHandle[0];
  }

  public void setResultMessage(String shortAndDetailMessage) {
    setResultMessage(ServerLogEntry.Status.INFO, shortAndDetailMessage, shortAndDetailMessage);
  }

  public void setResultMessage(ServerLogEntry.Status level, String shortMessage, String detailMessage) {
    StatusInformation info = new StatusInformation(StatusContext.getIconForLevel(level), shortMessage, level, detailMessage, null, "", getJob(), StatusHidePolicy.NONE);
    getResult().setMessage(info);
  }

  public StatusContext getStatusLogger() {
    return Application.instance().getStatusContext();
  }

  /**
   * Non-interactive commands always close; then an explicit closeDialog parameter wins, otherwise
   * the form view's own setting, with true as the default.
   */
  public boolean isCloseDialogOnOk() {
    if (isNonInteractive()) {   // no Dialog as input
      return true;
    }
    if (getCommandParameter().hasParameter("closeDialog")) {
      return getCommandParameter().getBooleanParameter("closeDialog", false);
    }
    if (getCommandConfiguration().getFormDescription() != null) {
      return getFormView(false).isCloseOnOk();
    }
    return true;
  }

  public String getTableName() {
    return getCommandParameter().getParameter("table", "default");
  }

  public RelationBrowserConfig getRelationBrowserConfig(String view) {

    RelationBrowserConfig config;
    if (getCommandParameter().hasParameter("relationBrowserConfig")) {
      config = (RelationBrowserConfig) getCommandParameter().getParameter("relationBrowserConfig");
    } else {
      config = CommandTools.getRelationBrowserConfig(this, view);
    }

    return config;
  }

  public boolean isShowTargetViewDisabled() {
    // Showing is disabled only when the parameter exists and is false; a missing parameter never
    // disables it.
    return getCommandParameter().hasParameter("showTargetView") && !getCommandParameter().getBooleanParameter("showTargetView", true);
  }

  /**
   * Set the progress message on the job;
   * @param progressMessage
   */

  public void setProgressMessage(String progressMessage) {
    getJob().setProgressMessage(progressMessage);
  }

  /**
   * Set the progress percentage on the job.
   *
   * @param progressPercent
   */
  public void setProgressPercent(int progressPercent) {
    getJob().setProgressPercent(progressPercent);
  }

  public ITransferProgressListener createDefaultProgressListener() {
    return new ITransferProgressListener() {
      long size = 0;
      String filename;

      @Override
      public void dataTransferred(long transfered) {
        setProgressMessage(FileUtils.createStringForBytes(transfered) + "/"
            + FileUtils.createStringForBytes(size) + " " + filename);
        FileUtils.createStringForBytes(transfered);
        // A zero size means the size is unknown or was never announced, so a fixed 50 percent
        // avoids dividing by zero.
        if (size == 0) {
          setProgressPercent(50);
        } else {
          // Percentage is transferred bytes over the announced size, e.g. 512 of 2048 gives 25.
          // The cast truncates, so 2047 of 2048 shows 99, and a transfer that overruns its
          // announced size can exceed 100.
          setProgressPercent(((int) (100 * ((double) transfered / size))));
        }
      }

      @Override
      public void transferFinished(long transfered) {
        setProgressMessage(Translations.get("file.transfer.finished", filename));
      }

      @Override
      public void transferStarted(String fileName, long fileSize) {
        // Size and name are kept here so that later dataTransferred calls can compute the
        // percentage and message; until this runs, size is 0 and filename is null.
        this.size = fileSize;
        this.filename = fileName;
        setProgressPercent(0);
        setProgressMessage("0/"
            + FileUtils.createStringForBytes(size) + " " + fileName);
      }

      @Override
      public boolean isAborted() {
        // The listener reports aborted as soon as the command result is no longer running, whether
        // it finished, failed or was aborted, so an ongoing transfer stops once the command has
        // ended.
        return !CommandContext.this.isRunning();
      }

    };
  }

  public Job getJob() {
    // The job is created lazily once and then reused, so every status entry and progress update of
    // this command refers to the same job.
    if (job != null) {
      return job;
    }
    job = new Job(getCommandConfiguration().getDisplay(), getCommandConfiguration().getDisplay(), false, getCommandConfiguration().getIconPath(), getPerspectiveName());
    // For a cancelable command with a DefaultExecutable, an abort from the job goes through the
    // same path as the dialog's cancel button; in every other case the command is aborted
    // externally and the job's threads are interrupted.
    if (command.getConfiguration().isCancelable()) {
      job.setListener(new IJobAbortListener() {
        @Override
        public void abort() {
          if (command.getExecutable() instanceof DefaultExecutable) {
            ((DefaultExecutable) command.getExecutable()).cancelButtonPressed(command, CommandContext.this);
          } else {
            // commandAbortExternal runs before the threads are interrupted so the result is
            // already marked aborted when the interrupted work notices it.
            commandAbortExternal();
            job.interruptThreads();
          }
        }
      });
    } else {
      job.setListener(new IJobAbortListener() {
        @Override
        public void abort() {
          commandAbortExternal();
          job.interruptThreads();
        }
      });
    }
    return job;
  }

  public boolean isFinishedUnsuccessful() {
    return getResult().isFinishedUnsuccessful();
  }

  public boolean isRunning() {
    return getResult().isRunning();
  }

  public void showResultCount(int length, boolean asResultMessage) {
    String message = Translations.get("query.found.count", Integer.toString(length));
    if (asResultMessage) {
      setResultMessage(message);
    } else {
      getStatusLogger().info(message, getJob(), StatusHidePolicy.JOB_REMOVED);
    }
    // The popup appears only for zero results and only when requested; the command's display is
    // used as the title unless it is null or empty, in which case the description is used.
    if (length == 0 && getCommandParameter().getBooleanParameter(SHOW_POPUP_FOR_NO_RESULTS_PARAMETER, false)) {
      CommandConfiguration config = getCommandConfiguration();
      String boxTitle = config.getDisplay();
      OptionDialog.showInfo((boxTitle != null && !boxTitle.isEmpty()) ? boxTitle : config.getDescription(), message);
    }
  }

  public boolean isCancelOnNotAvailable() {
    // notAvailableAction defaults to fail, so neither cancel nor skip applies unless configured.
    return getCommandParameter().getParameter("notAvailableAction", "fail").equals("cancel");
  }

  public boolean isSkipOnNotAvailable() {
    return getCommandParameter().getParameter("notAvailableAction", "fail").equals("skip");
  }

  public String getInvocationStackTrace() {
    return invocationStackTrace;
  }

  public void setInvocationStackTrace(String invocationStackTrace) {
    this.invocationStackTrace = invocationStackTrace;
  }

  /**
   * Progress is forwarded only while running and, unlike finish or failure, is not written to the
   * status log.
   */
  public void commandProgress(Object result) {
    if (!getResult().isRunning()) {
      return;
    }
    //do NOT log progress!
    getResult().commandProgress(result);
  }

  public Command getCommand() {
    return command;
  }

  /**
   * Starts a thread which waits for the command result and reports the outcome to the job.
   */
  public void startRemoveJobWhenFinishedListener() {
    // Runs on its own thread because getValue blocks until the command completes; calling this on
    // the UI thread would freeze it. It reads the job field directly, so getJob must have created
    // the job before this thread reaches the end.
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          getResult().getValue();
          // The value is only read to block until the command leaves the running state; an abort
          // surfaces as AbortException, a failure as FailedException, anything else ends the job
          // as finished.
          job.jobFinished();
        } catch (AbortException e) {
            job.jobAborted();
            job.interruptThreads();
        }catch (FailedException e) {
          job.jobFailed();
        }

      }
    };
    t.start();
  }
}
