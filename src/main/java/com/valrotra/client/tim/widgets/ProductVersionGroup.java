/*
 * Builds a row of four mutually exclusive radio buttons, one per state key, on a form-laid-out
 * panel, and exposes the chosen key as a string. The constructor creates each button, registers it
 * in both the key map and a ButtonGroup, lays the buttons out, applies the initial value and then
 * disables them, so callers must call setEnabled(true) before the user can click. A user click
 * passes getValue to the registered Listener, while setValue and clear change the selection
 * without notifying it.
 */
package com.valrotra.client.tim.widgets;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.tools.translator.Translations;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProductVersionGroup {
	private JPanel panel;
	private ButtonGroup group;
	/**
	 * Keys are the state strings; this map drives setValue, getValue, setEnabled and the layout
	 * order.
	 */
	Map<String,JRadioButton> buttons = new HashMap<String,JRadioButton>();
	String [] states = new String[] {"PLANNED","IN_PRODUCTION","OBSOLETE","ALL"};
	
	public ProductVersionGroup(IGuiContext context, ILocal local, String value)  {
		group = new ButtonGroup();
		
		for(String state : states) {
			JRadioButton button = createRadioButton(context, local, state);
			buttons.put(state,button);
			group.add(button);
		}
		
		// Setting the panel background also recolours each button, so the row changes colour as
		// one.
		panel = new JPanel() {
			@Override
			public void setBackground(Color color) {
				super.setBackground(color);
				for(String state : states) {
					ProductVersionGroup.this.buttons.get(state).setBackground(color);
				}
			}
		};
		ComponentFactory.PANEL.configure(panel, context, local);
		// Eleven columns give pref slots at 2, 4, 6, 8 and 10 between 4dlu gaps; the four buttons
		// take 2, 4, 6 and 8, in one vertically centred row.
		FormLayout layout = new FormLayout("4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu","center:pref:grow");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, panel);
        CellConstraints cc = new CellConstraints();
		
        int pos = 2;
        // Buttons are placed in the map's iteration order, and pos steps by two to skip each gap
        // column.
        for(JRadioButton jRadioButton : buttons.values()) {
	        	builder.add(jRadioButton,cc.xy(pos,1));
	        	pos = pos + 2;
        }
        //default initial value
        setValue(value);
		setEnabled(false);
	}

	private JRadioButton createRadioButton(final IGuiContext context, final ILocal local, final String label) {
		// Label text is looked up under the prefix plus the state, e.g.
		// text.ProductVersionGroup.OBSOLETE.
		JRadioButton button = new JRadioButton(Translations.get("text.ProductVersionGroup."+label));
		ComponentFactory.PANEL.configure(button, context, local);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// listener is null until setListener is called, so earlier clicks notify nobody.
				if(listener != null) {
					listener.selectionChanged(getValue());
				}
			}
		});
		return button;
	}
	public JComponent getComponent() {
		return panel;
	}


	public void clear() {
		group.clearSelection();
	}
	private void select(final JRadioButton button) {
		group.setSelected(button.getModel(), true);
	}
    

	/**
	 * A value matching no key, such as null, leaves the selection as it was; an already selected
	 * button is not selected again.
	 */
	public void setValue(String value) {
		for(String s : buttons.keySet()) {
			if(s.equals(value)) {
				if(!buttons.get(s).isSelected()) {
					select(buttons.get(s));
				}
			}
		}
	}

	public String getValue() {
		for(String s : buttons.keySet()) {
			if(buttons.get(s).isSelected()) {
				return s;
			}
		}
		// Reached when no button is selected, for example after clear.
		return null;
	}

	public void setEnabled(boolean enabled) {
		for(JRadioButton jRadioButton : buttons.values()) {
			jRadioButton.setEnabled(enabled);
		}
	}

	private Listener listener;
	public interface Listener {
		public void selectionChanged(String level);
	}

	public void setListener(final Listener listener) {
		this.listener = listener;
	}



}
