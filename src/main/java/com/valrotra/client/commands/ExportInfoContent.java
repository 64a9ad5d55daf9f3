package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.dialog.AttributeValueConverter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.Dialog;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * 
 * exports content of info view
 * 
 */
public final class ExportInfoContent extends DefaultExecutable {
	
	/**
	 * Declared for this class but not referenced by the code shown.
	 */
	private static Logger log = Logger.getLogger( ExportInfoContent.class );
	private static String csvFileExtension = ".csv";

	/**
	 * Overwritten from the dialog on every OK before export.
	 */
	private String delimiter = ";";
	private boolean internalHeaderDisplay;
	private boolean openFile;

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		showDialogWithoutEntity(command, context, null);
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		try {
			Dialog dialog = context.getDialogValues();

			delimiter = dialog.getStringAttribute("ExportBrowserContent.csvExportDelimiter", "CORE");
			internalHeaderDisplay = dialog.getAttribute("ExportBrowserContent.internalHeaderDisplay", "CORE").getBooleanValue();
			openFile = dialog.getAttribute("ExportBrowserContent.openFile", "CORE").getBooleanValue();
			// Throws AbortException when the user cancels the chooser or the overwrite question.
			getFileAndExport(context);
		} catch(AbortException e){
			context.setResultMessage(Translations.get("text.command.ExportBrowserContent.userAbort"));
		} catch (Exception e) {
			throw new CommandException(e);
		}

		context.closeDialogAndFinish(null);
	}

	protected void getFileAndExport(CommandContext context)  throws  Exception {
		JFileChooser fileChooser = chooseFile(context);
		File file = openFile(fileChooser);
		// Re-opens the chooser when the user answers No to overwriting; only Cancel or choosing a
		// new file ends the loop.
		while(file == null){
			fileChooser = chooseFile(context);
			file = openFile(fileChooser);
		}

		// The encoding comes from the filter the user selected, so each filter pairs the extension
		// with one encoding.
		String encoding = ((ExportFileFilter) fileChooser.getFileFilter()).getEncoding();
		
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),encoding) );

		// openFile always appends the filter extension, and only ".csv" filters are added, so this
		// branch is the one normally taken.
		if(file.getName().endsWith(csvFileExtension)){
			exportSelectedItemAsCsv(writer, context);
			if (openFile) {	
				View.launchApplication(file);
			}
		}
		else{
			throw new Exception(Translations.get("text.command.ExportBrowserContent.unsupportedFileExt"));
		}
	}

	/**
	 * helper class
	 * filefilter to filter files by extension.
	 *
	 */
	static class ExportFileFilter extends FileFilter{
		private String fileExtension;
		private String encoding;
		private String encodingDisplay;

		/**
		 * One filter instance exists per encoding offered in the save dialog.
		 */
		public ExportFileFilter(String fileExtension, String encoding,String encodingDisplay) {
			super();
			this.fileExtension = fileExtension;
			this.encoding = encoding;
			this.encodingDisplay = encodingDisplay;
		}

		public boolean accept(File file) {
			return file.isDirectory() || file.getName().endsWith(fileExtension);
		}

		/**
		 * @return a human readable description of the file type.
		 */
		public String getDescription() {
			// Example: "*.csv (UTF-8)".
			return "*"+fileExtension+" ("+encodingDisplay+")";
		}

		/**
		 * the encoding to use for this file.
		 * @return file encoding
		 */
		public String getEncoding() {
			return encoding;
		}

		public String getFileExtension() {
			return fileExtension;
		}
	}

	/**
	 * Writes selected Item as CSV with given delimiter.
	 * Only visible attributes of the info dialog will be exported.
	 */
	private void exportSelectedItemAsCsv(Writer writer, CommandContext context) throws CommandException {
		IBrowser browser = context.getTargetBrowser( false);
		try {
			// Row layout: a title line, a header, then one row per visible Info attribute: name,
			// label, raw value, displayed value.
			writer.write(context.getEntityHandle().getEntity().getDisplay() + "\n");
			writeHeaderAsCsv(browser, writer);
			// Fetches fresh Info dialog values from the server rather than using what is on
			// screen.
			Dialog d = ServerApi.getClient().getDialogValues("Info", context.getEntityHandle().getEntity().getID(), context.getEntityHandle().getEntity().getType(), new Dialog());
			List<Attribute> attributes = d.getAttributeList();
			for(Attribute attribute : attributes){
				// Visibility comes from the dialog type of each attribute; hidden ones are
				// skipped.
				if(d.getDialogType(attribute.getKey()).isVisible()){
					writeAttribute(browser, writer, attribute, d.getDialogType(attribute.getKey()));
				}
			}
			writer.close();
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}

	private void writeAttribute(IBrowser browser, Writer fileWriter, Attribute attribute, AttributeType type) throws IOException {
		// Like the browser export, these values are quoted, so a value containing the
		// delimiter keeps its column.
		fileWriter.write(getQuotedValue(attribute.getName()));
		fileWriter.write(delimiter);
		fileWriter.write(getQuotedValue(type.getLabel()));
		fileWriter.write(delimiter);
		fileWriter.write(getQuotedValue(AttributeValueConverter.convertValueToString(attribute.getValue())));
		fileWriter.write(delimiter);
		fileWriter.write(getQuotedValue(AttributeValueConverter.convertValueToString(attribute.getDisplayedValue())));
		fileWriter.write("\n");
	}


	private void writeHeaderAsCsv(IBrowser browser, Writer fileWriter) throws IOException {
		fileWriter.write(Translations.get("text.command.ExportInfoContent.attribute"));
		fileWriter.write(delimiter);
		fileWriter.write(Translations.get("text.command.ExportInfoContent.display"));
		fileWriter.write(delimiter);
		fileWriter.write(Translations.get("text.command.ExportInfoContent.value"));
		fileWriter.write(delimiter);
		// The same translation key is used for the label and displayed-value column headers.
		fileWriter.write(Translations.get("text.command.ExportInfoContent.display"));
		fileWriter.write("\n");		
	}

	/**
	 * Resolves the file selected in the FileChooser, appending the extension if needed.
	 * Asks before overwriting an existing file, otherwise creates it.
	 * Returns null if the user does not want to overwrite.
	 */
	private File openFile(JFileChooser fileChooser) throws CommandException {
		String fileExtension = ((ExportFileFilter) fileChooser.getFileFilter()).getFileExtension();
		File file = fileChooser.getSelectedFile();
		if(!file.getName().endsWith(fileExtension))
			file = new File(file.getPath() + fileExtension);

		if(file.exists()){
			int pressedButton = JOptionPane.showConfirmDialog(null, Translations.get("text.command.ExportBrowserContent.overwriteQuestion"));

			// Cancel aborts the whole export; No returns null so the caller asks again.
			if(pressedButton == JOptionPane.CANCEL_OPTION){
				throw new AbortException();
			}

			if(pressedButton != JOptionPane.YES_OPTION){
				return null;
			}
		}
		else{
			try {
				// Created up front so the file exists before the stream is opened.
				file.createNewFile();
			} catch (IOException e) {
				throw new CommandException(e);
			}
		}

		return file;			
	}

	/**
	 * displays a dialog, let the user choose a export format and  file location.
	 */
	private JFileChooser chooseFile(CommandContext context) throws CommandException {
		JFileChooser fileChooser = new RememberDirectoryFileChooser(context, "ExportFileChooserDirectory");
		// Removing the accept-all filter guarantees getFileFilter always returns an
		// ExportFileFilter, which the casts rely on.
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.resetChoosableFileFilters();
		Map<String, String> encodingToEncodingdisplay = getEncodings( context );
		for( String encoding :  encodingToEncodingdisplay.keySet() ){
			fileChooser.addChoosableFileFilter(new ExportFileFilter(csvFileExtension, encoding, encodingToEncodingdisplay.get(encoding) ));
		}

		// Any result but approve, including closing the dialog, aborts.
		if (fileChooser.showSaveDialog(Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION) { // allowed user to cancel
			throw new AbortException();
		}

		if (null == fileChooser.getSelectedFile()) { // user did not enter file information
			throw new CommandException(Translations.get("text.command.ExportBrowserContent.noFileSelected"));
		}

		return fileChooser;

	}

	/**
	 * creates a Map from encoding to encoding display name. The default
	 * <code>file.encoding</code> is always available, further encodings are
	 * read from the config parameter <code>encodingFormats</code>.
	 * 
	 * @param context
	 * @return the map 
	 * 
	 */
	private Map<String, String> getEncodings(CommandContext context) {
		Map<String, String> encodingToEncodingdisplay = new LinkedHashMap<String, String>();
		// Inserted first so, in this insertion-ordered map, the platform encoding is the first
		// filter offered.
		String defaultEncoding = System.getProperty("file.encoding");
		encodingToEncodingdisplay.put(defaultEncoding, defaultEncoding);
		
		CfgNode encodings = (CfgNode) context.getCommandParameter().getParameter("encodingFormats");
		if(encodings != null){
			for(Object cfgElement : encodings.getChildren() ){
				CfgNode itemNode = (CfgNode) cfgElement;
				// A config entry with the default encoding's value replaces its display name but
				// keeps its first position.
				encodingToEncodingdisplay.put( itemNode.getAttribute("value") , itemNode.getAttribute("display"));
			}
		}
		return encodingToEncodingdisplay;
	}

	/**
	 * Gets the string value of the attribute, quoted for csv.
	 */
	protected String getValue(Attribute attribute, AttributeType type) {
		return getQuotedValue(attribute.getStringValue());
	}

	/**
	 * quotes the filtered value for csv, inner quotes are doubled
	 */
	private String getQuotedValue(String value) {
		return new StringBuilder("\"").append(getFilteredValue(value).replaceAll("\"", "\"\"")).append("\"").toString();
	}

	/**
	 * hook to filter a value before export, returns the value unchanged.
	 */
	protected String getFilteredValue(String value) {
		return value;
	}
}
