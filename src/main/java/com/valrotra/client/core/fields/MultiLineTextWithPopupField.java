/*
 * Edits a text attribute in an extended JIDE multi-line string combo box whose button opens a
 * popup editor dialog titled with the attribute label. createComponent builds the combo, attaches
 * a HistoryDocumentListener to the editor text field, installs the verifier, action and focus
 * listeners, and records the default font and color. It must run before setValue, setEnabled or
 * stopEditing, which use the component without a null check. Values travel as the combo's selected
 * item: setValue turns the attribute value into a string and getValue reads it back. The document
 * listener is suspended around programmatic value changes and state restores.
 */
package com.valrotra.client.core.fields;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.IFocusOwner;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.AttributeField;
import com.valrotra.client.gui.dialog.fields.FieldState;
import com.valrotra.client.gui.dialog.fields.HistoryDocumentListener;
import com.valrotra.client.gui.dialog.validator.AttributeFieldVerifier;
import com.valrotra.client.gui.dialog.validator.ValueFieldValidatorImpl;
import com.valrotra.client.gui.tools.GUIToolkit;
import com.valrotra.client.gui.tools.borderfactory.BorderManager;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidationException;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.combobox.MultilineStringExComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * <code>MultiLineTextWithPopupField</code> is a {@link AttributeField} implementation that displays text values in a
 * multi line combo box with a popup editor.
 *
 * @see AttributeField
 */
public class MultiLineTextWithPopupField extends AttributeField implements IFocusOwner {
	private static Logger log = Logger.getLogger(MultiLineTextWithPopupField.class);

	/**
	 * Assigned in createComponent; the inner combo class also configures itself through this outer
	 * field, so it must be set before customize runs.
	 */
	private MultilineStringExComboBoxEx component;
	
	// keep track of value modifications
	private HistoryDocumentListener documentListener;

	// remember default fontsettings
	private Font defaultFont;
	private Color defaultFontColor;	
	
	/**
	 * Non-static so customize and customizeDialog can reach the enclosing field and attribute
	 * component; it caches the editor text field and the popup button for styling.
	 */
	public class MultilineStringExComboBoxEx extends MultilineStringExComboBox {
		protected AbstractButton button;
		protected JTextField textField;
		
		{
			// Caches the editor's component cast to JTextField; the cast requires the combo's
			// editor to supply a JTextField.
			textField = (JTextField)getEditor().getEditorComponent();
		}	
		
		/**
		 * Applies the shared combo configuration, then restyles the cached button and text field;
		 * the button must already have been stored by createButtonComponent, or setBorderPainted
		 * has nothing to act on.
		 */
		public void customize( IGuiContext guiContext, ILocal context )
		{
			// configure all combo settings at once
			ComponentFactory.COMBO.configure( MultiLineTextWithPopupField.this.component, guiContext, context );
			
			// get rid of the button borderfette
			button.setBorderPainted( false );
			BorderManager.installBorder(guiContext, context, button);
			
			textField.setBorder( BorderFactory.createEmptyBorder() );
			// install default caret
			GUIToolkit.getInstance().installDefaultCaret( textField );
		}
		
		/**
		 * Creates the popup button showing the field icon.
		 */
		@Override
		public AbstractButton createButtonComponent() 
		{	
			ResourceLoader loader = ResourceLoader.getInstance();		
			// the font height is used to guess the image size
			int size = this.textField.getFont().getSize() / 3;
			
			ImageIcon imageIcon = loader.loadImageIcon("field.multiLineTextWithPopupField.icon", size);
			
			JButton button = new JButton( imageIcon );
			// Not focusable, so clicking the popup button does not take keyboard focus.
			button.setFocusable( false );

			// tint the button on mouse over
			GUIToolkit.getInstance().installButtonHoverOnMouseOver( button );
			
			// remember the button
			this.button = button;
			
			return button;
		}
		
		public JTextField getTextField() {
			return textField;
		}

		public AbstractButton getButton() {
			return button;
		}

		@Override
        public void customizeDialog(JDialog dialog) {
            super.customizeDialog(dialog);
            // Titles the popup editor dialog with the label of the attribute type.
            dialog.setTitle( MultiLineTextWithPopupField.this.attributeComponent.getAttributeType().getLabel() );    
        }
	}
	
	public JComponent getComponent() {
		return component;
	}
	
	public JComponent getLayoutComponent()
	{
		return component;
	}
	
	public void createComponent( Translations translations, IView parentView, IGuiContext guiContext ) {
		
		super.createComponent( translations, parentView, guiContext );

		// Created first so it can be attached to the text field's document and later handed to
		// HistoryDocumentListener.execute to suspend change tracking.
		documentListener = new HistoryDocumentListener( this, dialog );
		
		// get the context to configure our component
		ILocal context = guiContext.getManager().loadLocal( this.attributeComponent.getNode() );
		
		// Assigned before customize, which configures the combo through this field.
		component = new MultilineStringExComboBoxEx();
		
		component.customize( guiContext, context );
		
		// listen to textchanges
		component.getTextField().getDocument().addDocumentListener(documentListener);
		
		// update settings to be restored on changes
		updateDefaultFontSettings();
		
		component.setName( this.getAttributeType().getName() );
		component.setInputVerifier( new AttributeFieldVerifier( this, dialog ) );
		// Unless eventsDisabled is set, reports the modification to the dialog, then runs the
		// attribute component's configured action with its validate flag, passing the combo as the
		// source.
		component.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// disable event handling, if set
				if ( eventsDisabled ) {
					return;
				}			
				// notify modification
				dialog.actionPerformed( MultiLineTextWithPopupField.this );
				// if there's an action with matching name and value, invoke it
				dialog.performAction(MultiLineTextWithPopupField.this.getAttributeComponent().getAction(), MultiLineTextWithPopupField.this.getAttributeComponent().isValidate(), (Component)e.getSource());
			}
		});

		// we don't want the field borderfette 
		this.component.setBorder( BorderFactory.createEmptyBorder() );    
		
		// focus listeners on both the text field and the combo
		this.component.getTextField().addFocusListener( this.uiSettingsProvider );
		this.component.addFocusListener( this.uiSettingsProvider );
	}

	public boolean indicateFocus()
	{
		// Focus is indicated only while the combo is editable.
		return this.component.isEditable();
	}
	
	public boolean ownsFocus()
	{
		return this.component.hasFocus(); 
	}
	
	/**
	 * Applies the color directly: the superclass color first, then the editor text field and popup
	 * button, so all visible parts of the combo match.
	 */
	public void doSetComponentBackgroundColor( Color color ) {
		super.setComponentBackgroundColor(color);
		
		this.component.getEditor().getEditorComponent().setBackground( color );
		this.component.getButton().setBackground( color );
	}
    
    public void setComponentBackgroundColor( Color color )
    {
    	// remember background color settings
    	if ( uiSettingsProvider != null ) {
    		uiSettingsProvider.setComponentBackground( color );
    	}
		else {
			doSetComponentBackgroundColor( color );
		}
    }

	public Object getValue() {
		String value = getText();
		return value;
	}

	private String getText() {
		Object selectedItem = this.component.getSelectedItem();
		// A null selection maps to the empty string, so getValue never returns null.
		return ((selectedItem == null) ? "" : selectedItem.toString());
	}

	public void setValue( Attribute attribute ) {
		Object value = attribute.getValue();
		
		// Non-null values are converted to their edit string by the attribute type; null becomes
		// the empty string, matching getText.
		if ( value != null ) {
			
			String editedvalue = AttributeValueConverter.convertValueToString( value, getAttributeType() );
			
			this.component.setSelectedItem( editedvalue );
		}
		else {
			this.component.setSelectedItem( "" );
		}
	}
	
	public void clear() {
		// Resets only when the selection is not already empty, so an already empty field gets no
		// selection update.
		if ( !"".equals(this.component.getSelectedItem()) ) {
			this.component.setSelectedItem( "" );
		}
	}

	public Color getComponentBackgroundColor() {
		return this.component.getBackground();
	}

	public void setEditable( boolean editable ) {
		// The flag is recorded on the attribute type even before the component exists; once it
		// exists, the foreground returns to the remembered default color and the current
		// background is re-stored with the settings provider.
		this.getAttributeType().setEditable(editable);
		if ( this.component != null ) {
			this.component.setEditable( editable );
			this.component.setForeground(this.defaultFontColor);
			
			if (this.uiSettingsProvider != null) {
	    		this.uiSettingsProvider.storeComponentBackground(this.component.getBackground());
			}
		}
	}

	@Override
	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		
		this.component.setEnabled( enabled );	
	}

    public void stopEditing() {
        super.stopEditing();
        
        // hide a possibly visible popup
        this.component.hidePopup();
    }

	public boolean validate( IDialogInfo form ) {
		// Length and pattern are checked first; on failure the error has already been reported and
		// the general value validator is not run.
		if ( !validateText( getText(), getAttributeType(), dialog ) ) {
			return false;
		}
		return new ValueFieldValidatorImpl().validate( this, form );
	}
	
	/**
	 * Checks if there was invalid text entered. 
	 * 
	 */
	public static boolean validateText( String text, AttributeType attributeType, IDialogInfo dialog ) {
		// Reports the exception message to the dialog and returns false; returns true when the
		// attribute type accepts the text.
		try {
			attributeType.validateLengthAndPattern(text);
		} catch (ValidationException e) {
			// report the validation message
			dialog.error( e.getMessage() );
			return false;
		}
		return true;
	}

	public boolean isComponentSupportingDynamicToolTip() {
		return true;
	}

	public void updateDefaultFontSettings() {
		// Called from createComponent after customize, so the remembered values are the configured
		// ones; setEditable restores the foreground color from here.
		defaultFont = this.component.getFont();
		defaultFontColor = this.component.getForeground();
	}

	@Override
	public void restoreState(final FieldState state, final boolean extendedRestore) {
		// suspend any value modification trigger to prevent unwanted trigger events
		HistoryDocumentListener.execute(documentListener, HistoryDocumentListener.isSuppressValueModifiedDuringRestoreState(), new Runnable() {
			public void run() {
				MultiLineTextWithPopupField.super.restoreState(state, extendedRestore);
				
				if (uiSettingsProvider != null) {
		    		uiSettingsProvider.storeComponentBackground(MultiLineTextWithPopupField.this.component.getBackground());
				}
			}
		});
	}

	/**
	 * Executes the superclass behavior by suspending the history document
	 * listener according to the disableEvent value.
	 * 
	 * @param attribute
	 * @param disableEvents
	 * @see com.valrotra.client.gui.dialog.fields.AttributeField#setValue(com.valrotra.datamodel.Attribute, boolean)
	 */
	@Override
	public void setValue(final Attribute attribute, final boolean disableEvents) {
		// The document listener is suspended only when disableEvents is true, so programmatic text
		// changes are then not recorded as modifications.
		HistoryDocumentListener.execute(documentListener, disableEvents, new Runnable() {
			public void run() {
				MultiLineTextWithPopupField.super.setValue(attribute, disableEvents);
			}
		});
	}
}
