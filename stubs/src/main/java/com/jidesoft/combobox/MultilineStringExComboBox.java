/*
 * Replacement for the commercial JIDE class com.jidesoft.combobox.MultilineStringExComboBox,
 * written from its callers in this project: a one-line text field for a text that may have
 * several lines; its button opens a dialog with a text area (customizeDialog adjusts the dialog
 * before it shows) whose OK takes the text over and fires an ActionEvent. The button is made on
 * first use, after the subclass is built (its createButtonComponent needs the subclass's fields).
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MultilineStringExComboBox extends AbstractComboBox {

	private static final long serialVersionUID = 1L;

	private JDialog dialog;

	public MultilineStringExComboBox() {
		super(false);
	}

	/**
	 * A text field; the full text (with its line breaks) is the selected item.
	 */
	@Override
	public EditorComponent createEditorComponent() {
		TextFieldEditorComponent editorComponent = new TextFieldEditorComponent(this, String.class) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setText(String text) {
				super.setText(text);
				field.setCaretPosition(0);
			}
		};
		registerKeys(editorComponent.field);
		return editorComponent;
	}

	/**
	 * Not used: the popup of this combo box is a dialog.
	 */
	@Override
	public PopupPanel createPopupComponent() {
		return null;
	}

	@Override
	public void showPopup() {
		if (isPopupVisible()) {
			return;
		}
		getPopupButton();
		Window owner = SwingUtilities.getWindowAncestor(this);
		final JDialog popupDialog = new JDialog(owner);
		popupDialog.setModal(false);
		Object item = getSelectedItem();
		final JTextArea textArea = new JTextArea(item == null ? "" : item.toString());
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(isEditable());
		textArea.setFont(getEditor().getEditorComponent().getFont());
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(Math.max(300, getWidth()), 200));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText") != null ? UIManager.getString("OptionPane.okButtonText") : "OK");
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText") != null ? UIManager.getString("OptionPane.cancelButtonText") : "Cancel");
		ok.setEnabled(isEditable());
		ok.addActionListener(e -> {
			hidePopup();
			setSelectedItem(textArea.getText());
		});
		cancel.addActionListener(e -> hidePopup());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		popupDialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
		popupDialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		popupDialog.getRootPane().setDefaultButton(null);
		customizeDialog(popupDialog);
		popupDialog.pack();
		popupDialog.setLocationRelativeTo(this);
		dialog = popupDialog;
		popupDialog.setVisible(true);
		textArea.requestFocusInWindow();
	}

	@Override
	public void hidePopup() {
		if (dialog != null) {
			JDialog shown = dialog;
			dialog = null;
			shown.dispose();
		}
	}

	@Override
	public boolean isPopupVisible() {
		return dialog != null && dialog.isVisible();
	}
}
