/*
 * Exports browser contents to a CSV file on top of AbstractExportBrowserContentPlugin. It first
 * finds the target browser in the command context. When the target view is a tabbed view, it takes
 * the current tab and unwraps a placeholder view if there is one. It then asks the user for a file
 * through a chooser that remembers its directory, and rejects any name that does not end in .csv.
 * Each attribute is written as a double-quoted field, with embedded quotes doubled. getFile must
 * store the chooser in the inherited fileChooser field before it calls openFile.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IPlaceholderView;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.util.Map;

import javax.swing.JFileChooser;

public class ExportBrowserContentToCsvPlugin extends AbstractExportBrowserContentPlugin {

	private static String csvFileExtension = ".csv";
	
	public void configure(CfgNode pluginsConfig, CommandKey key) {
	}

	@Override
	public IBrowser getBrowser(Command command, CommandContext context)
			throws CommandException {
		IBrowser browser;
		
		// With no target view at all there is nothing to export, so the command fails with a
		// translated message.
		if (context.getTargetView(false) == null) {
			throw new CommandException(Translations.get("text.command.ExportBrowserContent.noTargetBrowser"));
		}
		if (context.getTargetView(false) instanceof ITabbedView) {
			ITabbedView tabView = context.getTargetView(ITabbedView.class, false);
			IView view = tabView.getCurrentView();
			// A placeholder view is unwrapped only one level before the IBrowser check.
			if (view instanceof IPlaceholderView) {
				view = ((IPlaceholderView)view).getView();
			}
			if (!(view instanceof IBrowser))
				throw new CommandException(Translations.get("text.command.ExportBrowserContent.noTargetBrowser"));
			browser = (IBrowser)view;
		}
		else {
			// Views that are not tabbed are resolved directly as a browser by the context.
			browser = context.getTargetBrowser(false);
		}
		
		return browser;
	}

	@Override
	protected JFileChooser getFileChooser(CommandContext context) {
		return new RememberDirectoryFileChooser(context, "ExportFileChooserDirectory");
	}
	
	@Override
	protected ExportFileFilter getExportFileFilter(Map<String, String> encodingToEncodingdisplay,  String key) {
		// The key selects the encoding, and its display text comes from the map; a key that is not
		// in the map gives a null display text.
		return new ExportFileFilter(csvFileExtension, key, encodingToEncodingdisplay.get(key));
	}
	
	@Override
	public File getFile(Command command, CommandContext context)
				throws CommandException {
		
		fileChooser = chooseFile(context);
		
		File file = openFile(fileChooser, context);
		
		// The suffix check is case-sensitive, so a file named data.CSV is rejected.
		if (!file.getName().endsWith(csvFileExtension)) {
			throw new CommandException(Translations.get("text.command.ExportBrowserContent.unsupportedFileExt"));
		}

		return file;
	}

	/**
	 * @param value the string to put in quotes
	 */
	protected String getQuotedValue(String value) {
		// The filter runs before escaping, so text a subclass adds is escaped too; for example, He
		// said "hi" becomes "He said ""hi""".
		return new StringBuilder().append("\"")
								  .append(getFilteredValue(value).replaceAll("\"", "\"\""))
								  .append("\"").toString();
	}
	
	/**
	 * @param value the value to filter; returned unchanged here, subclasses may override
	 */
	protected String getFilteredValue(String value) {
		return value;
	}
	
	@Override
	public String getAttributeStringValue(Attribute attribute, AttributeType attributeType) {
		// A null attribute gives an unquoted empty string, never null.
		if (attribute == null) return "";
		if (attribute.getValue() instanceof ValidValueObject) {
			// Valid-value objects export their displayed value, not the value they store.
			return getQuotedValue(((ValidValueObject)attribute.getValue()).getDisplayedValue());
		}
		if (attribute.getValue() instanceof Boolean) {
			// Booleans use the attribute's own string value instead of AttributeValueConverter.
			return getQuotedValue(attribute.getStringValue());
		}
		else
		
			return getQuotedValue(AttributeValueConverter.convertValueToString(attribute.getValue(),attributeType));
	}
}
