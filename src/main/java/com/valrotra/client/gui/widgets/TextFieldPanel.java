/*
 * Lays out a text field with a button on its right and makes Enter in the field click the button.
 * It can also keep the button disabled while the field holds only blanks.
 */
package com.valrotra.client.gui.widgets;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Unconfigurable component that represents a JTextField and a button.
 */
class TextFieldPanel extends JPanel {

	private static Logger log = Logger.getLogger(TextFieldPanel.class);

	private JTextField text;
	private JButton button;

	TextFieldPanel(JTextField text, JButton button, boolean disableButtonIfTextEmpty) {
		super();
		setLayout(new BorderLayout());
		this.text = text;
		this.button = button;
		Border b = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		this.setBorder(b);

		this.add(text, BorderLayout.CENTER);
		this.add(button, BorderLayout.EAST);
		
		// Enter in the field fires an action event, which is forwarded as a programmatic click so
		// the button's action runs.
		text.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clickButton(e);
			}

		});
		
		if (disableButtonIfTextEmpty) {
			// Every document change re-evaluates the button state; the direct call after the
			// listener sets the state for the field's initial text.
			text.getDocument().addDocumentListener(new DocumentListener() {
	
				public void insertUpdate(DocumentEvent e) {
					updateButton();				
				}
	
				public void removeUpdate(DocumentEvent e) {
					updateButton();				
				}
	
				public void changedUpdate(DocumentEvent e) {
					updateButton();				
				}
			});
			
			updateButton();
		}
	}

	private void clickButton(ActionEvent e) {
		button.doClick();
	}
	
	/**
	 * Enabled only if the button has an action, that action is enabled, and the trimmed text is
	 * non-empty. For example, "  " disables it, and so does a button with no action.
	 */
	void updateButton() {
		Action a = button.getAction();
		button.setEnabled(a != null && a.isEnabled() && !text.getText().trim().equals(""));
	}
}
