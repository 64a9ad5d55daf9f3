/*
 * Saves the rows of a browser view that is in edit-table mode to the server, entity by entity and
 * relation by relation. The action first commits pending cell or table edits and then walks every
 * handle of the view's entity model. For each handle it validates the modified entity dialog on
 * the client, sends it with ServerApi update, and clears the modified and validation flags, then
 * does the same for the relation dialog. A validation error stops the loop with an exception.
 * Handles that were already sent stay saved. When the loop finishes, the updated handles go to the
 * processUpdated hook and command availability is recomputed.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.model.AttributeComponent;
import com.valrotra.client.gui.treetable.EntityModel;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.SelectionContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.webservice.ArgumentValidationFailed;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ValidationException;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SaveEditTable extends AbstractEditTreetableCommand {
    @Override
    public boolean isAvailable(Command command, CommandContext context) {
        if (!super.isAvailable(command, context)) {
            return false;
        }

        // The command is offered only when the current perspective has registered the configured
        // target. Even then it needs an IBrowser target that is in edit-table mode.
        if ((context.getPerspective() != null) &&
                context.getPerspective()
                           .isRegistered(context.getCommandConfiguration()
                                                    .getTargetDescription())) {
            IBrowser view = (IBrowser) context.getTargetView(false);
            boolean editTableMode = (view != null) && view.isEditTableMode();

            // The disabled reason is set only when a registered target is not in edit mode, so the
            // user is told why the command is greyed out.
            if (!editTableMode) {
                context.getCommandConfiguration()
                       .setDisabledReason(Translations.get(
                        "command.SaveEditTable.disabled.reason"));
            }

            return editTableMode;
        }

        return false;
    }

    @Override
    public void performAction(Command command, CommandContext context)
            throws CommandException {
        IBrowser view = (IBrowser) context.getTargetView(true);

        // Both parameters default to true. Ending table editing takes precedence over ending the
        // current cell edit.
        boolean stopTableEditing = context.getCommandParameter()
                                          .getBooleanParameter("stopTableEditing",
                true);
        boolean stopCellEditing = context.getCommandParameter()
                                         .getBooleanParameter("stopCellEditing",
                true);

        // Ending the edit first writes any value still in an editor into the handles, so the loop
        // below sees it as modified.
        if (stopTableEditing) {
            view.stopTableEditing();
        } else if (stopCellEditing) {
            view.stopCellEditing();
        }

        EntityModel model = view.getEntityModel();

        List<EntityHandle> entityHandles = model.getAllHandles();
        List<EntityHandle> updatedEntities = new LinkedList<EntityHandle>();
        List<EntityHandle> updatedRelations = new LinkedList<EntityHandle>();

        // Handles are processed in model order, and any failure returns or throws out of the loop.
        // For example, if the third of five handles fails validation, the first two have already
        // been updated on the server.
        for (EntityHandle entityHandle : entityHandles) {
            if (entityHandle.isModifiedEntity()) {
                try {
                    // A false result means at least one attribute failed, which ends the whole
                    // command with a translated message naming the entity.
                    if (!validateFields(view, entityHandle.getEntityDialog())) {
                        throw new CommandException(Translations.get(
                                "command.SaveEditTable.validationfailed",
                                entityHandle.getEntity().getDisplay()));
                    }
                } catch (ValidationException e) {
                	// The validation message is also stored as the command result so the user can
                	// see it.
                	context.setResultMessage(e.getMessage());
                    context.commandFailed(e);
                    return;
                }

                // If the server rejects an attribute, performUpdateEntity flags it and rethrows,
                // so the handle is not added to updatedEntities.
                performUpdateEntity(context, entityHandle);
                updatedEntities.add(entityHandle);
            } else if (dialogHasValidationErrors(
                        entityHandle.getEntityDialog())) {
                // An unmodified dialog that still carries an error flag from an earlier attempt
                // also blocks the save.
                throw new CommandException(Translations.get(
                        "command.SaveEditTable.validationfailed",
                        entityHandle.getEntity().getDisplay()));
            }

            // When editing ends the dialogs are dropped. Otherwise the flags are reset so that the
            // next save does not resend or reject unchanged attributes.
            if (stopTableEditing) {
                entityHandle.setEntityDialog(null);
            } else if (entityHandle.getEntityDialog() != null) {
                for (Attribute attribute : entityHandle.getEntityDialog()
                                                       .getAttributeList()) {
                    attribute.setModified(false);
                    attribute.setValidationError(false);
                }
            }

            entityHandle.setModifiedEntity(false);

            // Relation data is handled after the entity data of the same handle, with the same
            // validate, update and reset steps.
            if (entityHandle.isModifiedRelation()) {
                try {
                    if (!validateFields(view, entityHandle.getRelationDialog())) {
                        throw new CommandException(Translations.get(
                                "command.SaveEditTable.validationfailed",
                                entityHandle.getRelation().getDisplay()));
                    }
                } catch (ValidationException e) {
                    context.commandFailed(e);
                    return;
                }

                performUpdateRelation(context, entityHandle);
                updatedRelations.add(entityHandle);
            } else if (dialogHasValidationErrors(
                        entityHandle.getRelationDialog())) {
                throw new CommandException(Translations.get(
                        "command.SaveEditTable.validationfailed",
                        entityHandle.getRelation().getDisplay()));
            }

            if (stopTableEditing) {
                entityHandle.setRelationDialog(null);
            } else if (entityHandle.getRelationDialog() != null) {
                for (Attribute attribute : entityHandle.getRelationDialog()
                                                       .getAttributeList()) {
                    attribute.setModified(false);
                    attribute.setValidationError(false);
                }
            }

            entityHandle.setModifiedRelation(false);
        }

        // Edit mode is left only after every handle has been saved; a failure earlier keeps the
        // table editable.
        if (stopTableEditing) {
            view.setEditTableMode(false, null, null);
        }

        processUpdated(context, updatedEntities, updatedRelations);
        // Availability of commands such as this one depends on edit mode, so it is recomputed for
        // the current selection.
        CommandFactory.getInstance()
                      .enableCommands(SelectionContext.getInstance()
                                                      .getSelection());
        context.commandFinished();
    }

    /**
     * Hook that receives the handles whose entity or relation was sent to the server in this run;
     * both lists may be empty.
     */
    protected void processUpdated(CommandContext context,
            List<EntityHandle> updatedEntities,
            List<EntityHandle> updatedRelations) throws CommandException {
        // empty, can be implemented by subclasses
    }

    /**
     * Returns true if any attribute of the dialog still carries a validation error flag; a null
     * dialog counts as having none.
     */
    public boolean dialogHasValidationErrors(Dialog entityDialog) {
        if (entityDialog == null) {
            return false;
        }

        for (Iterator<Attribute> it = entityDialog.getAttributes();
                it.hasNext();) {
            Attribute attribute = it.next();

            if (attribute.isValidationError()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks a dialog on the client without showing it. Each modified attribute is pushed through
     * a temporary value field built by the component factory and checked with DialogForm. The
     * method returns false if any attribute is flagged or fails.
     */
    public boolean validateFields(IGuiContext context, Dialog entityDialog)
            throws ValidationException {
        boolean result = true;
        // Minimal dialog info wrapping the dialog, which the field factory and the validator both
        // need.
        IDialogInfo info = new IDialogInfo.DefaultDialogInfo(entityDialog,
                null, "", EntityType.NULL_TYPE, null, null, null);

        for (Iterator<Attribute> it = entityDialog.getAttributes();
                it.hasNext();) {
            Attribute attribute = it.next();
            AttributeType type = entityDialog.getDialogType(attribute.getKey());

            // An attribute that is already flagged counts as failed without being checked again,
            // and its flag stays set.
            if (attribute.isValidationError()) {
                result = false;

                continue;
            }

            // Only attributes that are modified and have a dialog type are checked; all others
            // keep their current state.
            if (attribute.isModified() && (type != null)) {
                AttributeComponent component = new AttributeComponent(attribute.getKey(),
                        type, new ListNode("null"));
                IValueField valueField = Application.getComponentFactory()
                                                    .createAttributeField(component,
                        false, true, info, null, context);

                valueField.setValue(attribute);

                boolean valid = DialogForm.validateValueField(valueField, info,
                        false, Translations.getTranslator());
                // Stores the outcome on the attribute, so a later dialogHasValidationErrors call
                // sees it too.
                attribute.setValidationError(!valid);
                result = result && valid;
            }
        }

        return result;
    }

    /**
     * Sends the relation dialog to the server for the handle's relation. A server-side argument
     * validation failure marks the matching dialog attribute before the exception is rethrown.
     */
    public void performUpdateRelation(CommandContext context,
            EntityHandle entityHandle) throws CommandException {
        try {
            ServerApi.getClient()
                     .update(entityHandle.getRelation().getType(),
                entityHandle.getRelation(), entityHandle.getRelationDialog());
        } catch (ArgumentValidationFailed e) {
            // The flag is set only if the rejected key belongs to this dialog; otherwise only the
            // exception reports the failure.
            if (entityHandle.getRelationDialog().hasAttribute(
                        e.getAttributeKey())) {
                entityHandle.getRelationDialog().getAttribute(e.getAttributeKey())
                            .setValidationError(true);
            }

            // Rethrowing aborts the save loop in performAction, and the flag makes the next
            // attempt fail until the value is edited.
            throw e;
        }
    }

    /**
     * Works like performUpdateRelation but for the handle's entity and entity dialog.
     */
    public void performUpdateEntity(CommandContext context,
            EntityHandle entityHandle) throws CommandException {
        try {
            ServerApi.getClient()
                     .update(entityHandle.getEntity().getType(),
                entityHandle.getEntity(), entityHandle.getEntityDialog());
        } catch (ArgumentValidationFailed e) {
            if (entityHandle.getEntityDialog().hasAttribute(e.getAttributeKey())) {
                entityHandle.getEntityDialog().getAttribute(e.getAttributeKey())
                            .setValidationError(true);
            }

            throw e;
        }
    }
}
