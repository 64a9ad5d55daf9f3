/*
 * Callbacks for dialog fields: read a field's current text, rewrite it in upper or lower case, or
 * store a field value as a user profile setting on the server. getText picks the text by the Swing
 * component behind the field.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;

import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class EventHandler
{
	private static Logger log = Logger.getLogger( EventHandler.class );

	/**
	 * A text field gives its typed text, a combo box its selected item's toString or "" when
	 * nothing is selected, and anything else its value as a string, so a null value gives "null".
	 */
	public static String getText( IValueField field )
	{
		JComponent component = field.getComponent();
		if( component instanceof JTextField )
		{
			return ((JTextField) component).getText();
		}
		else if( component instanceof JComboBox )
		{
			Object selectedItem = ((JComboBox) component).getSelectedItem();
			return selectedItem != null ? selectedItem.toString() : "";
		}
		else
		{
			return "" + field.getValue();
		}
	}

	public void toUppercase( IValueField field, IDialogInfo info )
	{
		String textValue = getText( field );
		if( textValue != null )
		{
			field.setValue( new Attribute( textValue.toUpperCase() ) );
		}
	}

	public void toLowercase( IValueField field, IDialogInfo info )
	{
		String textValue = getText( field );
		if( textValue != null )
		{
			// Lowercasing uses fixed English rules, independent of the JVM default locale.
			field.setValue( new Attribute( textValue.toLowerCase( Locale.ENGLISH ) ) );
		}
	}

	public void persistProfileSetting( IValueField field, String setting, Object value )
	{
		// Values that fail validation are not stored.
		if( field.isValidationError() )
			return;

		try
		{
			log.debug( "persisting profile setting: " + setting + " = " + value );
			Dialog attributes = new Dialog();
			// The setting is sent as a single attribute in "CORE" with the flag true; a
			// CommandException is only logged, so the caller sees no failure.
			attributes.addAttribute( new Attribute( setting, "CORE", value, true ) );
			ServerApi.getClient().setUserProfileSetting( attributes );
		}
		catch( CommandException e )
		{
			log.error( e.getMessage(), e );
		}
	}

	public void persistDialogMaxItems( IValueField field, IDialogInfo info )
	{
		// Stores the field's value under the profile setting key ProfileSetting.Dialog.maxItems.
		persistProfileSetting( field, "ProfileSetting.Dialog.maxItems", field.getValue() );
	}
}
