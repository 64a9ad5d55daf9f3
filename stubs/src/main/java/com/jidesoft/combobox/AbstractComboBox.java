/*
 * Replacement for the commercial JIDE class com.jidesoft.combobox.AbstractComboBox, written from its
 * callers in this project: a combo box built from an editor (createEditorComponent, an
 * EditorComponent) and a button (createButtonComponent, kept in _popupButton) that opens a popup
 * (createPopupComponent, a PopupPanel shown under the combo box in a jide-oss JidePopup). The
 * base constructor creates the editor and the button, so subclasses find both right after
 * super(); a subclass whose button needs its own fields passes false and gets the button on first
 * use. The selected item is shown in the editor; text typed into an editable editor becomes the
 * selected item when it is read; a changed selection fires an ActionEvent.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.popup.JidePopup;

public abstract class AbstractComboBox extends JPanel {

	private static final long serialVersionUID = 1L;

	protected AbstractButton _popupButton;

	private EditorComponent editor;
	private Object selectedItem;
	private String shownText;
	private JidePopup popup;
	private boolean buttonDeferred;

	/**
	 * The editor of the combo box: shows the selected item as text.
	 */
	public abstract static class EditorComponent extends JPanel {

		private static final long serialVersionUID = 1L;

		private final Class<?> type;

		public EditorComponent(AbstractComboBox comboBox, Class<?> type) {
			this.type = type;
		}

		public abstract String getText();

		public abstract void setText(String text);

		public abstract void setEditable(boolean editable);

		public abstract boolean isEditable();

		public abstract void selectAll();

		public abstract Component getEditorComponent();

		public abstract void addActionListener(ActionListener listener);

		public abstract void removeActionListener(ActionListener listener);

		/**
		 * The item the text stands for (converted to the editor's type).
		 */
		public Object getItem() {
			String text = getText();
			if (type == null || type == String.class || type == Object.class) {
				return text;
			}
			return text == null || text.isEmpty() ? null : ObjectConverterManager.fromString(text, type);
		}

		public void setItem(Object item) {
			setText(item == null ? "" : type == null ? item.toString() : ObjectConverterManager.toString(item, type));
		}
	}

	/**
	 * The editor of the replacement's combo boxes: a text field filling the editor.
	 */
	static class TextFieldEditorComponent extends EditorComponent {

		private static final long serialVersionUID = 1L;

		final JTextField field = new JTextField();

		TextFieldEditorComponent(AbstractComboBox comboBox, Class<?> type) {
			super(comboBox, type);
			setLayout(new BorderLayout());
			add(field, BorderLayout.CENTER);
		}

		public String getText() {
			return field.getText();
		}

		public void setText(String text) {
			field.setText(text);
		}

		public void setEditable(boolean editable) {
			field.setEditable(editable);
		}

		public boolean isEditable() {
			return field.isEditable();
		}

		public void selectAll() {
			field.selectAll();
		}

		public Component getEditorComponent() {
			return field;
		}

		public void addActionListener(ActionListener listener) {
			field.addActionListener(listener);
		}

		public void removeActionListener(ActionListener listener) {
			field.removeActionListener(listener);
		}
	}

	public AbstractComboBox() {
		this(true);
	}

	AbstractComboBox(boolean createButton) {
		super(new BorderLayout());
		editor = createEditorComponent();
		add(editor, BorderLayout.CENTER);
		editor.addActionListener(e -> editorActionPerformed());
		shownText = editor.getText();
		if (createButton) {
			createButton();
		} else {
			buttonDeferred = true;
		}
	}

	private void createButton() {
		buttonDeferred = false;
		_popupButton = createButtonComponent();
		if (_popupButton != null) {
			_popupButton.addActionListener(e -> {
				if (isEnabled()) {
					if (isPopupVisible()) {
						hidePopup();
					} else {
						showPopup();
					}
				}
			});
			add(_popupButton, BorderLayout.EAST);
		}
	}

	/**
	 * Creates a deferred button once the subclass is fully built.
	 */
	private void ensureButton() {
		if (buttonDeferred && editor != null) {
			createButton();
		}
	}

	// ------------------------------------------------------------------ hooks

	public abstract EditorComponent createEditorComponent();

	/**
	 * The button that opens the popup; an arrow button by default.
	 */
	public AbstractButton createButtonComponent() {
		BasicArrowButton button = new BasicArrowButton(SwingConstants.SOUTH);
		button.setFocusable(false);
		return button;
	}

	/**
	 * The content of the popup, created each time the popup opens.
	 */
	public abstract PopupPanel createPopupComponent();

	/**
	 * Adjusts the dialog of a dialog popup before it is shown.
	 */
	protected void customizeDialog(JDialog dialog) {
	}

	// ------------------------------------------------------------------ parts

	public EditorComponent getEditor() {
		return editor;
	}

	public AbstractButton getPopupButton() {
		ensureButton();
		return _popupButton;
	}

	/**
	 * Binds the keys that open and close the popup (Alt+Down, F4, Escape) on the component.
	 */
	public void registerKeys(JComponent component) {
		component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK), "comboTogglePopup");
		component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "comboTogglePopup");
		component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "comboHidePopup");
		component.getActionMap().put("comboTogglePopup", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (isPopupVisible()) {
					hidePopup();
				} else if (isEnabled()) {
					showPopup();
				}
			}
		});
		component.getActionMap().put("comboHidePopup", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				hidePopup();
			}
		});
	}

	// ------------------------------------------------------------------ popup

	public void showPopup() {
		ensureButton();
		if (isPopupVisible() || !isShowing()) {
			return;
		}
		PopupPanel panel = createPopupComponent();
		if (panel == null) {
			return;
		}
		popup = new JidePopup();
		popup.setOwner(this);
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(panel, BorderLayout.CENTER);
		popup.setDefaultFocusComponent(editor.getEditorComponent());
		popup.setReturnFocusToOwner(true);
		Point location = getLocationOnScreen();
		popup.showPopup(location.x, location.y + getHeight());
	}

	public void hidePopup() {
		if (popup != null) {
			JidePopup shown = popup;
			popup = null;
			shown.hidePopup();
		}
	}

	public boolean isPopupVisible() {
		return popup != null && popup.isPopupVisible();
	}

	// ------------------------------------------------------------------ selection

	public Object getSelectedItem() {
		if (editor != null && isEditable() && !Objects.equals(shownText, editor.getText())) {
			selectedItem = editor.getItem();
			shownText = editor.getText();
		}
		return selectedItem;
	}

	public void setSelectedItem(Object item) {
		setSelectedItem(item, true);
	}

	void setSelectedItem(Object item, boolean fire) {
		Object old = selectedItem;
		boolean typed = editor != null && isEditable() && !Objects.equals(shownText, editor.getText());
		selectedItem = item;
		if (editor != null) {
			editor.setItem(item);
			shownText = editor.getText();
		}
		if (fire && (typed || !Objects.equals(old, item))) {
			fireActionEvent();
		}
	}

	/**
	 * Enter in the editor commits the typed text.
	 */
	void editorActionPerformed() {
		Object old = selectedItem;
		Object item = getSelectedItem();
		if (!Objects.equals(old, item)) {
			fireActionEvent();
		}
	}

	public Object getValue() {
		return getSelectedItem();
	}

	public void setValue(Object value) {
		setSelectedItem(value);
	}

	// ------------------------------------------------------------------ events and state

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	protected void fireActionEvent() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
		for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
			listener.actionPerformed(event);
		}
	}

	public boolean isEditable() {
		return editor == null || editor.isEditable();
	}

	public void setEditable(boolean editable) {
		ensureButton();
		if (editor != null) {
			editor.setEditable(editable);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		ensureButton();
		if (editor != null) {
			editor.setEnabled(enabled);
			editor.getEditorComponent().setEnabled(enabled);
		}
		if (_popupButton != null) {
			_popupButton.setEnabled(enabled);
		}
		if (!enabled) {
			hidePopup();
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		ensureButton();
	}

	@Override
	public void setBackground(Color background) {
		super.setBackground(background);
		ensureButton();
	}

	@Override
	public void addNotify() {
		ensureButton();
		super.addNotify();
	}
}
