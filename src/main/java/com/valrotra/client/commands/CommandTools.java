package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.multiobject.MultiObjectResult;
import com.valrotra.client.commands.multiobject.SingleObjectResult;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.configuration.RelationBrowserConfig;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IClipboard;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.IFileTransfer;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.TransferableFile;
import com.valrotra.datamodel.expression.EntityAttributeProvider;
import com.valrotra.datamodel.expression.IConditionAttributeProvider;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.tools.ITransferProgressListener;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RootNode;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

/**
 * Static helpers the command executables share: reading command parameters (relation, role,
 * nested commands, presets), dialog flags, views of the current perspective, refreshing entities
 * and file handling around up- and downloads.
 */
public final class CommandTools {
    private static Logger log = Logger.getLogger(CommandTools.class);

    /** Dialog attribute set by the "clone" variant of the OK and Apply buttons. */
    private static final String CLONE_TARGET_ATTRIBUTE = "Dialog.cloneTarget";

    /** Dialog attribute asking to append the result to the target browser instead of replacing it. */
    private static final String APPEND_RESULT_ATTRIBUTE = "Dialog.appendResult";

    /** Parameter marking a command that was split off a multi selection. */
    private static final String PART_OF_MULTI_SELECTION_PARAMETER = "partOfMultiSelection";

    private CommandTools() {
    }

    // ---- parameters -----------------------------------------------------------------------------

    public static String getRelation(CommandContext context) {
        // Throws the unchecked CfgRuntimeException, unlike checkParameter, which throws
        // CommandException.
        return getRequiredParameter(context, "relation");
    }

    public static String getRole(CommandContext context) {
        return getRequiredParameter(context, "role");
    }

    /**
     * The relation view defaults to "default", the name TabbedView and TypeConfigurationLoader use.
     */
    public static String getRelationView(CommandContext context) {
        return context.getParameter("relationview", "default");
    }

    private static String getRequiredParameter(CommandContext context, String name) {
        // Only a missing parameter fails; an empty string counts as given.
        String value = context.getParameter(name, null);
        if (value == null) {
            throw new CfgRuntimeException("Missing parameter " + name + " for command " + context.getCommand());
        }
        return value;
    }

    /**
     * Throws if the parameter is missing, or, when a configuration node is expected, if it is a
     * plain value.
     */
    public static void checkParameter(CommandContext context, String name, boolean node) throws CommandException {
        // Reads the raw parameter object, so a configuration node can be told apart from a plain
        // value.
        Object value = context.getCommandParameter().getParameter(name);
        if (value == null) {
            throw new CommandException("Missing parameter " + name);
        }
        if (node && !(value instanceof CfgNode)) {
            throw new CommandException("Parameter " + name + " must contain configuration data, not the value " + value);
        }
    }

    /**
     * The search text, trimmed; null if it is not given or, unless empty text is allowed, blank.
     */
    public static String getSearchFor(CommandContext context, boolean allowEmpty) {
        String searchFor = context.getParameter("searchFor", null);
        if (searchFor == null) {
            return null;
        }
        searchFor = searchFor.trim();
        // "  " gives null, or "" when empty text is allowed.
        if (searchFor.isEmpty() && !allowEmpty) {
            return null;
        }
        return searchFor;
    }

    public static IBrowser.LeaveEditMode getLeaveEditMode(CommandContext context, IBrowser.LeaveEditMode defaultMode) {
        String mode = context.getParameter("leaveEditMode", null);
        // A missing parameter gives defaultMode; any other value goes to fromString together with
        // the default.
        return mode == null ? defaultMode : IBrowser.LeaveEditMode.fromString(mode, defaultMode);
    }

    public static boolean applyButtonsDisabled(CommandParameter parameter) {
        return parameter.getBooleanParameter("disableApplyButtons", false);
    }

    public static boolean isReturnToFormView(CommandContext context) {
        return context.getCommandParameter().getBooleanParameter("returnToForm", false);
    }

    public static void setPartOfMultiSelection(Command command) {
        // A command split off a multi selection has only one source handle; this flag keeps
        // isMultiSelection true for it.
        command.getParameter().setBooleanParameter(PART_OF_MULTI_SELECTION_PARAMETER, true);
    }

    public static boolean isMultiSelection(CommandContext context) {
        return context.getCommandParameter().hasMultipleSourceHandles()
            || context.getCommandParameter().getBooleanParameter(PART_OF_MULTI_SELECTION_PARAMETER, false);
    }

    /**
     * The parameter is read by CommandContext.getResultType as a node with system and type.
     */
    public static void setResultType(Command command, EntityType type) {
        command.getParameter().setParameter("resultType", type.createNode("resultType"));
    }

    public static void setCommandSource(Command command, Object source) {
        // Sources that are not components are ignored.
        if (source instanceof Component) {
            command.getCommandContext().setCommandSource((Component) source);
        }
    }

    /**
     * Returns the "preset" parameter node of a command node, adding an empty one if there is none.
     */
    public static CfgNode getOrCreatePresetNode(CfgNode commandNode) {
        CfgNode presetNode = CfgTools.getParameterNode(commandNode, "preset");
        if (presetNode == null) {
            presetNode = new ListNode("parameter");
            presetNode.setAttribute("name", "preset");
            commandNode.addChild(presetNode);
        }
        return presetNode;
    }

    // ---- commands from the configuration -------------------------------------------------------

    /**
     * Loads the command a parameter names: either a command name or a node holding a
     * &lt;command&gt; element.
     */
    public static Command loadCommandFromParameter(CommandContext context, String name) throws CommandException {
        return loadCommandFromParameter(context, name, null);
    }

    /**
     * Like {@link #loadCommandFromParameter(CommandContext, String)}; a type, if given, selects the
     * command defined for that type.
     */
    public static Command loadCommandFromParameter(CommandContext context, String name, EntityType type) throws CommandException {
        Object value = context.getCommandParameter().getParameter(name);
        if (value == null) {
            throw new CommandException("Missing parameter " + name + " for command " + context.getCommand());
        }
        // A node is used as given; any other value is taken through toString as a command name.
        if (value instanceof CfgNode) {
            try {
                return getCommand((CfgNode) value, context, type);
            } catch (CfgException e) {
                // CfgException is wrapped, so callers only handle CommandException.
                throw new CommandException(e);
            }
        }
        // The value "openEditor" becomes <command command="openEditor"/>.
        CfgNode commandNode = new ListNode("command");
        commandNode.setAttribute("command", value.toString());
        try {
            return getCommand(commandNode, context, type);
        } catch (CfgException e) {
            throw new CommandException(e);
        }
    }

    /**
     * Builds the command of a &lt;command&gt; node, or of the &lt;command&gt; child of a parameter
     * node, in the perspective of the context.
     */
    public static Command getCommand(CfgNode node, CommandContext context, EntityType type) throws CfgException {
        // A node keyed "command" is used itself; any other node must have a <command> child.
        CfgNode commandNode = node.getKey().equals("command") ? node : node.getChild("command");
        if (commandNode == null) {
            throw new CfgException(node, "Missing <command> element");
        }
        if (type == null) {
            return CommandElementLoader.getCommand(commandNode, false, context.getPerspectiveName());
        }
        return CommandElementLoader.getCommand(commandNode, type, false, context.getPerspectiveName());
    }

    /**
     * The commands of the "commands" parameter, or null if the command has none.
     */
    public static Command[] getCommandSequence(Command command, CommandContext context) {
        Object commands = command.getParameter().getParameter("commands");
        // A missing or plain value gives null, not an empty array.
        if (!(commands instanceof CfgNode)) {
            return null;
        }
        return CommandElementLoader.loadCommands((CfgNode) commands, context.getPerspectiveName(), "command");
    }

    /**
     * OK and Cancel buttons for a floating view; they run okButtonPressed and cancelButtonPressed
     * of the given command with its context.
     */
    public static Command[] getButtonCommands(CommandContext context, Command command, boolean disableButtons) {
        return new Command[] {
            getButtonCommand(OptionDialog.OK, "okButtonPressed", context, command, disableButtons),
            getButtonCommand(OptionDialog.CANCEL, "cancelButtonPressed", context, command, disableButtons)
        };
    }

    private static Command getButtonCommand(String display, String method, CommandContext context, Command command, boolean disableButtons) {
        // ExecuteCommand calls the named method of the given command with the given context.
        Command button = CommandFactory.createCommand(Translations.get(display), new ExecuteCommand());
        button.getParameter().setParameter("command", command);
        button.getParameter().setParameter("context", context);
        button.getParameter().setParameter("method", method);
        button.getParameter().setBooleanParameter(ExecuteCommand.DISABLE_BUTTONS, disableButtons);
        return button;
    }

    /**
     * The command type of an entry: its own system and type attributes if it has them, otherwise the
     * type of the selected entity.
     */
    public static EntityType getTypeForCommandWithSelection(CfgNode node, Entity selected) {
        // Both attributes are needed; with only one, the type of the selected entity is used,
        // which must then not be null.
        if (node.hasAttribute("system") && node.hasAttribute("type")) {
            return EntityType.getInstance(node.getAttribute("system"), node.getAttribute("type"));
        }
        return selected.getType();
    }

    /**
     * Finds the dialog node below basePath for the perspective and the type, trying the type and
     * then its parents, each first as &lt;perspective&gt;_&lt;System&gt;_&lt;Type&gt; and then as
     * common_&lt;System&gt;_&lt;Type&gt;. Returns null if there is none.
     */
    public static CfgNode getDialogCommandConfig(String basePath, String perspective, EntityType type) {
        RootNode root = Application.getConfiguration();
        if (basePath == null || type == null || !type.isValid() || !root.canResolve(basePath)) {
            return null;
        }
        List<EntityType> types = new ArrayList<EntityType>();
        types.add(type);
        // Without a server connection, only the type itself is tried.
        if (ServerApi.isInitialized()) {
            for (EntityType parent : ServerApi.getClient().getAllParents(type)) {
                // Parents keep the order the server returns, after the type itself; duplicates are
                // tried once.
                if (!types.contains(parent)) {
                    types.add(parent);
                }
            }
        }
        CfgNode base = root.get(basePath);
        for (EntityType t : types) {
            // For perspective "edit" and type Sys/Doc with parent Sys/Item, the order is
            // edit_Sys_Doc, common_Sys_Doc, edit_Sys_Item, common_Sys_Item.
            String key = t.getSystem() + "_" + t.getType();
            // A null or empty perspective skips the perspective key.
            if (perspective != null && !perspective.isEmpty() && base.hasChild(perspective + "_" + key)) {
                return base.getChild(perspective + "_" + key);
            }
            if (base.hasChild("common_" + key)) {
                return base.getChild("common_" + key);
            }
        }
        return null;
    }

    // ---- selections and results ----------------------------------------------------------------

    public static EntitySelection copySelection(EntitySelection selection) {
        // Null gives a new empty selection.
        return selection == null ? new EntitySelection() : selection.copy();
    }

    /**
     * Turns a command result (handles, entities, relations or a relation list result) into a
     * selection; anything else gives an empty selection.
     */
    public static EntitySelection convertToSelection(Object result) {
        if (result instanceof EntitySelection) {
            // A selection is returned as is.
            return (EntitySelection) result;
        }
        if (result instanceof EntityHandle) {
            return new EntitySelection((EntityHandle) result);
        }
        if (result instanceof EntityHandle[]) {
            return new EntitySelection((EntityHandle[]) result);
        }
        if (result instanceof Entity) {
            return new EntitySelection(EntityHandle.createHandle((Entity) result));
        }
        if (result instanceof Entity[]) {
            return new EntitySelection(EntityHandle.createHandle((Entity[]) result));
        }
        if (result instanceof RelationListResult) {
            // A relation list result is unwrapped and handled by the Relation[] branch below.
            result = ((RelationListResult) result).getValue();
        }
        if (result instanceof Relation[]) {
            return new EntitySelection(EntityHandle.createHandle((Relation[]) result));
        }
        // Null and any other result give an empty selection, never null.
        return new EntitySelection();
    }

    /**
     * The result set for the whole run, else the result of a single object, else the handles of
     * all successful objects.
     */
    public static Object getGlobalResult(MultiObjectResult result) {
        // A global result wins even when there are single results.
        if (result.getGlobalResult() != null) {
            return result.getGlobalResult();
        }
        SingleObjectResult[] successful = result.getSuccessfulResults();
        if (result.isSingle()) {
            // A single run with no success gives null.
            return successful.length == 0 ? null : successful[0].getResultObject();
        }
        // Otherwise the handles of the successful objects, in their order; the array may be empty.
        EntityHandle[] handles = new EntityHandle[successful.length];
        for (int i = 0; i < successful.length; i++) {
            handles[i] = successful[i].getObject();
        }
        return handles;
    }

    /**
     * Shows created relations in the target browser, or below the destination in its own browser.
     */
    public static void showCreateRelationResult(CommandContext context, RelationListResult result, boolean inTarget) {
        Relation[] relations = result.getValue();
        EntityType type = context.getCommand().getCommandEntityType();
        if (inTarget) {
            IBrowser browser = context.getTargetBrowser(true);
            // Without a target browser, nothing is shown.
            if (browser == null) {
                return;
            }
            // Clearing replaces the browser content; otherwise the relations are appended (see
            // checkAppendResult).
            if (context.isClearBrowser()) {
                browser.show(relations, context.getBrowserConfig(type), true, false);
            } else {
                browser.append(null, relations, context.getBrowserConfig(type), "default", true);
            }
        } else {
            EntityHandle destination = context.getDestinationHandle();
            // When the destination is not shown in a browser, nothing is shown.
            if (destination != null && destination.getEntityView() instanceof IBrowser) {
                ((IBrowser) destination.getEntityView()).append(destination, relations, context.getBrowserConfig(type), context.getTableName(), false);
            }
        }
    }

    // ---- dialog flags --------------------------------------------------------------------------

    public static boolean isCloneView(Dialog dialog) {
        return isSet(dialog, CLONE_TARGET_ATTRIBUTE);
    }

    /**
     * Resets the clone flag so the next OK of the same dialog does not clone again.
     */
    public static void clearCloneView(CommandContext context, Dialog dialog) {
        if (dialog == null || dialog.getAttribute(CLONE_TARGET_ATTRIBUTE) == null) {
            return;
        }
        // The key is read before the attribute is removed; the reset attribute carries FALSE.
        Attribute reset = new Attribute(dialog.getAttribute(CLONE_TARGET_ATTRIBUTE).getKey(), Boolean.FALSE);
        dialog.removeAttribute(CLONE_TARGET_ATTRIBUTE);
        // The dialog values are a copy, so the flag is also reset in the open form.
        if (context.getDialogForm() != null) {
            Dialog form = new Dialog();
            form.addAttribute(reset);
            context.getDialogForm().setDialogPresets(form, true);
        }
    }

    /**
     * An appended result keeps the content of the target browser.
     */
    public static void checkAppendResult(CommandContext context, Dialog dialog) {
        if (isSet(dialog, APPEND_RESULT_ATTRIBUTE)) {
            // Only ever sets "clear" to false; a dialog without the flag leaves the parameter
            // unchanged.
            context.getCommandParameter().setBooleanParameter("clear", false);
        }
    }

    private static boolean isSet(Dialog dialog, String name) {
        // hasAttribute is checked before getAttribute.
        if (dialog == null || !dialog.hasAttribute(name)) {
            return false;
        }
        Attribute attribute = dialog.getAttribute(name);
        // "true" and "TRUE" count as set; "1" and "yes" do not.
        return attribute != null && "true".equalsIgnoreCase(attribute.getStringValue());
    }

    /**
     * Marks the values of the last dialog, which prefill the dialog just shown, as modified there.
     */
    public static void setModified(CommandContext context, Dialog lastDialog) {
        if (lastDialog != null && context.getDialogForm() != null) {
            // All values are flagged as modified before they are handed to the form as presets.
            for (Attribute attribute : lastDialog.getAttributeList()) {
                attribute.setModified(true);
            }
            context.getDialogForm().setDialogPresets(lastDialog, true);
        }
    }

    // ---- views ---------------------------------------------------------------------------------

    /**
     * The view named by a parameter, by default "&lt;target view name&gt;.&lt;type&gt;", the
     * naming of the views inside a floating view.
     */
    public static <T extends IView> T getView(CommandContext context, String parameter, String viewType, Class<T> requiredInterface) throws CommandException {
        String name = context.getParameter(parameter, null);
        if (name == null) {
            ViewDescription target = context.getCommandConfiguration().getTargetDescription();
            if (target == null) {
                throw new CommandException("Missing parameter " + parameter);
            }
            // For target view "editor" and view type "browser", the name is "editor.browser".
            name = target.getName() + "." + viewType;
        }
        T view = context.getView(new ViewDescription(viewType, name), requiredInterface, false);
        if (view == null) {
            throw new CommandException(viewType + " " + name + " not found.");
        }
        return view;
    }

    /**
     * The clipboard the command works on: its target view, else the view of the selection.
     */
    public static IClipboard getClipboard(CommandContext context) {
        // The target view counts only if one is configured and it is a clipboard; otherwise the
        // view of the selection, else null.
        if (context.getCommandConfiguration().getTargetDescription() != null) {
            IView target = context.getTargetView(false);
            if (target instanceof IClipboard) {
                return (IClipboard) target;
            }
        }
        EntityHandle handle = context.getEntityHandle();
        if (handle != null && handle.getEntityView() instanceof IClipboard) {
            return (IClipboard) handle.getEntityView();
        }
        return null;
    }

    public static void removeIfInBrowser(EntityHandle handle) {
        if (handle.getEntityView() instanceof IBrowser) {
            ((IBrowser) handle.getEntityView()).remove(new EntityHandle[] { handle });
        }
    }

    // ---- relations -----------------------------------------------------------------------------

    public static RelationBrowserConfig getRelationBrowserConfig(CommandContext context, String view) {
        Entity entity = context.getEntity();
        // Without an entity, the type of the command is used.
        EntityType type = entity != null ? entity.getType() : context.getCommand().getCommandEntityType();
        return Application.instance().getTypeConfigurationLoader().getRelationBrowserConfig(type, view);
    }

    /**
     * Asks the server which of the roles of the relation tabs the selected entity has; the map is
     * keyed by role.
     */
    public static MapResult<String, Serializable> testRelations(CommandContext context, RelationBrowserConfig config) throws CommandException {
        RelationBrowserConfig.LookaheadInfo info = config.getLookaheadInfo();
        Entity entity = context.getEntity();
        // Needs an entity in the context; null fails here.
        return ServerApi.getClient().testRelations(entity.getType(), entity, info.getRoles(), info.getRelations(), info.getSystems());
    }

    public static IConditionAttributeProvider getAttributeProvider(Entity entity) {
        return getAttributeProvider(entity, null);
    }

    public static IConditionAttributeProvider getAttributeProvider(Entity entity, Entity relation) {
        return new EntityAttributeProvider(Application.instance().getClientSessionData(), entity, relation, null);
    }

    // ---- refresh -------------------------------------------------------------------------------

    /**
     * Reads the entity again from the server; views showing it are updated through the entity
     * manager.
     */
    public static void forceEntityRefresh(Entity entity) throws CommandException {
        // Reads the attributes again; does not announce a structure change.
        forceEntityRefresh(entity, true, false);
    }

    /**
     * @param attributes read the entity's attributes again
     * @param structure announce that the entity's relations changed
     */
    public static void forceEntityRefresh(Entity entity, boolean attributes, boolean structure) throws CommandException {
        // A null entity is ignored, so callers may pass an absent relation.
        if (entity == null) {
            return;
        }
        if (attributes) {
            // The return value is not used here; views follow through the entity manager.
            ServerApi.getClient().getInfo(entity.getType(), entity);
        }
        if (structure) {
            ServerApi.getClient().getEntityManager().notifyStructureChanged(new Entity[] { entity });
        }
    }

    /**
     * Refreshes the selection after a command; a failure is reported, not thrown.
     */
    public static void forceEntityRefresh(EntityHandle[] handles, Command command, CommandContext context) {
        // A failing handle does not stop the others; its error is logged and shown in the status
        // line.
        for (EntityHandle handle : handles) {
            try {
                forceEntityRefresh(handle.getEntity());
                if (handle.getRelation() != null) {
                    forceEntityRefresh(handle.getRelation());
                }
            } catch (CommandException e) {
                log.error("Refresh of " + handle + " after " + command + " failed: " + e.getMessage(), e);
                context.getStatusLogger().error(e.getMessage());
            }
        }
    }

    // ---- files ---------------------------------------------------------------------------------

    /**
     * Lets the user choose files (or directories); an empty array if the choice is cancelled.
     */
    public static File[] getFiles(CommandContext context, boolean directories, boolean multiSelection, String name, String title) throws CommandException {
        final RememberDirectoryFileChooser chooser = new RememberDirectoryFileChooser(context, name, title);
        chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(multiSelection);
        // A one-element array, so the anonymous class can write the choice; invokeAndWait returns
        // only after the dialog closes, so the choice is set when it is read.
        final int[] choice = new int[1];
        try {
            SwingThreadRunner.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    choice[0] = chooser.showOpenDialog(Application.instance().getFrame());
                }
            });
        } catch (Exception e) {
            throw new CommandException(e);
        }
        // Cancel or an error of the dialog gives an empty array, never null.
        if (choice[0] != JFileChooser.APPROVE_OPTION) {
            return new File[0];
        }
        return multiSelection ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
    }

    /**
     * True if the file may be written: it does not exist yet or the user agrees to overwrite it.
     */
    public static boolean checkForOverwrite(EntityHandle handle, File file) {
        // No question when the file does not exist yet.
        if (!file.exists()) {
            return true;
        }
        return OptionDialog.getConfirmation(Translations.get("command.checkForOverwrite.title"),
            Translations.get("command.checkForOverwrite.message", file.getAbsolutePath(), handle.getEntity().getDisplay()), false);
    }

    /**
     * Uploads the files the server asked for and puts the uploaded descriptions into the result.
     */
    public static void upload(IFileTransfer fileTransferPlugin, FileListResult files, ITransferProgressListener progressListener, CommandContext context, String[] networkDrivePrefixes) throws Exception {
        TransferableFile[] transferableFiles = files.getValue();
        for (int i = 0; i < transferableFiles.length; i++) {
            // Each entry is replaced by what uploadFile returns, with a new transfer client per
            // file; the first failure throws and the remaining files are not uploaded.
            transferableFiles[i] = Upload.uploadFile(fileTransferPlugin, transferableFiles[i], ServerApi.getClient().createFileTransferClient(),
                progressListener, context, networkDrivePrefixes);
        }
    }

    /**
     * Deletes the local copies of uploaded files; outside the edit directory only if asked to.
     */
    public static void deleteUploaded(FileListResult files, CommandContext context, boolean outsideEditDirectory) {
        // The trailing separator keeps /work/edit2/a from matching the edit directory /work/edit.
        String editDirectory = Application.instance().getEditDirectory().getAbsolutePath() + File.separator;
        for (TransferableFile transferableFile : files.getValue()) {
            // Entries without a local path are skipped.
            if (transferableFile.getFullPath() == null) {
                continue;
            }
            File file = new File(transferableFile.getFullPath());
            if (!outsideEditDirectory && !file.getAbsolutePath().startsWith(editDirectory)) {
                continue;
            }
            // Only regular files are deleted; a failed delete is only logged.
            if (file.isFile() && !file.delete()) {
                log.warn("Uploaded file " + file + " could not be deleted");
            }
        }
    }

    /**
     * Checked out entities carry the host they were checked out to.
     */
    public static boolean wasAlreadyCheckedOut(Entity entity) {
        String host = entity.getStringAttribute("CheckOutHostname");
        // An empty host counts as not checked out.
        return host != null && !host.isEmpty();
    }
}
