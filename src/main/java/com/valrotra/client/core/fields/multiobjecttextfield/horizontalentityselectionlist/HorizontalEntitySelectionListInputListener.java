/*
 * Tracks the one suggestion the user may commit and commits it on key release. The text field's
 * history addon calls selectHistoryValue and serverSuggestion, which set selected and mirror it
 * into the field's text or gray hint. keyReleased then adds selected to the list model on space or
 * enter and resets both selected and the field.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontalentityselectionlist;

import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HistoryJTextWithBackgroundText;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.gui.dialog.HistoryAddon;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

public class HorizontalEntitySelectionListInputListener extends KeyAdapter implements HistoryAddon.HistoryEntryListener  {
	protected ValidValueObject selected = null;
	protected HistoryJTextWithBackgroundText textField;
	protected HorizontalListWithInput list;
	
	public HorizontalEntitySelectionListInputListener(HistoryJTextWithBackgroundText textField, HorizontalListWithInput list) {
		this.textField = textField;
		this.list = list;
	}

	public void selectHistoryValue(Object object) {
		if (object instanceof ValidValueObject)  {
			this.selected = (ValidValueObject)object;
			this.textField.setText(this.selected.getDisplayedValue());
		} else {
			this.selected = null;
			this.textField.setText("");
		}
	}

	public void serverSuggestion(List<ValidValueObject> validValueObjects) {
		// Only a unique suggestion becomes committable; zero or several clear both the selection
		// and the hint, so pressing enter then adds nothing.
		if (validValueObjects.size() == 1) {
			selected = validValueObjects.get(0);
			// The suggestion starts with the typed text, so the hint tail lines up after the typed
			// text.
			textField.setBackgroundText(selected.getDisplayedValue());
		} else {
			selected = null;
			textField.setBackgroundText("");
		}
	}

	public ValidValueObject getValidValueObject() {
		return selected;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		Object source = e.getSource();
		if (source instanceof HistoryJTextWithBackgroundText)  {
			HistoryJTextWithBackgroundText textField = (HistoryJTextWithBackgroundText) source;
			addEntry(e, textField);
			return;
		}
	}

	protected void addEntry(KeyEvent e, HistoryJTextWithBackgroundText textField) {
		if ((e.getKeyCode() == KeyEvent.VK_SPACE || 
			 e.getKeyCode() == KeyEvent.VK_ENTER) && 
			selected != null) {
				// Clear background text and add selection
				textField.setBackgroundText(" ");
				list.getModel().addElement(selected);
			// Clearing the selection means a later space or enter release cannot add the same
			// value a second time.
			selected = null;
			textField.setText("");
			textField.setCaretPosition(0);
		}
	}
}
