package com.valrotra.client.plugins;

import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;

import java.util.Properties;

/**
 * Encodes dialog attributes into a query link as type code plus value string, and decodes them
 * back.
 */
public interface IQueryLinkPlugin extends IPlugin {


	/**
	 * Decide whether a given attribute is to be included in the encoded query link
	 */
	public boolean includeAttributeInEncodedLink(Attribute attribute, String typeString, boolean webclientIdIsCompatible) throws CommandException;

	
	/**
	 * Create a 2 letter string that indicates type of the attribute 
	 */
	public String getTypeString(Attribute attribute);

	
	/**
	 * Convert the given attribute value to a String according to the supplied typeString
	 * 
	 * The supplied typeString must have been created by the same kind of query link plugin
	 * ({@link #getTypeString(Attribute)} must be called first)
	 */
	public String convertValueToString(Attribute attribute, String typeString);
	
	
	/**
	 * Prepare a dialog of the given EntityType that has been
	 * initialised with the given parameters and which can then
	 * be passed to the server in a "Query" command
	 */
	public Dialog prepareDialogForQuery(EntityType entityType, Properties parameters) throws CommandException;

	
	/**
	 * Decide whether a given attribute is to be included in the result
	 */
	public boolean includeAttributeInDecodedDialog(AttributeKey attributeKey, String typeString, String valueString) throws CommandException;
	
	
	/**
	 * Convert the value string to an object according to the supplied typeString
	 * 
	 * The supplied typeString must have been created by the same kind of query link plugin
	 * ({@link #getTypeString(Attribute)} must be called first)
	 */
	public Object convertStringToValue(String typeString, String valueString) throws CommandException;

}
