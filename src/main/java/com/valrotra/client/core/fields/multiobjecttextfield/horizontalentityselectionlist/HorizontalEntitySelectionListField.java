/*
 * Edits a multi-valued entity attribute as a wrapping row of ValidValueObject entries followed by
 * a typing field. configureList prepares the inherited list with its model, renderer and prototype
 * cell. createInputComponent builds the text field and attaches a
 * HorizontalEntitySelectionListInputListener, which moves the chosen suggestion into the list
 * model when space or enter is released. getValue and setValue convert between that model and a
 * ValidValueObject array, and executeOnClick either defers to the click command or runs the link
 * commands configured for the clicked entry's type.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontalentityselectionlist;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.core.fields.multiobjecttextfield.MultiObjectTextField;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HistoryJTextWithBackgroundText;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.HorizontalListWithInput;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.MouseOverIndicator;
import com.valrotra.client.core.fields.multiobjecttextfield.horizontallist.UniqueElementListModel;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IParameterProvider;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandParameter;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;

public class HorizontalEntitySelectionListField extends MultiObjectTextField {
	/**
	 * Created by createInputComponent; validate reads it, so that method must have run first.
	 */
	private HistoryJTextWithBackgroundText textField;

	@Override
	protected void configureList(HorizontalListWithInput list) {
		super.configureList(list);
		list.setModel(new UniqueElementListModel());
		MouseOverIndicator mouseOverIndicator = new MouseOverIndicator(list);
		list.setCellRenderer(new HorizontalEntitySelectionListRenderer(mouseOverIndicator, darkTheme));
		// With an empty model, the list UIs take their height and the input's vertical centering
		// from this prototype's rendered height, so an empty field is as tall as one holding an
		// entry.
		list.setPrototypeCellValue(new ValidValueObject("PrototypeValue", "PrototypeValue", null, 
				new ImageAttribute("empty.icon_resize")));
	}
	
	@Override
	public Object getValue() {
		DefaultListModel model = this.list.getModel();
		List<ValidValueObject> vvos = new ArrayList<ValidValueObject>();
		// Copies entries in display order; an empty model yields an empty array, never null.
		for (int i = 0; i < model.getSize(); i++) {
			vvos.add((ValidValueObject)model.getElementAt(i));
		}
		return vvos.toArray(new ValidValueObject[0]);
	}
	
	@Override
	public void setValue(Attribute attribute) {
		// Appends to whatever the model already holds rather than replacing it; a value that is
		// not a ValidValueObject array, including null, is ignored.
		Object value = attribute.getValue();
		if (value instanceof ValidValueObject[] ) {
			ValidValueObject[] vvos = (ValidValueObject[])value;
			for (ValidValueObject vvo : vvos) {
				list.getModel().addElement(vvo); 
			}
		}
	}
	
	public boolean validate(IDialogInfo info) {
		// Passes only when nothing is left typed in the field, meaning every entry was committed
		// to the list or the text was cleared; the info argument is not consulted.
		return this.textField.getText().isEmpty();
	}

	@Override
	public JComponent createInputComponent() {
		this.textField = new HistoryJTextWithBackgroundText(getAttributeComponent().getAttributeKey(), 10, "", "", -1,
				new IParameterProvider() {
			@Override
			public String getParameter(String name, String defaultValue) {
				return HorizontalEntitySelectionListField.this.getAttributeComponent().getParameter(name, defaultValue);
			}
		});
		ComponentFactory.TEXT.configure(this.textField, this.context, this.local);
		ComponentFactory.configureFieldHelp(this.textField, this.context, this.local, getAttributeComponent());
		this.textField.getHistoryAddon().setAutoCompleteInfo(getDialogInfo());
		this.textField.getHistoryAddon().setStoreOnlyValidValueObjects(true);
		this.textField.setText("");
		this.textField.setCaretPosition(0);
		// One listener object serves both roles: as history entry listener it records the picked
		// or single suggested value, and as key listener it commits that value to the list on key
		// release.
		HorizontalEntitySelectionListInputListener listener = new HorizontalEntitySelectionListInputListener(textField, list);
		this.textField.getHistoryAddon().addHistoryEntryListener(listener);
		this.textField.addKeyListener(listener);
		this.textField.setBorder(BorderFactory.createEmptyBorder());
		return this.textField;
	}
	
	/**
	 * Runs the click command if one is set, otherwise the link commands of the clicked entry.
	 * 
	 * @see com.valrotra.client.core.fields.multiobjecttextfield.MultiObjectTextField#executeOnClick(java.awt.Point)
	 */
	@Override
	public void executeOnClick(Point location) {
		if( this.onClickCommand != null ) {
			// execute the click command
			super.executeOnClick(location);
		} else {
			// An index of -1 means the click landed on no entry, so nothing runs.
			int index = this.getComponent().locationToIndex(location);
			if( index != -1 ) {
				Object value = this.getComponent().getModel().getElementAt(index);
				executeOnLinkClick((ValidValueObject) value);
			}
		}
	}

	protected void executeOnLinkClick(ValidValueObject value) {
		// The entry's value must be a ClientIDAttribute; its type selects the browser
		// configuration, and without a configuration nothing happens.
		ClientIDAttribute id = (ClientIDAttribute) value.getValue();
		BrowserConfig config = Application.instance().getTypeConfigurationLoader()
				.getBrowserConfig(id.getType(), "*", "link");

		if (config != null) {
			Command[] commands = config.getOnLinkClick(
					Application.instance().getCurrentPerspectiveName(),
					this.getAttributeComponent().getAttributeKey(),
					value.getDisplayedValue());
			if (commands.length > 0) {
				for (Command command : commands) {
					// Each command gets its own entity built from the id and displayed text, and
					// the link value, this field and the current perspective are set on its
					// parameter before it executes.
					Entity e = new Entity();
					e.setID(id);
					e.addAttribute("DisplayedName", value.getDisplayedValue());
					EntityHandle handle = new EntityHandle(e);
					CommandParameter parameter = command.getParameter(handle);
					parameter.setParameter("linkValue", value.getValue());
					parameter.setParameter("linkField", this);
					parameter.setParameter("linkView", Application.instance()
							.getCurrentPerspective());
					command.execute();
				}
			}
		}
	}

}
