/*
 * Builds a password input for a dialog attribute: a password field wrapped in a DefaultOverlayable
 * that can show a caps-lock warning icon over it. createComponent creates the field, the overlay
 * and all listeners, and most other methods use what it creates. Enter presses go to the dialog, a
 * history listener sees document edits, and an input verifier checks the value. Layout code
 * receives the overlay from getComponent, while focus, value, colour and editability calls act on
 * the inner field. Values go in and out as strings.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.validator.AttributeFieldVerifier;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayPasswordField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.apache.log4j.Logger;

/**
 * Implementation of AttributeField using text field component for passwords.
 */

public class PasswordField extends AttributeField implements IFocusOwner{

	/** Logger */
	private static Logger log = Logger.getLogger(PasswordField.class);

	/**
	 * The inner field that value, focus, colour and editability calls act on; layout receives the
	 * overlay instead.
	 */
	private JPasswordField component;

	/**
	 * Kept so restoreState and setValue(attribute, disableEvents) can run their work through
	 * HistoryDocumentListener.execute with this same listener.
	 */
	private HistoryDocumentListener documentListener;
	/**
	 * Wrapper returned by getComponent; it draws iconLabel over the password field.
	 */
	private DefaultOverlayable overlayable;
	/**
	 * Caps-lock warning; it is visible only while the field has focus and caps lock is on.
	 */
	private JLabel iconLabel;

	/**
	 * The function create and initialize text field component and stores form listener in the component in case of user input
	 */
	@Override
	public void createComponent(Translations translations, final IView parentView, final IGuiContext context) {
		super.createComponent(translations, parentView, context);

		// Local settings for this attribute's configuration node drive the echo char, text styling
		// and border below.
		ILocal local = context.getManager().loadLocal(attributeComponent.getNode());
		JPasswordField passwordField = new OverlayPasswordField() {
			/**
			 * Ctrl + v replaces selection with line breaks. This function avoids it.
			 * @param content
			 */
			@Override
			public void replaceSelection(String content) {
				// A pasted text ending in a newline loses exactly one trailing "\n": "abc\n"
				// becomes "abc", but "abc\n\n" becomes "abc\n". Null or other content passes
				// through unchanged.
				if (content != null && content.endsWith("\n")) {
					content = content.substring(0, content.length() - 1);
				}
				super.replaceSelection(content);
			}
		};
		// Only the first character of the configured string is used; a null or empty string keeps
		// the field's default echo char.
		String echoString = GuiGetter.getString(context, local, "client-password-echo-char", null);
		if(echoString != null && !echoString.isEmpty())
			passwordField.setEchoChar(echoString.charAt(0));
		ComponentFactory.TEXT.configure(passwordField, context, local);
		component = passwordField;

		String iconPath = Application.instance().getSetting("capslock-warning-icon", null);
		// The icon font is four points smaller than the field font, e.g. a 12-point field gives an
		// 8-point font; with no icon setting the label gets no icon.
		Font f = passwordField.getFont().deriveFont((float) (passwordField.getFont().getSize() - 4.0));
		ImageIcon icon = iconPath != null ? ResourceLoader.getInstance().loadImageIcon(iconPath, f, ComponentFactory.isDarkTheme(passwordField)) : null;
		iconLabel = new JLabel(icon);
		iconLabel.setToolTipText(Translations.get("text.passwordfield.capslock.on"));
		overlayable = new DefaultOverlayable(passwordField, iconLabel, 3);
		overlayable.setOverlayLocationInsets(new Insets(0, 0, 0, -5));
		overlayable.setBackground(null); // null: make background translucent instead of black
		BorderManager.installBorder(context, local, passwordField, passwordField);
		// The icon starts hidden; only showOrHideTip makes it visible.
		iconLabel.setVisible(false);
		// The background is read after text styling and border are applied, so that styled colour
		// is recorded as the original.
		super.setOriginalBGColor(getComponentBackgroundColor());

		// validation
		this.component.setInputVerifier(new AttributeFieldVerifier(this, dialog));

		// on-change
		documentListener = new HistoryDocumentListener(this, dialog);
		// The listener is on the document, so setText from setValue and clear also reaches it, not
		// only typing.
		this.component.getDocument().addDocumentListener(documentListener);

		// key actions (listeners)
		this.component.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enter presses are dropped while eventsDisabled is set; otherwise the dialog is
				// told first, then the configured action runs with the field as source.
				if (eventsDisabled)
					return;
				dialog.actionPerformed(PasswordField.this);
				dialog.performAction(getAttributeComponent().getAction(), getAttributeComponent().isValidate(), (Component) e.getSource());
			}
		});

		this.component.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// Checking on focus gain catches caps lock toggled while another component had
				// focus.
				showOrHideTip();
			}

			@Override
			public void focusLost(FocusEvent e) {
				iconLabel.setVisible(false);
			}
		});
		this.component.addKeyListener(new KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent e) {
				// Each key press re-reads the lock state, so toggling caps lock updates the icon
				// at once.
				showOrHideTip();
			}
		});
		// add focus listener for storing background color
		this.component.addFocusListener(uiSettingsProvider);
		this.component.setMargin(new Insets(0, 0, 0, 0));
		GUIToolkit.getInstance().installDefaultCaret(this.component);
	}

	public void doSetComponentBackgroundColor(Color color) {
		component.setBackground(color);
	}

	@Override
	public boolean indicateFocus() {
		return component.isEditable();
	}



	@Override
	public boolean ownsFocus() {
		return component.hasFocus();
	}

	/**
	 * Syncs iconLabel with the caps lock state, changing visibility only when it differs.
	 */
	private void showOrHideTip() {
		boolean keyState = false;
		try {
			// Platforms that cannot report lock state throw here; keyState then stays false and
			// the icon stays hidden.
			keyState = Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (UnsupportedOperationException e) {
			// This is intentional
		}
		if (keyState) {
			if (!iconLabel.isVisible())
				iconLabel.setVisible(true);
		} else {
			if (iconLabel.isVisible())
				iconLabel.setVisible(false);
		}
	}

	/**
	 * Returns AttributeField component for displaying. In this case it is the password field with the caps lock overlay.
	 * @return overlayable
	 */
	@Override
	public JComponent getComponent() {
		return overlayable;
	}
	@Override
	public JComponent getComponentForFocus() {
		return component;
	}

	/**
	 * Returns value of user selected password.
	 */
	@Override
	public Object getValue() {
		// A new String is built from the char array on each call; an empty field gives "".
		return new String(component.getPassword());
	}

	@Override
	public void setValue(Attribute attribute) {
		// set value
		Object value = attribute.getValue();
		if (value != null) {
			// Non-null values are converted to text according to the attribute type; a null value
			// empties the field.
			String s = AttributeValueConverter.convertValueToString(value, getAttributeType());
			component.setText(s);
		} else {
			component.setText("");
		}
	}

	/**
	 * The method unsets value in text field.
	 */
	@Override
	public void clear() {
		char[] password = component.getPassword();
		// An already empty field returns without setText, so no document change event fires.
		if (password != null && password.length == 0) {
			// do not set password which is also empty
			// password is retrieved as char array so creating string in order to compare is not recommended
			return;
		}
		component.setText("");
	}

	@Override
	public Color getComponentBackgroundColor() {
		return component.getBackground();
	}

	@Override
	public void setComponentBackgroundColor(Color color) {
		// With a UI settings provider the colour goes through it; otherwise it is applied
		// directly.
		if (uiSettingsProvider != null) {
			uiSettingsProvider.setComponentBackground(color);
		} else {
			doSetComponentBackgroundColor(color);
		}
	}

	@Override
	public void setEditable(boolean editable) {
		// The attribute type's editable flag is updated even before the component exists.
		getAttributeType().setEditable(editable);
		if (component != null) {
			component.setEditable(editable);
			if (uiSettingsProvider != null) {
				// The background after the editability change is stored with the provider, since a
				// text field can change its background when made read-only.
				uiSettingsProvider.storeComponentBackground(component.getBackground());
			}
		}
	}

	@Override
	public boolean validate(IDialogInfo form) {
		String text = (getValue() != null) ? getValue().toString() : null;
		// The password is checked with the same rules as a plain text field.
		return TextFieldField.validateText(text, getAttributeType(), dialog);
	}

	@Override
	public void restoreState(final FieldState state, final boolean extendedRestore) {
		// The superclass restore runs inside execute, with suppression decided by
		// isSuppressValueModifiedDuringRestoreState; the resulting background is then stored with
		// the provider.
		HistoryDocumentListener.execute(documentListener, HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(), new Runnable() {
			@Override
			public void run() {
				PasswordField.super.restoreState(state, extendedRestore);
				if (uiSettingsProvider != null) {
					uiSettingsProvider.storeComponentBackground(PasswordField.this.component.getBackground());
				}
			}
		});
	}

	@Override
	public void setValue(final Attribute attribute, final boolean disableEvents) {
		// disableEvents goes both to execute and to the superclass setValue.
		HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
			@Override
			public void run() {
				PasswordField.super.setValue(attribute, disableEvents);
			}
		});
	}

}
