/*
 * Declares what a single grid field offers: building its Swing representation, its attribute type
 * and parameters, and the validators run on init, validate, focus loss, action and modification.
 * It also covers visitor support, label and field alignment, spanning flags and label text. As an
 * IGridComponent, a field also has a position and size in its container's grid.
 */
package com.valrotra.client.gui.dialog.model.grid;

import com.veltaren.client.gui.dialog.model.ComponentVisitor;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.IDialogProvider;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.client.gui.dialog.grid.ComponentBag;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.AttributeType;

import java.util.Map;

public interface IFieldComponent extends IGridComponent, IParameterProvider
{
   public ComponentBag createRepresentation(IDialogProvider dialogProvider, IGuiContext context, ILocal local);

   public AttributeType getAttributeType();

   @Override
   public String getParameter(String key, String defaultValue);

   public Object getParameterObject(String key);

   public boolean getBooleanParameter(String key, boolean defaultValue);

   public String getAction();

   public IValueFieldValidator[] getOnInitValidators();

   public IValueFieldValidator[] getOnValidateValidators();

   public IValueFieldValidator[] getOnFocusLostValidators();

   public IValueFieldValidator[] getOnActionValidators();

   public IValueFieldValidator[] getOnModifiedValidators();

   public void accept(ComponentVisitor newComponentVisitor);

   /**
    * Alignments are plain strings; GridTools validates such values against long names and
    * one-letter forms such as "top" or "t".
    */
   public String getLabelVerticalAlignment();
   public void setLabelVerticalAlignment(String labelVerticalAlignment);

   public String getFieldHorizontalAlignment();
   public void setFieldHorizontalAlignment(String fieldHorizontalAlignment);

   public String getFieldVerticalAlignment();
   public void setFieldVerticalAlignment(String fieldVerticalAlignment);

   public boolean isSpanHorizontal();
   public boolean isSpanWest();
   public boolean isSpanEast();
   public boolean isSpanLabel();

   public String getName();
   public String getIcon();
   public boolean isValidate();
   public String getDescription();

   public void setFieldDefaultParameter(Map<String, Object> valueMap);
   public String getLabel();

   public void setLabel(String text);
}
