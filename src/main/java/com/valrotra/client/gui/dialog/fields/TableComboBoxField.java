/*
 * Combo-box field for table cells whose listeners are rebound to one row and column whenever a
 * cell editor opens.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.datamodel.AttributeKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TableComboBoxField extends HistoryComboBoxField {

   public void installListener(final IDialogInfo form, String columnName, int row) {
      // Removes the previous listener from all three registrations first, so only the current
      // cell's listener is attached.
      if (listener != null) {
         component.removePopupMenuListener(listener);
         component.removeItemListener(listener);
         component.getEditor().getEditorComponent().removeKeyListener(listener);
         component.removeActionListener(actionListener);
         listener = null;
         actionListener = null;
      }

      listener = new TableHistoryComboBoxListener(getAttributeComponent()
            .getAttributeKey(), this, this.getAttributeType(), columnName, row, form, documentListener);

      component.addPopupMenuListener(listener);
      component.addItemListener(listener);
      component.getEditor().getEditorComponent().addKeyListener(listener);

      actionListener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Action events are not forwarded to the form while events are disabled.
            if (eventsDisabled) {
               return;
            }
            form.actionPerformed(TableComboBoxField.this);
         }
      };
      component.addActionListener(actionListener);
   }

   public void setHistoryAttributeKey(AttributeKey key) {
      component.setHistoryAttributeKey(key);
   }
}
