package com.valrotra.client.plugins;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;

import java.io.File;

/**
 * Steps of a browser export, including choosing the file and formatting cells.
 */
public interface IExportBrowserContentPlugin extends IPlugin{


	public IBrowser getBrowser(Command command, CommandContext context) throws CommandException;
	
	public IBrowser.Content[] getContent(Command command, CommandContext context,
			IBrowser browser) throws CommandException;

	/**
	 * pops up a FileChooser, builds the file-Object and returns it
	 */
	public File getFile(Command command, CommandContext context) throws CommandException;
	
	/**
	 * 
	 * @return the Encoding used to convert the fileContent
	 */
	public String getEncoding();
	
	/**
	 * 
	 * @param attribute an attribute, or null
	 * @param valueType the type of the attribute value
	 * @return the String-Value of the attribute, or "" (never null)
	 */
	public String getAttributeStringValue(Attribute attribute, AttributeType valueType);
	
	/*
	 * returns the displayed BrowserConfig of the browser, addition there is a 
	 * 		hook to translate the BrowserConfig in a new one
	 */
	public BrowserConfig getBrowserConfigForExport(IBrowser sourceBrowser, EntityHandle handle);
}
