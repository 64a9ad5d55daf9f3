/*
 * A JList whose entries flow left to right through HorizontalListWithInputUI and which can host
 * one input component as a child, which that UI places after the last entry. Its model must be a
 * DefaultListModel, which setModel enforces and getModel relies on. Arrow key bindings are
 * rearranged for horizontal navigation, and the background and enabled state are passed on to the
 * input component.
 */
package com.valrotra.client.core.fields.multiobjecttextfield.horizontallist;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;

public class HorizontalListWithInput<E>  extends JList<E> {
	private Component inputComponent;
	
	private boolean hideInputWhileDisabled = false;
	
	public HorizontalListWithInput() {
		super(new DefaultListModel());
		setUI(new HorizontalListWithInputUI());
		configureKeyStrokes();
	}
	
	private void configureKeyStrokes() {
		InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
		// Get the down/up navigation object key
		Object down = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		// Left takes whatever Up was bound to and Right whatever Down was bound to, with the same
		// pairing for the Shift and Ctrl variants; the vertical keys keep their bindings.
		Object up = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		Object sel_down = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK));
		Object sel_up = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK));
		Object ctrl_down = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK));
		Object ctrl_up = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK));
		
		// Map this object to left/right navigation
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), down);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), up);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), sel_down);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), sel_up);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK), ctrl_down);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK), ctrl_up);
		
		ActionMap actionMap = getActionMap();
		// Get the down/up navigation actions
		final Action defaultAction = actionMap.get(up);

		// Map this objects to a new action which activate the input component 
		// if the user scroll down above the last element
		Action handlingLastElementAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (getLeadSelectionIndex() == getModel().getSize() - 1 &&
					getInputComponent() != null) {
						clearSelection();
						getInputComponent().requestFocus();
				} else {
					defaultAction.actionPerformed(e);
				}
			}
		};
		// Replacing the action under Down's key means both Down and Right run it: at the last
		// entry they clear the selection and move focus to the input component, and elsewhere they
		// act as before.
		actionMap.put(up, handlingLastElementAction);
	}

	public Component getInputComponent() {
		return inputComponent;
	}

	public void setInputComponent(Component inputComponent) {
		if (this.inputComponent != null) {
			// The old input is removed first so the list never holds two input children.
			remove(this.inputComponent);
		}
		this.inputComponent = inputComponent;
		add(inputComponent);
	}
	
	public void setHideInputWhileDisabled(boolean hide) {
		this.hideInputWhileDisabled = hide;
	}

	@Override
	public DefaultListModel getModel() {
		return (DefaultListModel)super.getModel();
	}

	@Override
	public void setModel(ListModel model) {
		if (model instanceof DefaultListModel) {
			super.setModel(model);		
		} else {
			// Rejecting other models keeps the cast in getModel valid.
			throw new IllegalArgumentException("List model have to extend DefaultListModel.");
		}
	}

	public void removeSelectedElements() {
		int[] indexes = getSelectedIndices();
		// Removes from the highest index down so earlier removals do not shift indices still to be
		// removed; for selected [1, 3], index 3 goes first, then 1.
		for (int i = indexes.length - 1; i >= 0; i--) {
			getModel().remove(indexes[i]);
		}
	}

	public void setBackground(Color background) {
		super.setBackground(background);
		// This method might be called by the super class constructur
		// before the inputComponent is set
		if (getInputComponent() != null) getInputComponent().setBackground(background);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// This method might be called by the super class constructor
		// before the inputComponent is set
		if (getInputComponent() != null) {
			// When hiding is enabled, the input is shown or hidden instead of being enabled or
			// disabled.
			if (hideInputWhileDisabled) {
				getInputComponent().setVisible(enabled);
			} else {
				getInputComponent().setEnabled(enabled);
			}
		}
	}
}
