package com.valrotra.client.plugins;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Base class for export plugins. A chooser dialog asks for a filename and an encoding
 * (one file filter per encoding). {@link #getContent(Command, CommandContext, IBrowser)} 
 * returns the content exported by the browser.
 *
 */
public abstract class AbstractExportBrowserContentPlugin implements IExportBrowserContentPlugin {

	/**
	 * Never assigned in this class, so getEncoding returns null until a subclass stores the
	 * chooser here.
	 */
	protected JFileChooser fileChooser = null;
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.plugins.IExportBrowserContentPlugin#getContent(com.valrotra.client.kernel.Command, com.valrotra.client.kernel.CommandContext, com.valrotra.client.gui.views.IBrowser)
	 */
	public IBrowser.Content[] getContent(Command command, CommandContext context, IBrowser browser) throws CommandException {
		return browser.exportContent();
	}
	
	protected abstract JFileChooser getFileChooser(CommandContext context);
	protected abstract ExportFileFilter getExportFileFilter(Map<String, String> encodingToEncodingdisplay, String encoding);

	/**
	 * Insertion order is kept, so the platform default encoding comes first in the filter list. A
	 * configured entry with the same value replaces its display text but keeps first place.
	 */
	protected Map<String, String> getEncodings(CommandContext context) {
		LinkedHashMap<String, String> encodingToEncodingdisplay = new LinkedHashMap<String, String>();
		
		// 1st place: default encoding
		String defaultEncoding = System.getProperty("file.encoding");
		encodingToEncodingdisplay.put(defaultEncoding, defaultEncoding);

		// 2nd place: additional encodings from the command parameter "encodingFormats"
		CfgNode encodings = (CfgNode) context.getCommandParameter().getParameter("encodingFormats");
		if(encodings != null) {
			for(Iterator<?> it = encodings.getChildren().iterator(); it.hasNext(); ) {
				CfgNode itemNode = (CfgNode)it.next();
				// A child without a "value" attribute adds a null key, and then one filter is
				// built for a null encoding.
				encodingToEncodingdisplay.put(itemNode.getAttribute("value"), itemNode.getAttribute("display"));
			}
		}
		
		return encodingToEncodingdisplay;
	}
	
	protected JFileChooser chooseFile(CommandContext context) throws CommandException {
		JFileChooser fileChooser = getFileChooser(context);
		// Only the per-encoding filters may be offered, because openFile casts the selected filter
		// to ExportFileFilter.
		fileChooser.setAcceptAllFileFilterUsed(false);
		// The chooser may be reused across calls, so filters from an earlier run are cleared
		// before new ones are added.
		fileChooser.resetChoosableFileFilters();

		// provide encodings
		Map<String, String> encodingToEncodingdisplay = getEncodings(context);
		for(String encoding : encodingToEncodingdisplay.keySet()) {
			fileChooser.addChoosableFileFilter(getExportFileFilter(encodingToEncodingdisplay, encoding));
		}

		// choose file
		if(fileChooser.showSaveDialog(Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION) {
            // Cancel or close of the save dialog aborts the command instead of reporting an error.
            throw new AbortException();
        }
		if(fileChooser.getSelectedFile() == null) {
            throw new CommandException(Translations.get("text.command.ExportBrowserContent.noFileSelected"));
        }
		return fileChooser;
	}
	
	/**
	 * Checks if file exists and asks for overwrite; if no: ask for new file
	 * @param fileChooser
	 * @param context
	 * @return a file or null, if no file has been chosen
	 * @throws CommandException
	 */
	protected File openFile(JFileChooser fileChooser, CommandContext context) throws CommandException {
		// check for file extension (filefilter description)
		String fileExtension = ((ExportFileFilter)fileChooser.getFileFilter()).getFileExtension();
		File file = fileChooser.getSelectedFile();
		// The extension is appended when missing, e.g. "report" with ".csv" becomes "report.csv".
		// The check is case-sensitive, unlike accept().
		if(!file.getName().endsWith(fileExtension)) {
			file = new File(file.getPath() + fileExtension);
		}
		
		// check for file, if it exists: overwrite then
		if(file.exists()) {
			// The default confirm dialog offers Yes, No and Cancel. Closing it yields
			// CLOSED_OPTION.
			int pressedButton = JOptionPane.showConfirmDialog(
					Application.instance().getFrame(),
					Translations.get("text.command.ExportBrowserContent.overwriteQuestion"));
			if(pressedButton == JOptionPane.CANCEL_OPTION || pressedButton == JOptionPane.CLOSED_OPTION) {
				// Canceled or closed
				throw new AbortException();
			} else if(pressedButton == JOptionPane.NO_OPTION) {
				// Automatic recursion happens when user chooses 'No' here
				// Not nice, but from ux perspective this is the best way:
				// user could have made a typo or whatever, so ask again
				// for a file...
				fileChooser = chooseFile(context);
				// Each "No" asks for a file again and recurses once, so the stack depth grows with
				// the number of refusals.
				return openFile(fileChooser, context);
			} else if(pressedButton == JOptionPane.YES_OPTION) {
				// no-op here, just continue
			} else {
				// this is meant to be unreachable because JOptionPane has three
				// results, all of them are covert above...
				return null;
			}
		} else {
			try {
				// Creates the empty file now so the target exists before content is written. An
				// I/O failure becomes a CommandException.
				file.createNewFile();
			} catch(IOException e) {
				throw new CommandException(e.getMessage(), e);
			}
		}
		
		return file;
	}
	
	/**
	 * Is only set for EXPORT Filetypes. returns null outside of file export
	 * @see com.valrotra.client.plugins.IExportBrowserContentPlugin#getEncoding()
	 */
	public String getEncoding() {
		if(fileChooser == null) {
            return null;
        }
		// Assumes the current filter is an ExportFileFilter, which holds while chooseFile installs
		// only such filters.
		return ((ExportFileFilter)fileChooser.getFileFilter()).getEncoding();
	}
	
	protected static class ExportFileFilter extends FileFilter {
		
		private String fileExtension;
		private String encoding;
		private String encodingDisplay;
		private String description;
		
		public ExportFileFilter(String fileExtension, String encoding, String encodingDisplay) {
			this(fileExtension, encoding, encodingDisplay, null);
		}
		
		public ExportFileFilter(String fileExtension, String encoding, String encodingDisplay, String description) {
			super();
			this.fileExtension = fileExtension;
			this.encoding = encoding;
			this.encodingDisplay = encodingDisplay;
			this.description = description;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
		 */
		@Override
		public boolean accept(File file) {
			// The name is lower-cased, so the extension must be given in lower case to match.
			// Directories always pass so the user can navigate.
			return file.isDirectory() || file.getName().toLowerCase(Locale.ENGLISH).endsWith(fileExtension);
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#getDescription()
		 */
		@Override
		public String getDescription() {
			// Example: extension ".csv" and display "UTF-8" give "*.csv (UTF-8)". A set
			// description is used instead of the pattern.
			return description == null ? ("*" + fileExtension + " (" + encodingDisplay + ")") : description + "  (" + encodingDisplay + ")";
		}

		public String getEncoding() {
			return encoding;
		}
		
		public String getFileExtension() {
			return fileExtension;
		}
	}

	public BrowserConfig getBrowserConfigForExport(IBrowser browser, EntityHandle entityHandle) {
		return browser.getRootBrowserConfig();
	}
}
