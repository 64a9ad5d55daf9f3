/*
 * Builds a checkbox field for table cells by replacing the standard checkbox UI with the
 * table-cell UI after creation.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.ECSTableCellCheckBoxUI;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;

import javax.swing.JCheckBox;

public class TableCellCheckBoxField extends CheckBoxField {

   @Override
   protected JCheckBox createCheckbox(IGuiContext context, ILocal local, String tooltipText, boolean editable) {
      JCheckBox component = ComponentFactory.BUTTON.createCheckBox(context, local, tooltipText, editable);
      component.setUI(new ECSTableCellCheckBoxUI(context, local));
      return component;
   }
}
