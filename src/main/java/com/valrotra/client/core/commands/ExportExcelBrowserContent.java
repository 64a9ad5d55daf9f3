/*
 * Exports the tree shown in a browser view to an Excel workbook, saves it where the user picks and
 * opens the saved file. performAction finds the browser from the target view and hands it to
 * exportFile. exportFile builds the workbook and its cell styles, fills one sheet through
 * exportBrowserContentToSheet and the recursive writeNode, then asks chooseFile for the
 * destination. The five cell-style fields are shared state: exportFile must create them on the
 * current workbook before any setValueAtCell call, because every written cell takes one of them.
 * Each row holds the nesting level in column 0, the relation name in column 1 and the visible
 * browser columns from column 2 on.
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.View;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IPlaceholderView;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class ExportExcelBrowserContent extends DefaultExecutable {
	private static Logger log = Logger.getLogger(ExportExcelBrowserContent.class);

	@CommandPlugin
	private static String fileExtension = "xls";

	/**
	 * Per-workbook styles, reassigned on every exportFile call. All five are top-aligned, and only
	 * the string style wraps text.
	 */
	CellStyle shortDateCellStyle;
	CellStyle dateCellStyle;
	CellStyle stringCellStyle;
	CellStyle booleanCellStyle;
	CellStyle numberCellStyle;

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {

		try {
			// A tabbed target shows several views, so the browser is taken from its current tab,
			// unwrapping a placeholder to the view it holds. Any other target is asked directly
			// for its browser.
			if(context.getTargetView(false) == null) {
				throw new Exception(Translations.get("text.command.ExportBrowserContent.noTargetBrowser"));
			}
			IBrowser browser;
			if(context.getTargetView(false) instanceof ITabbedView) {
				ITabbedView view = (ITabbedView)context.getTargetView(ITabbedView.class, false);
				IView currentView = view.getCurrentView();
				if(currentView instanceof IPlaceholderView) {
					currentView = ((IPlaceholderView)currentView).getView();
				}
				if(!(currentView instanceof IBrowser)) {
					throw new Exception(Translations.get("text.command.ExportBrowserContent.noTargetBrowser"));
				}
				browser = (IBrowser)currentView;
			} else {
				browser = context.getTargetBrowser(false);
			}
			exportFile(context, browser);

			context.commandFinished();
		} catch(AbortException e) {
			context.setResultMessage(Translations.get("text.command.ExportBrowserContent.userAbort"));
		} catch(Exception e) {
			throw new CommandException(e);
		}
		// Reached only after success or abort; other failures leave the method through the
		// CommandException above.
		context.closeDialogAndFinish(null);
	}

	protected void exportFile(CommandContext context, IBrowser browser) throws Exception {
		try {
			Workbook wb;
			if(fileExtension.equals("xlsx")) {
				// The class is loaded by reflection through ResourceLoader, so the XSSF classes
				// are needed on the classpath only when the xlsx format is configured.
				wb = (Workbook)ResourceLoader.getInstance().classForName("org.apache.poi.xssf.usermodel.XSSFWorkbook").getConstructor().newInstance();
			} else {
				wb = new HSSFWorkbook();
			}

			shortDateCellStyle = wb.createCellStyle();
			DataFormat shortDateFormat = wb.createDataFormat();
			shortDateCellStyle.setDataFormat(shortDateFormat.getFormat("dd-MMM-yyyy"));
			shortDateCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

			dateCellStyle = wb.createCellStyle();
			DataFormat dateTimeFormat = wb.createDataFormat();
			dateCellStyle.setDataFormat(dateTimeFormat.getFormat("dd-MMM-yyyy hh:mm:ss"));
			dateCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

			stringCellStyle = wb.createCellStyle();
			stringCellStyle.setWrapText(true);
			stringCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

			booleanCellStyle = wb.createCellStyle();
			booleanCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

			numberCellStyle = wb.createCellStyle();
			numberCellStyle.setVerticalAlignment(VerticalAlignment.TOP);

			// WorkbookUtil.createSafeSheetName replaces characters Excel forbids in sheet names
			// and truncates the name to 31 characters, so any browser display text is accepted.
			Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(browser.getDisplay()));
			exportBrowserContentToSheet(sheet,  context, browser);

			// Only the first 50 columns are auto-sized. After the level and relation columns this
			// covers 48 browser columns, and any further columns keep the default width.
			for(int i = 0; i < 50; i++) {
				sheet.autoSizeColumn(i);
			}

			// The file is chosen only after the sheet is filled, so a cancelled dialog discards
			// the workbook already built.
			File file = chooseFile(context);

			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(file);
				wb.write(fileOut);
			} finally {
				if(fileOut != null) {
					try {
						fileOut.close();
					} catch(IOException e) {
						log.error(e.getMessage(), e);
					}
				}
			}

			View.launchApplication(file);

		} catch(CommandException e) {
			throw e;
		} catch(Exception e) {
			throw new CommandException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unused")
	private void exportBrowserContentToSheet(Sheet sheet, CommandContext context, IBrowser browser) throws CommandException {
		int rowNumber = 0;
		try {
			// A null or empty export writes nothing, not even the header row, and the sheet stays
			// empty.
			IBrowser.Content[] contents = browser.exportContent();
			if(contents != null && contents.length > 0) {
				BrowserConfig browserConfig = browser.getRootBrowserConfig();
				// Row 0 is the header. writeNode receives the next free row index and returns the
				// index after its subtree.
				Row row = sheet.createRow(rowNumber++);
				writeColumnHeader(browser, row, browserConfig);

				for (IBrowser.Content content : contents) {
					rowNumber = writeNode(sheet, content, 0, rowNumber, browserConfig);
				}
			}
		} catch(Exception e) {
			throw new CommandException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the content and then, depth first, all its descendants, one row each, and returns the
	 * next free row index. For a node at row 1 with two leaf children, the node takes row 1, the
	 * children take rows 2 and 3, and 4 is returned. The indent written in column 0 is 0 for
	 * top-level contents and grows by one per level.
	 */
	private int writeNode(Sheet sheet, IBrowser.Content content, int indent, int rowNumber, BrowserConfig browserConfig) {
		Row row = sheet.createRow(rowNumber++);
		// Handles without a relation name show "-", so the relation column is never blank.
		String relName = "-";
		if(content.getHandle().getRelationName() != null) {
			relName = content.getHandle().getRelationName();
		}
		setValueAtCell(row, 0, indent);
		setValueAtCell(row, 1, relName);

		ColumnConfig[] columnConfigs = browserConfig.getVisibleColums();
		for(int i = 0; i < columnConfigs.length; i++) {
			// The key is looked up per handle, so the same column can map to different attributes
			// on different rows. A NULL_KEY or a missing attribute leaves that cell absent.
			AttributeKey key = browserConfig.getKeyForColumn(i, content.getHandle(), false);
			if(key != AttributeKey.NULL_KEY) {
				Attribute attribute = content.getHandle().getAttribute(key);
				if(attribute != null) {
					setValueAtCell(row, i + 2, attribute);
				}
			}
		}

		IBrowser.Content[] children = content.getChildren();
		if(children != null) {
			for (IBrowser.Content child : children) {
				rowNumber = writeNode(sheet, child, indent + 1, rowNumber, browserConfig);
			}
		}
		return rowNumber;
	}


	/**
	 * The header must follow the same column order as writeNode: level, relation, then each
	 * visible column's display name from column 2 on.
	 */
	private void writeColumnHeader(IBrowser browser, Row row, BrowserConfig browserConfig) {
		int column = 0;
		setValueAtCell(row, column++, Translations.get("text.command.ExportBrowserContent.level"));
		setValueAtCell(row, column++, Translations.get("text.command.ExportBrowserContent.relation"));

		ColumnConfig[] columnConfigs = browserConfig.getVisibleColums();
		for (ColumnConfig columnConfig : columnConfigs) {
			setValueAtCell(row, column++, browserConfig.getColumnDisplay(columnConfig));
		}

	}

	/**
	 * Shows a save dialog limited to the export extension and returns a file that exists on disk,
	 * remembering the directory under "ExportFileChooserDirectory". Throws AbortException when the
	 * user cancels the dialog or declines to overwrite.
	 */
	private File chooseFile(CommandContext context) throws CommandException {
		JFileChooser fileChooser = new RememberDirectoryFileChooser(context, "ExportFileChooserDirectory");
		fileChooser.resetChoosableFileFilters();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension(fileExtension);
		fileChooser.addChoosableFileFilter(filter);

		if(JFileChooser.APPROVE_OPTION != fileChooser.showSaveDialog(Application.instance().getFrame())) {
			throw new AbortException();
		}
		File file = fileChooser.getSelectedFile();
		// The check is case-sensitive: "report" becomes "report.xls", and "report.XLS" becomes
		// "report.XLS.xls".
		if(!file.getName().endsWith("." + fileExtension)) {
			file = new File(file.getPath() + "." + fileExtension);
		}
		if(file.exists()) {
			int option = JOptionPane.showConfirmDialog(Application.instance().getFrame(), Translations.get("text.command.ExportBrowserContent.overwriteQuestion"));
			// No and Cancel both abort. Any other answer keeps the existing file as the target,
			// and exportFile then overwrites it.
			if(option == JOptionPane.NO_OPTION) {
				throw new AbortException();
			} else if(option == JOptionPane.CANCEL_OPTION) {
				throw new AbortException();
			}
		} else {
			try {
				// A new file is created empty here, so a path that cannot be created fails before
				// the workbook is written.
				file.createNewFile();
			} catch(IOException e) {
				throw new CommandException(e.getMessage(), e);
			}
		}
		return file;
	}

	private void setValueAtCell(Row row, int column, Attribute value) {
		// Client-ID attributes are written as their displayed text instead of the raw value. The
		// cast below selects the Object overload rather than this one.
		if(value.isClientIDAttribute()) {
			setValueAtCell(row, column, value.getDisplayedValue());
		} else {
			setValueAtCell(row, column, (Object)value.getValue());
		}
	}

	private void setValueAtCell(Row row, int column, Object value) {
		// A null value creates no cell. Types are tested in the order Number, ShortDate, Boolean,
		// Date, and any other value is written as its string form.
		if(value != null) {
			Cell cell = row.createCell(column);
			if(value instanceof Number) {
				cell.setCellType(CellType.NUMERIC);
				cell.setCellStyle(numberCellStyle);
				cell.setCellValue(((Number)value).doubleValue());
			} else if(value instanceof ShortDate) {
				ShortDate sd = (ShortDate)value;
				GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
				// ShortDate months are 1-based while Calendar months are 0-based, so month 3
				// becomes Calendar index 2 (March). The calendar keeps the current time of day,
				// which the date-only format hides.
				calendar.set(sd.getYear(), sd.getMonth() - 1, sd.getDay());
				cell.setCellStyle(shortDateCellStyle);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(calendar);
			} else if(value instanceof Boolean) {
				cell.setCellType(CellType.BOOLEAN);
				cell.setCellStyle(booleanCellStyle);
				cell.setCellValue(((Boolean)value).booleanValue());
			} else if(value instanceof Date) {
				cell.setCellType(CellType.NUMERIC);
				cell.setCellStyle(dateCellStyle);
				cell.setCellValue((Date)value);
			} else {
				cell.setCellType(CellType.STRING);
				cell.setCellStyle(stringCellStyle);
				String s = "" + value;
				// Excel holds at most 32,767 characters per cell. Longer text is cut to 32,760
				// characters and "..." is appended, giving 32,763.
				if (s.length() > 32760) {
					s = s.substring(0, 32760) + "...";
				}
				cell.setCellValue(s);
			}
		}
	}

	/**
	 * Matches file names that end in the extension after lower-casing, so "DATA.XLS" passes for
	 * "xls". The description then reads "*xls".
	 */
	static class ExportFileFilter extends FileFilter {
		private String fileExtension;

		public ExportFileFilter(String fileExtension) {
			this.fileExtension = fileExtension;
		}

		@Override
		public boolean accept(File file) {
			return file.getName().toLowerCase().endsWith(fileExtension);
		}

		@Override
		public String getDescription() {
			return "*" + fileExtension;
		}
	}
}
