package com.valrotra.client.gui.dialog;

import com.valrotra.client.Application;
import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.DefaultValue;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.LoggerLevel;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * FormConfiguration is a configuration-helper that can show forms according to
 * the form configuration.
 * 
 */
public class FormConfiguration {

	private static Logger log = Logger.getLogger(FormConfiguration.class);

	/**
	 * The command to be executed.
	 */
	private Command command;

	/**
	 * Context of the command being exectued.
	 */
	private CommandContext context;

	/**
	 * The type of the entity to be created or selected entity or the right side
	 * entity (for relation commands).
	 */
	private EntityType entityType;

	/**
	 * <code>true</code> if a dialog should be fetched from the server
	 * otherwise <code>false</code>.
	 */
	private boolean fetchServerDialog = true;

	/**
	 * <code>true</code> if the dialog should get attributes from a selected or
	 * dropped entity, otherwise <code>false</code>.
	 */
	private boolean entityCommand = false;

	private boolean modal = false;

	/**
	 * The server-command for fetching a server-side dialog.
	 */
	private String dialogCommand;

	/**
	 * The path of the form configuration.
	 */
	private String dialogConfigPath;

	/**
	 * The {@link DefaultExecutable} that is called when ok or clone was
	 * pressed.
	 */
	private DefaultExecutable executeable;

	/**
	 * The selected entity.
	 */
	private ClientIDAttribute dialogEntity = null;

	/**
	 * The selected entity handle (entity and relation).
	 */
	private EntityHandle dialogEntityHandle = null;

	/**
	 * The dropped entity.
	 */
	private EntityHandle droppedEntityHandle = null;

	/**
	 * Additional attributes that are set on the created dialog.
	 */
	private Dialog additionalDialogAttributes = null;

	private FormComponent formComponent = null;

	public static final String DEFAULT_PRESETS = "Default Presets";
	
	private boolean fillDefaultValues = true;
	
	private boolean passSelectedEntityToGetDialogValues = false;

	/**
	 * Set the dropped entity handle.
	 * 
	 * @param droppedEntityHandle the handle of the dropped entity.
	 */
	public void setDroppedEntityHandle(EntityHandle droppedEntityHandle) {
		this.droppedEntityHandle = droppedEntityHandle;

	}

	/**
	 * Set the entityCommand parameter.
	 * 
	 * @param entityCommand if <code>true</code> the entities dialog values
	 *        should be fetched, otherwise <code>false</code>.
	 */
	public void setEntityCommand(boolean entityCommand) {
		this.entityCommand = entityCommand;
		refreshEntityType();
	}
	
	public void setPassSelectedEntityToGetDialogValues(boolean passSelectedEntityToGetDialogValues) {
		this.passSelectedEntityToGetDialogValues = passSelectedEntityToGetDialogValues;
	}

	private void refreshEntityType() {
		if (entityCommand && dialogEntityHandle != null) {
			entityType = dialogEntityHandle.getEntity().getType();
		}
		else {
			// With entityCommand set but no selected entity yet, the command's own entity type is
			// used.
			entityType = command.getCommandEntityType();
		}

	}

	/**
	 * Set if a dialog should be requested from the server.
	 * 
	 * @param fetchServerDialog if <code>true</code> a dialog is fetched from
	 *        the server, otherwise <code>false</code>.
	 */
	public void setFetchServerDialog(boolean fetchServerDialog) {
		this.fetchServerDialog = fetchServerDialog;
	}

	/**
	 * Set a special dialog command that should be running on server side.
	 * 
	 * @param dialogCommand a server-side dialogcommand that should be executed.
	 */
	public void setDialogCommand(String dialogCommand) {
		this.dialogCommand = dialogCommand;
	}

	/**
	 * Set a special path to the form configuration.
	 * 
	 * @param dialogConfigPath the path to the form configuration.
	 */
	public void setDialogConfigPath(String dialogConfigPath) {
		this.dialogConfigPath = dialogConfigPath;
	}

	/**
	 * Set additional attributes on a dialog.
	 * 
	 * @param additionalDialogAttributes a dialog containing attributes that
	 *        should be added to the created dialog-object.
	 */
	public void setAdditionalDialogAttributes(Dialog additionalDialogAttributes) {
		this.additionalDialogAttributes = additionalDialogAttributes;
	}

	/**
	 * Constructor with a command, a commandContext and a
	 * {@link DefaultExecutable}.
	 * 
	 * @param command the command that is executed.
	 * @param context the context for a running command.
	 * @param executeable the executable that is called after the user pressed
	 *        ok or clone on the dialog.
	 */
	public FormConfiguration(Command command, CommandContext context, DefaultExecutable executeable) {
		this.command = command;
		this.context = context;
		this.executeable = executeable;
		this.entityType = command.getCommandEntityType();
		this.dialogCommand = command.getCommandKey().getCommandName();
		this.dialogConfigPath = command.getDialogPath();
		modal = context.getCommandConfiguration().isModal();

	}

	public void setFormComponent(FormComponent formComponent) {
		this.formComponent = formComponent;
	}

	/**
	 * Method that constructs and shows a {@link DialogForm} according to the
	 * command at the given command context.
	 * @throws CommandException if the dialog could not be constructed.
	 */
	public void show() throws CommandException {
		final long showStart = System.currentTimeMillis();
		if (log.isEnabledFor(LoggerLevel.PROFILE)) {
			log.log(LoggerLevel.PROFILE, "==> show");
		}
		boolean interactive = !this.context.isNonInteractive();
			
		final Dialog dialog = constructDialogObject();

		if (interactive) {
			// When no form view is available, show returns without executing the command. The
			// dialog has already been constructed by this point.
			IForm query = context.getFormView(true);

			if (query == null) {
				return;
			}
			
			long pre = System.currentTimeMillis();
			// A form component supplied through setFormComponent is used as is; otherwise one is
			// built from the configuration path.
			if (formComponent == null) {
				if (dialogConfigPath == null) {
					throw new CommandException("dialogConfigPath is null!");
				}
				CfgNode node = Application.instance().getTypeConfigurationLoader().getFormConfiguration(dialogConfigPath).getDialogNode();
				formComponent = new FormComponent(node, dialogConfigPath);

				long preLoad = System.currentTimeMillis();
				if(log.isEnabledFor(LoggerLevel.PROFILE)){
					log.log(LoggerLevel.PROFILE,"show ::: prepared load of form component in "+(preLoad-pre) +"ms");
				}

				formComponent.load(node, entityType, dialog, false, new FormComponent.DefaultTypeProvider(){
					@Override
					public AttributeType getAttributeType(EntityType type,AttributeKey key) {
						return ServerApi.getClient().getAttributeType(type, key);
					}});

				long postLoad = System.currentTimeMillis();
				if(log.isEnabledFor(LoggerLevel.PROFILE)){
					log.log(LoggerLevel.PROFILE,"show ::: loaded form component in "+(postLoad-preLoad) +"ms");
				}
			}
			final DialogForm newDialogform = new DialogForm(query, command, context, entityType,
					entityCommand ? dialogEntityHandle : null, dialogCommand, false, Translations.getTranslator());
			long dialogFormCreated = System.currentTimeMillis();
			if(log.isEnabledFor(LoggerLevel.PROFILE)){
				log.log(LoggerLevel.PROFILE,"show ::: DialogForm prepared in "+(dialogFormCreated-pre) +"ms");
			}

			// Layout and display run later on the Swing thread. A layout failure reports the
			// command as failed and skips presets, initialisation and modality.
			SwingThreadRunner.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						long pre = System.currentTimeMillis();
						if(log.isEnabledFor(LoggerLevel.PROFILE)){
							log.log(LoggerLevel.PROFILE,"show ::: starting layout of dialog");
						}
						newDialogform.layoutDialogForm(formComponent, dialog);
						long post = System.currentTimeMillis();
						if(log.isEnabledFor(LoggerLevel.PROFILE)){
							log.log(LoggerLevel.PROFILE,"show ::: layout of dialog form took "+(post-pre)+"ms");
						}
						query.setDialogForm(newDialogform, !command.getConfiguration().isForceShowFormDisabled());
						
					}
					catch (CommandException e) {
						context.commandFailed(e);
						return;
					}
					query.setFormPresets(dialog, context.getCommandParameter().getBooleanParameter(SET_FORM_PRESETS_WITH_KEEP_MODIFIED_PARAMETER, false));
					query.initDialogForm();
					query.setModal(modal);
					long showEnd = System.currentTimeMillis();
					if(log.isEnabledFor(LoggerLevel.PROFILE)){
						log.log(LoggerLevel.PROFILE,"<== show total time is "+(showEnd - showStart)+"ms");
					}
				
				}
			});
		}
		else {
			// The non-interactive path applies only the context and parameter presets again,
			// without relation entities, before executing directly.
			setDialogPresets(entityType, dialogEntityHandle == null ? null : dialogEntityHandle.getEntity(), droppedEntityHandle == null ? null : droppedEntityHandle.getEntity(), dialog, context.getCommandParameter(), context);
			context.setNonInteractiveDialog(dialog);
			executeable.okAndCloneButtonPressed(command, context);
		}
	}

	/**
	 * Method that constructs a dialog-object according to a given command
	 * context.
	 * 
	 * @param context the context for a running command.
	 * @param basePath the base path of the form configuration.
	 * @param entity the selected entity.
	 * @param dialogCommand the server-side dialog command or <code>null</code>.
	 * @throws CommandException 
	 */
	public static Dialog constructDialogObject(CommandContext context, String basePath, Entity entity, String dialogCommand) throws CommandException {
		return constructDialogObject(context, basePath, entity, null, dialogCommand);
	}

	/**
	 * Method that constructs a dialog-object according to a given command
	 * context.
	 * 
	 * @param context the context for a running command.
	 * @param basePath the base path of the form configuration.
	 * @param entity the selected entity or the left side entity in case of a
	 *        relation.
	 * @param relationEntity the right side entity in case of a relation else null.
	 * @param dialogCommand the server-side dialog command or <code>null</code>.
	 * @throws CommandException 
	 */
	public static Dialog constructDialogObject(CommandContext context, String basePath, Entity entity, Entity relationEntity, String dialogCommand) throws CommandException {
		CfgNode formConfigNode = CommandTools.getDialogCommandConfig(basePath, context.getPerspectiveName(), entity.getType());
		String formConfigPath = formConfigNode == null ? basePath : formConfigNode.getPath();
		return constructDialogObject(context, true, entity, entity.getID(), entity.getType(), null, dialogCommand != null, dialogCommand, formConfigPath, new Dialog(), relationEntity, null, true, false);
	}

	private static Dialog constructDialogObject(CommandContext context, boolean entityCommand, final Entity entity, final ClientIDAttribute dialogEntity, EntityType entityType,
			final Entity dropped, boolean fetchServerDialog, String dialogCommand, String dialogConfigPath, Dialog additionalDialogAttributes, Entity relationEntity, Entity droppedRelationEntity,
			boolean fillDefaultValues, boolean passSelectedEntityToGetDialogValues) throws CommandException {
		// Start with an empty dialog object built from the form configuration.

		long preEmpty = System.currentTimeMillis();
		Dialog dialog = getEmptyDialog(dialogConfigPath);
		long emptyDialog = System.currentTimeMillis();
		if(log.isEnabledFor(LoggerLevel.PROFILE)){
			log.log(LoggerLevel.PROFILE,"constructDialogObject ::: got empty dialog in "+(emptyDialog-preEmpty) +"ms");
		}

		// If an entity was selected or dropped, then copy values for the
		// specified attributes.
		if (entityCommand) {
			dialog.setValuesFromEntity(entity);
			long valuesFromEntity = System.currentTimeMillis();
			if(log.isEnabledFor(LoggerLevel.PROFILE)){
				log.log(LoggerLevel.PROFILE,"constructDialogObject ::: set values from entity in "+(valuesFromEntity-emptyDialog) +"ms");
			}
		}

		// copy values for any attributes that were specifically configured for
		// the client
		long preAttributes = System.currentTimeMillis();
		dialog.overwriteAttributes(additionalDialogAttributes, true);
		long attributesOverwritten = System.currentTimeMillis();
		if(log.isEnabledFor(LoggerLevel.PROFILE)){
			log.log(LoggerLevel.PROFILE,"constructDialogObject ::: attributes/parameter overwritten in "+(attributesOverwritten-preAttributes) +"ms");
		}

		// If the dialog is server-side scripted, then call the server. If the
		// parameter entityCommand is set the entity is passed to the dialog command.
		if (fetchServerDialog) {
			// The selected entity's ID goes to the server only when this is an entity command or
			// passSelectedEntityToGetDialogValues is set; otherwise the server gets null. The
			// dialogEntity is sent as is, so when no entity was set it may still be null even with
			// the flag on.
			ClientIDAttribute idForGetDialogValues = !entityCommand && !passSelectedEntityToGetDialogValues ? null : dialogEntity;
			Dialog fetchedDialog = ServerApi.getClient().getDialogValues(dialogCommand, idForGetDialogValues, entityType, dialog);
			long dialogFetched = System.currentTimeMillis();
			dialog.overwriteAttributes(fetchedDialog, true);
			// Overwrite again with the explicitly configured attributes; these
			// take precedence
			dialog.overwriteAttributes(additionalDialogAttributes, true);
			long attributesOverwritten2 = System.currentTimeMillis();
			if(log.isEnabledFor(LoggerLevel.PROFILE)){
				log.log(LoggerLevel.PROFILE,"constructDialogObject ::: attributes/parameter overwritten with values from server in "+(attributesOverwritten2-dialogFetched) +"ms");
			}
		}

		long defaults = System.currentTimeMillis();
		// User-saved presets are applied first and generated defaults second, both through the
		// three-argument overwrite. Entity, server and additional values set above are already in
		// the dialog, and command presets are applied after this block.
		if(fillDefaultValues){
			long preDefaults = System.currentTimeMillis();
			Dialog presetSavedByUser = Application.instance().getTypeConfigurationLoader().getPresetDialog(DEFAULT_PRESETS, dialogConfigPath);
			// Saved presets may refer to entities that no longer exist, so each referenced ID is
			// checked against the server before the preset is applied.
			presetSavedByUser = removeInvalidPresets(presetSavedByUser);
			dialog.overwriteAttributes(presetSavedByUser, true, true);
			
			Dialog defaultAttributes = generateDefaultsForDialog(dialogConfigPath, dialog, entityType);
			dialog.overwriteAttributes(defaultAttributes, true, true);
			
			defaults = System.currentTimeMillis();
			if(log.isEnabledFor(LoggerLevel.PROFILE)){
				log.log(LoggerLevel.PROFILE,"constructDialogObject ::: defaults set in "+(defaults-preDefaults) +"ms");
			}
		}
		
		// Command presets come last. The handler skips any attribute already marked modified, so
		// values from the entity, the server or user presets that were flagged as modified are
		// kept.
		setDialogPresets(entityType, entity, relationEntity, dropped, droppedRelationEntity, dialog, context.getCommandParameter(), context);
		long presets = System.currentTimeMillis();
		if(log.isEnabledFor(LoggerLevel.PROFILE)){
			log.log(LoggerLevel.PROFILE,"constructDialogObject ::: presets set in "+(presets-defaults) +"ms");
		}
		
		return dialog;
	}

	private static Dialog removeInvalidPresets(Dialog presetSavedByUser) {
		// Each single ClientIDAttribute value is looked up with getInfo, and one that throws
		// CommandException is dropped from the preset. Each such check is a server call per
		// attribute.
		for (Attribute attribute : presetSavedByUser.getAttributeList()) {
			if (attribute.getValue() instanceof ClientIDAttribute) {
				ClientIDAttribute idToCheck = (ClientIDAttribute) attribute.getValue();
				try {
					ServerApi.getClient().getInfo(idToCheck.getType(), idToCheck);
				}
				catch (CommandException e) {
					log.info("Preset " + attribute + " is not valid any more.");
					presetSavedByUser.removeAttribute(attribute.getKey());
				}
			}
			// List entries are checked separately. The loop walks a copy so entries can be removed
			// from the live list while it runs, and only the failing entries are removed, not the
			// whole attribute.
			if (attribute.getValue() instanceof List) {
				List<Object> values = (List<Object>) attribute.getValue();
				List<Object> copy = new ArrayList<Object>(values);
				for (Object value : copy) {
					if (value instanceof ValidValueObject) {
						if (((ValidValueObject) value).getValue() instanceof ClientIDAttribute) {
							ClientIDAttribute idToCheck = (ClientIDAttribute) ((ValidValueObject) value).getValue();
							try {
								ServerApi.getClient().getInfo(idToCheck.getType(), idToCheck);
							}
							catch (CommandException e) {
								log.info("List Preset " + attribute + " entry " + idToCheck + " is not valid any more.");
								values.remove(value);
							}
						}
					}
				}
			}
		}
		return presetSavedByUser;
	}

	/**
	 * Method that constructs a dialog-object according to a given command
	 * context and the configuration of the dialogCommand. The set values on the
	 * dialog are fetched from the entity dropped in {@link #droppedEntityHandle}
	 * or selected in {@link #dialogEntity}.
	 * 
	 * @return the constructed dialog.
	 * @throws CommandException if the dialog could not be fetched or loaded form
	 *         server
	 */
	public Dialog constructDialogObject() throws CommandException {
		Entity entity = dialogEntityHandle == null ? null : dialogEntityHandle.getEntity();
		Entity relationEntity = dialogEntityHandle == null ? null : dialogEntityHandle.getRelation();
		Entity dropped = droppedEntityHandle == null ? null : droppedEntityHandle.getEntity();
		Entity droppedRelationEntity = droppedEntityHandle == null ? null : droppedEntityHandle.getRelation();

		return constructDialogObject(context, entityCommand, entity, dialogEntity, entityType, dropped, fetchServerDialog, dialogCommand, dialogConfigPath, additionalDialogAttributes,
				relationEntity, droppedRelationEntity, fillDefaultValues, passSelectedEntityToGetDialogValues);
	}

	/**
	 * Given the {@link CommandParameter} the function checks if a preset is given and returns the preset if given.
	 * @param parameter the parameters of the command.
	 * @return the preset or <code>null</code>. 
	 */
	private static CfgNode getPresets(CommandParameter parameter) {
		// The "preset" parameter must be a configuration node; any other non-null value is a
		// configuration error, and an absent one means there are no presets.
		Object presets = parameter.getParameter("preset");
		if (presets != null && !(presets instanceof CfgNode)) {
			throw new CfgRuntimeException(Translations.get("configuration.form.exception.presetParameterIsValue"));
		}
		return (CfgNode) presets;
	}

	/**
	 * Set of supported tags for dialog-elements.
	 */
	private static final List<String> DIALOG_STRUCTURE_KEYS = Collections.unmodifiableList(Arrays.asList("dialog", "column", "row", "popup", "grid", "tab", "group"));

	/**
	 * Generates an empty dialog for the given dialogPath.
	 * 
	 * @return a new dialog - object.
	 * @throws CfgRuntimeException
	 *         if the form configuration could not be opened.
	 */
	public static Dialog getEmptyDialog(String dialogPath) {
		Dialog dialog;
		if (dialogPath == null) {
			dialog = new Dialog();
		}
		else {
			String path;
			path = dialogPath;
			if (Application.instance().getTypeConfigurationLoader().getFormConfiguration(path) == null) {
				throw new CfgRuntimeException("Unable to open dialog configuration for dialog path " + path);
			}
			CfgNode dialogElement = Application.instance().getTypeConfigurationLoader().getFormConfiguration(path).getDialogNode();
			dialog = new Dialog();
			fillEmptyDialog(dialogElement, dialogElement, dialog);

		}
		return dialog;
	}

	/**
	 * Generates the dialog tree for the given {@link CfgNode}.
	 * 
	 * @param dialogElement the form configuration.
	 * @param cfgNode the current dialog node in the form configuration.
	 * @param dialog the dialog object that is filled.
	 */
	private static void fillEmptyDialog(CfgNode dialogElement, CfgNode cfgNode, Dialog dialog) {
		String nodeKey = cfgNode.getKey();
		// Only "attribute" nodes become dialog entries. Structure tags are recursed into, and any
		// other tag is skipped together with its subtree.
		if ("attribute".equals(nodeKey)) {
			addAttributeKeyToEmptyDialog(dialogElement, cfgNode, dialog);
		}
		else if (DIALOG_STRUCTURE_KEYS.contains(nodeKey)) {
			for (CfgNode child : cfgNode.getChildren()) {
				fillEmptyDialog(dialogElement, child, dialog);
			}
		}
	}

	/**
	 * Adds an {@link AttributeKey} for the given {@link CfgNode} to the given {@link Dialog}.
	 * @param dialogElement the dialog element that is processed.
	 * @param cfgNode the cfgNode that is currently processed.
	 * @param dialog the dialog that is filled.
	 */
	private static void addAttributeKeyToEmptyDialog(CfgNode dialogElement, CfgNode cfgNode, Dialog dialog) {
		AttributeKey key = AttributeKey.getAttributeKey(cfgNode);
		// Both branches add the same empty, unmodified attribute, whether or not the node is a
		// direct child of the dialog element.
		if ((dialogElement.getChildren().contains(cfgNode))) {
			dialog.addAttribute(new Attribute(key, null, false));
		}
		else {
			dialog.addAttribute(new Attribute(key, null, false));
		}
	}

	/**
	 * Generates default values for a given {@link Dialog} and path.
	 * 
	 * @param dialogPath the path to the from configuration.
	 * @return a {@link Dialog} containing the configured default values.
	 * @throws CfgRuntimeException if the form configuration could not be opened.
	 */
	public static Dialog generateDefaultsForDialog(String dialogPath, Dialog dialogWithTypeConfigurations, EntityType type) {
		if (dialogPath == null) {
			return new Dialog();
		}
		String path;
		path = dialogPath;
		if (Application.instance().getTypeConfigurationLoader().getFormConfiguration(path) == null) {
			throw new CfgRuntimeException("Unable to open dialog configuration for dialog path " + path);
		}
		CfgNode dialogElement = Application.instance().getTypeConfigurationLoader().getFormConfiguration(path).getDialogNode();
		List<CfgNode> nodeList = new ArrayList<CfgNode>();
		dialogElement.getAllChildren("attribute", nodeList);
		Dialog result = new Dialog();
		for (CfgNode cfgNode : nodeList) {
			// Attributes nested under a "parameter" node get no generated default.
			if (cfgNode.getParent().getKey().equals("parameter")) {
				continue;
			}
			AttributeKey key = AttributeKey.getAttributeKey(cfgNode);
			AttributeType attributeType = dialogWithTypeConfigurations.getDialogType(key);
			Attribute defaultValue = getDefaultValue(type, key, cfgNode, attributeType);
			// A default that comes back unmodified is treated as not configured and is not added,
			// so it cannot later overwrite a value.
			if (!defaultValue.isModified()) {
				continue;
			}
			// Direct children of the dialog element are matched by key name, and nested nodes by
			// the full key. In both cases the first modified default for a key wins, and later
			// duplicates are skipped.
			if ((dialogElement.getChildren().contains(cfgNode))) {
				if (result.hasAttribute(key.getName()) && result.getAttribute(key.getName()).isModified()) {
					continue;
				}
				result.addAttribute(defaultValue);
			}
			else {
				if (result.hasAttribute(key) && result.getAttribute(key).isModified()) {
					continue;
				}
				result.addAttribute(defaultValue);
			}
		}
		return result;
	}
	
	public void setFillDefaultValues(boolean fillDefaultValues){
		this.fillDefaultValues = fillDefaultValues;
	}

	/**
	 * Sets the given presets to the given {@link Dialog}. The source of the
	 * values is the given {@link CommandParameter}.
	 * The dialog may already contain values in which
	 * case the presets value is only set if the attribute is not already present,
	 * or it is present but has not been modified.
	 * @param type the type of the entity that is selected
	 * @param entity the entity that is selected.
	 * @param dropped the dropped entity.
	 * @param dialog the dialog that is filled.
	 * @param parameter the parameters that were passed to the current
	 *        command or <code>null</code> if non set.
	 * @param context the context for a running command.
	 * @return the given dialog.
	 */
	public static Dialog setDialogPresets(EntityType type, final Entity entity, final Entity dropped, final Dialog dialog, CommandParameter parameter, CommandContext context) {
		return setDialogPresets(type, entity, null, dropped, null, dialog, parameter, context);
	}

	/**
	 * Sets the given presets to the given {@link Dialog}. The source of the
	 * values is the given {@link CommandParameter}.
	 * The dialog may already contain values in which
	 * case the presets value is only set if the attribute is not already present,
	 * or it is present but has not been modified.
	 * @param type the type of the entity that is selected
	 * @param entity the entity that is selected (relation left side).
	 * @param relationEntity the entity that is selected (relation right side) or null
	 * @param dropped the dropped entity.
	 * @param droppedRelationEntity the dropped relation entity or null
	 * @param dialog the dialog that is filled.
	 * @param parameter the parameters that were passed to the current
	 *        command or <code>null</code> if non set.
	 * @param commandContext the context for a running command.
	 * @return the given dialog.
	 */
	public static Dialog setDialogPresets(EntityType type, final Entity entity, final Entity relationEntity, final Entity dropped, final Entity droppedRelationEntity, final Dialog dialog, CommandParameter parameter, CommandContext commandContext) {
		// Attributes from a context-level dialog preset are added unconditionally, before the
		// parameter presets, and may replace values that are already modified.
		if (commandContext.hasDialogPreset()) {
			Dialog presetDialog = commandContext.getDialogPreset();
			Iterator<Attribute> it = presetDialog.getAttributes();
			while (it.hasNext()) {
				Attribute attribute = (Attribute) it.next();
				dialog.addAttribute(attribute);
			}
		}
		
		CfgNode presets = getPresets(parameter);
		
		return setDialogPresets(type, entity, relationEntity, dropped, droppedRelationEntity, dialog, presets);
	}

	/**
	 * Sets the given presets to the given {@link Dialog}.
	 * The dialog may already contain values in which
	 * case the presets value is only set if the attribute is not already present,
	 * or it is present but has not been modified.
	 * @param type the type of the entity that is selected.
	 * @param entity the entity that is selected (relation left side).
	 * @param relationEntity the entity that is selected (relation right side) or null
	 * @param dropped the dropped entity.
	 * @param droppedRelationEntity the dropped relation entity or null
	 * @param dialog the dialog that is filled.
	 * @param presets the preset configuration or <code>null</code>.
	 * @return the given dialog.
	 */
	public static Dialog setDialogPresets(EntityType type, final Entity entity, final Entity relationEntity, final Entity dropped, final Entity droppedRelationEntity, final Dialog dialog, CfgNode presets) {

		// Each accessor dereferences its entity without a null check. handleCommandPresets guards
		// each call with the matching has... check, or with the handle check for the selected
		// entity.
		IPresetHandler presetHandler = new IPresetHandler(){

			@Override
			public Object getSelectedAttributeValue(String key) {
				// The String overload returns the raw value, while the AttributeKey overloads
				// return the string form of the value.
				Attribute attribute = entity.getSingleAttribute(key);
				return attribute != null ? attribute.getValue() : null;
			}

			@Override
			public Object getSelectedAttributeValue(AttributeKey key) {
				Attribute attribute = entity.getAttribute(key);
				return attribute != null ? attribute.getStringValue() : null;
			}

			@Override
			public Object getSelectedRelationAttributeValue(String key) {
				return relationEntity.getStringAttribute(key);
			}

			@Override
			public Object getSelectedRelationAttributeValue(AttributeKey key) {
				Attribute attribute = relationEntity.getAttribute(key);
				return attribute != null ? attribute.getStringValue() : null;
			}

			@Override
			public Object getDroppedAttributeValue(String key) {
				return dropped.getStringAttribute(key);
			}

			@Override
			public Object getDroppedAttributeValue(AttributeKey key) {
				Attribute attribute = dropped.getAttribute(key);
				return attribute != null ? attribute.getStringValue() : null;
			}

			@Override
			public Object getDroppedRelationAttributeValue(String key) {
				return droppedRelationEntity.getStringAttribute(key);
			}

			@Override
			public Object getDroppedRelationAttributeValue(AttributeKey key) {
				Attribute attribute = droppedRelationEntity.getAttribute(key);
				return attribute != null ? attribute.getStringValue() : null;
			}

			@Override
			public void handlePreset(AttributeKey key, Attribute value) {
				// A preset never replaces an attribute the dialog already holds as modified;
				// otherwise it is added, replacing any unmodified entry.
				if (dialog.hasAttribute(key) && dialog.getAttribute(key).isModified()) {
					if (log.isDebugEnabled()) {
						log.debug("Ignoring command preset '" + value + "' for modified attribute " + dialog.getAttribute(key).getValue());
					}
				}
				else {
					dialog.addAttribute(value);
				}
			}

			@Override
			public boolean hasSelectedRelationEntity() {
				return relationEntity != null;
			}

			@Override
			public boolean hasDroppedEntity() {
				return dropped != null;
			}

			@Override
			public boolean hasDroppedRelationEntity() {
				return droppedRelationEntity != null;
			}
		};
		
		handleCommandPresets(presets, presetHandler, type, dialog, entity == null ? null : new EntityHandle(entity));
		return dialog;
	}
	
	private static interface IPresetHandler
	{
		public Object getSelectedAttributeValue(String key);
		public Object getSelectedAttributeValue(AttributeKey key);
		public Object getSelectedRelationAttributeValue(String key);
		public Object getSelectedRelationAttributeValue(AttributeKey key);
		
		public Object getDroppedAttributeValue(String key);
		public Object getDroppedAttributeValue(AttributeKey key);
		public Object getDroppedRelationAttributeValue(String key);
		public Object getDroppedRelationAttributeValue(AttributeKey key);
		
		public boolean hasSelectedRelationEntity();
		public boolean hasDroppedEntity();
		public boolean hasDroppedRelationEntity();
		
		public void handlePreset(AttributeKey key, Attribute value);
	}

	private static void handleCommandPresets(CfgNode presets, IPresetHandler presetHandler, EntityType entityType, Dialog dialog, EntityHandle handle) {
		if (presets == null) {
			return;
		}
		for (CfgNode cfgNode : presets.getChildren("attribute")) {
			AttributeKey key = AttributeKey.getAttributeKey(cfgNode);
			// The "default" attribute is passed through the translator first, so the source
			// keyword or prefix is matched against the translated text.
			Object value = Translations.get(cfgNode.getAttribute("default"));
			String defaultValue = value.toString();
			// A child node named after the default value, such as "selected" or "dropped.rel",
			// names the source attribute by key. An exact keyword match like this is tried before
			// the prefix forms below.
			if (cfgNode.hasChild(defaultValue)) {
				CfgNode sourceNode = cfgNode.getChild(defaultValue);
				AttributeKey sourceKey = AttributeKey.getAttributeKey(sourceNode);
				boolean ok = true;
				// When the matching entity is absent the preset is skipped entirely, and no
				// fallback default is applied.
				if (defaultValue.equals("selected.rel")) {
					if(!presetHandler.hasSelectedRelationEntity()) {
						continue;
					}
					value = presetHandler.getSelectedRelationAttributeValue(sourceKey);
				}
				else if (defaultValue.equals("selected")) {
					if (handle == null) {
						continue;
					}
					value = presetHandler.getSelectedAttributeValue(sourceKey);
				}
				else if (defaultValue.equals("dropped.rel")) {
					if (!presetHandler.hasDroppedRelationEntity()) {
						continue;
					}
					value = presetHandler.getDroppedRelationAttributeValue(sourceKey);
				}
				else if (defaultValue.equals("dropped")) {
					if (!presetHandler.hasDroppedEntity()) {
						continue;
					}
					value = presetHandler.getDroppedAttributeValue(sourceKey);
				} else {
					// An unknown child keyword falls through to the prefix checks and then to the
					// configured default value.
					ok = false;
					log.warn("unsupported default value node: " + defaultValue);
				}

				if (ok) {
					// The "modified" flag comes from the source node here, and from the attribute
					// node otherwise. It defaults to true, which makes later presets skip this
					// attribute.
					handlePreset(presetHandler, key, value, Getter.getBooleanAttribute(sourceNode, "modified", true));
					continue;
				}
			}
			// "selected.rel." must be tested before "selected.", and "dropped.rel." before
			// "dropped.", because the shorter prefix also matches the longer one. For example,
			// "selected.rel.name" reads "name" from the relation entity.
			if (defaultValue.startsWith("selected.rel.")) {

				if(!presetHandler.hasSelectedRelationEntity()) {
					// No Entity relation present, ignore this parameter
					continue;
				}
				value = presetHandler.getSelectedRelationAttributeValue(defaultValue.substring((SELECTED_REL_PREFIX).length()));
			}
			else if (defaultValue.startsWith("selected.")) {
				if (handle == null) {
					continue;
				}
				value = presetHandler.getSelectedAttributeValue(defaultValue.substring((SELECTED_PREFIX).length()));
			}
			else if (defaultValue.startsWith("dropped.rel.")) {
				if (!presetHandler.hasDroppedRelationEntity()) {
					continue;
				}
				value = presetHandler.getDroppedRelationAttributeValue(defaultValue.substring((DROPPED_REL_PREFIX).length()));
			}
			else if (defaultValue.startsWith("dropped.")) {
				if (!presetHandler.hasDroppedEntity()) {
					continue;
				}
				value = presetHandler.getDroppedAttributeValue(defaultValue.substring((DROPPED_PREFIX).length()));
			}
			else {
				value = getDefaultValue(entityType, key, cfgNode, dialog.getDialogType(key));
			}
			
			handlePreset(presetHandler, key, value, Getter.getBooleanAttribute(cfgNode, "modified", true));
		}
	}

	private static void handlePreset(IPresetHandler presetHandler, AttributeKey key, Object value, boolean modified) {
		// A value that is already an Attribute keeps its own key, which may differ from the preset
		// key, but its modified flag is still overwritten.
		Attribute attribute = value instanceof Attribute ? (Attribute) value : new Attribute(key, value);
		attribute.setModified(modified);
		presetHandler.handlePreset(key, attribute);
	}

	/**
	 * Set the selected entity.
	 * 
	 * @param e the selected entity.
	 */
	public void setEntity(Entity e) {
		// A null entity clears only the handle. dialogEntity and entityType keep their previous
		// values.
		if (e != null) {
			dialogEntity = e.getID();
			dialogEntityHandle = new EntityHandle(e);
			// refreshEntityType may replace this with the command's entity type when entityCommand
			// is false.
			entityType = e.getType();
			refreshEntityType();
		}
		else {
			dialogEntityHandle = null;
		}
	}

	/**
	 * Set the selected entity handle.
	 * 
	 * @param handle the handle of the selected entity.
	 */
	public void setSelectedEntityHandle(EntityHandle handle) {
		if (handle == null) {
			setEntity(null);
		}
		else {
			setEntity(handle.getEntity());
			// A handle copy is stored to keep the relation part, replacing the entity-only handle
			// built by setEntity.
			this.dialogEntityHandle = new EntityHandle(handle);
		}
	}

	/**
	 * Set the type of the entity of the created object.
	 * 
	 * @param e the type of the new created entity.
	 */
	public void setEntityType(EntityType e) {
		// A null type is ignored, so the current type is kept.
		if (e != null) {
			entityType = e;
		}
	}
	
	private static final String SELECTED_REL_PREFIX = "selected.rel.";
	private static final String SELECTED_PREFIX = "selected.";
	private static final String DROPPED_REL_PREFIX = "dropped.rel.";
	private static final String DROPPED_PREFIX = "dropped.";
	
	public static final String SET_FORM_PRESETS_WITH_KEEP_MODIFIED_PARAMETER = "_setFormPresetsWithKeepModified_";

	private static AttributeType loadAttributeType(EntityType type, AttributeKey key, CfgNode node, AttributeType inputType) {
		AttributeType attributeType;
		// Without a dialog type the server type is used, falling back to a bare type named after
		// the key. A given type is cloned so that loading the node does not change the caller's
		// instance.
		if (inputType == null) {
			attributeType = ServerApi.getClient().getAttributeType(type, key);
			if (attributeType == null) {
				attributeType = new AttributeType(key.getName());
			}
		}
		else {
			try {
				attributeType = inputType.clone();
			}
			catch (CloneNotSupportedException e) {
				log.error(e.getMessage(), e);
				attributeType = new AttributeType(key.getName());
			}
		}
		attributeType.load(node, false);
		return attributeType;
	}

	public static Attribute getDefaultValue(EntityType type, AttributeKey key, CfgNode cfgNode, AttributeType inputType) {
		// A "type" attribute on the node overrides the entity type passed in.
		if (cfgNode.hasAttribute("type")) {
			type = EntityType.getEntityType(cfgNode);
		}
		AttributeType attributeType = loadAttributeType(type, key, cfgNode, inputType);
		DefaultValue defaultValue = new DefaultValue(new ApplicationRuntime(), attributeType);
		return defaultValue.getAttributeValue(key);
	}

	static class ApplicationRuntime implements DefaultValue.RuntimeGeneratedValue {
		@Override
		public Object getRuntimeParameter(String name) {
			return Application.instance().getRuntimeParameter(name);
		}

		@Override
		public Object deriveValue(String key) {
			Command c = CommandFactory.getInstance().get("GenerateDefaultValue");
			c.getParameter().setParameter("input", key);
			try {
				return c.execute().getValue();
			}
			catch (Exception e) {
				Application.instance().getStatusContext().error(e.getMessage(), e, c.getCommandContext().getJob());
				// On failure the placeholder "${key}" is returned as the value, for example
				// "${user}" for the key "user", after the error is reported to the status context.
				return "${" + key + "}";
			}
		}
	}
}
