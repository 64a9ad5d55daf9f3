/*
 * Form view for one entity type. It is given an entity handle and type, preset dialog values and a
 * DialogForm, and it returns the entered dialog values and the value fields for each attribute.
 * Single fields and values can be set, a whole dialog overwritten, and attributes checked for
 * presence and editability. The form can be modal and can be closed with or without an update.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

public interface IForm extends IView, IDialogFormContainer
{

   public EntityType getType();

   public void setFormEntity(EntityHandle eh, EntityType t);

   public void setFormPresets(Dialog p);

   public void setFormPresets(Dialog p, boolean update);

   public void setDialogField(Attribute a);

   public void setDialogAttributeValue(AttributeKey key, Object value);

   public AbstractFormPanel.ValueFields getDialogValueField(AttributeKey key);

   public void close(boolean update);

   public Dialog getDialogValues();

   public void setDialogForm(final DialogForm p) throws CommandException;

   /**
    * This overload also fixes whether the form closes on OK, the setting that isCloseOnOk later
    * reports.
    */
   public void setDialogForm(final DialogForm p, boolean closeOnOK) throws CommandException;

   public boolean isModal();

   public void setModal(boolean m);

   public void overwriteDialog(Dialog d);

   public void initDialogForm();

   public boolean hasAttributeField(AttributeKey key);

   public boolean isFieldEditable(AttributeKey key);
   
   @Override
   public void abortCommandExternal();

   /**
    * Returns whether the form was initialized with the flag closeOnOk.
    * @return
    *    true if the form closes on ok
    */
   public boolean isCloseOnOk();
}
