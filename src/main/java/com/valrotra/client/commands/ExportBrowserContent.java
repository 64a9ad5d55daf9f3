/*
 * Writes the tree shown in a browser view to a CSV file after the user confirms a dialog.
 * performAction only opens the dialog. okButtonPressed reads the delimiter and display flags into
 * fields, then asks the content provider for the browser, file, encoding and content tree. The
 * write methods walk that tree depth first and write one row per node. The delimiter,
 * exportAllColumns and includeStructureComparisonInfo fields are state shared by every write
 * method, so they must be set before any row is written. The file holds an optional sep= line, the
 * browser's display text, one header row built from the first root, then the rows.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.Starter;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.ColumnConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IExportBrowserContentPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.StructureComparisonDetail;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.datamodel.result.StructureComparisonResult;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 
 * exports content of visible browser as csv 
 * 
 */
public final class ExportBrowserContent extends DefaultExecutable {

	private static Logger log = Logger.getLogger( ExportBrowserContent.class );

	/**
	 * Default only until okButtonPressed replaces it with the dialog value.
	 */
	private String delimiter = ";";
	/**
	 * Set at the start of each export from the command parameter exportAllColumns (default false);
	 * when true every attribute of an entity is written, not only the visible columns.
	 */
	private boolean exportAllColumns;
	private boolean internalHeaderDisplay;
	private boolean openFile;

	/**
	 * When true, the header and every row get an extra comparison cell right after the relation
	 * cell.
	 */
	private boolean includeStructureComparisonInfo = false;
	
	/**
	 * When true (the default) the file starts with a sep= line; it is unboxed where it is read, so
	 * it must not be null.
	 */
	@CommandPlugin(required=false)
	Boolean includeDelimiter = Boolean.TRUE;

	/**
	 * Supplies the browser, target file, encoding, content tree, browser configs and attribute
	 * display strings.
	 */
	@CommandPlugin(required=true)
	IExportBrowserContentPlugin contentProvider;

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
		// The delimiter now comes only from the dialog, so a command that still sets this
		// parameter fails before any dialog is shown.
		if (context.getCommandParameter().hasParameter("csvExportDelimiter")) {
			throw new CommandException("export delimiter in parameter no longer supported");
		}
		showDialogWithoutEntity(command, context, null);
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		
		// The current field value is the fallback, so on a fresh instance the flag is false when
		// the parameter is absent.
		includeStructureComparisonInfo = context.getCommandParameter().getBooleanParameter("includeStructureComparisonInfo",includeStructureComparisonInfo);
		
		try {
			Dialog dialog = context.getDialogValues();
			
			// These fields are overwritten on every OK, so repeated exports on one instance use
			// the latest dialog choice.
			delimiter = dialog.getStringAttribute("ExportBrowserContent.csvExportDelimiter", "CORE");
			internalHeaderDisplay = dialog.getAttribute("ExportBrowserContent.internalHeaderDisplay", "CORE").getBooleanValue();
			openFile = dialog.getAttribute("ExportBrowserContent.openFile", "CORE").getBooleanValue();

			IBrowser browser = contentProvider.getBrowser(command, context);
			getFileAndExport(context, browser);
		} catch(AbortException e){
			context.setResultMessage(Translations.get("text.command.ExportBrowserContent.userAbort"));
		} catch (Exception e) {
			throw new CommandException(e);
		} 

		context.closeDialogAndFinish(null);
	}

	protected void getFileAndExport(CommandContext context, IBrowser browser)  throws  Exception {
		// An AbortException thrown while the provider picks the file ends up in the cancel branch
		// of okButtonPressed.
		File file = contentProvider.getFile(context.getCommand(), context);

		String encoding = contentProvider.getEncoding();
		
		// The writer is closed by exportContentAsCsv after the last row.
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),encoding) );
		if (includeDelimiter) {
			writeDelimiterToCsv(writer, Starter.OS);
		}
		exportContentAsCsv(writer, context, browser);
		// The file is launched only after the writer has been closed, so it is complete when
		// opened.
		if (openFile) {	
			View.launchApplication(file);
		}
	}

	/**
	 * Microsoft Excel interprets a first line sep=; as the delimiter of the current file. So sep=;
	 * means that it is a semicolon separated file. sep=tab means tab separated file.
	 * This line is written as the first line of the file.
	 */
	protected void writeDelimiterToCsv(Writer writer, String os) throws IOException {
		// For example, the delimiter ";" gives the line sep=; followed by a newline.
		writer.write("sep="+delimiter);
		writer.write("\n");
	}

	/**
	 * Writes CSV with given delimiter. The Rootelements get level 0, all children level 1, their children level 2 and so
	 * on...
	 * If not exportAllColumns, only attributes in visible columns will be exported.
	 */
	private void exportContentAsCsv(Writer writer, CommandContext context, IBrowser browser) throws CommandException {

		// Set here, before the header or any row reads it.
		exportAllColumns = context.getCommandParameter().getBooleanParameter("exportAllColumns", false );
		try {
			writer.write(browser.getDisplay() + "\n");

			IBrowser.Content[] content = contentProvider.getContent( context.getCommand(), context, browser );
			
			if(  log.isDebugEnabled() )
				for( IBrowser.Content child : content ){
					dump( browser, child, new StringUtils.Indent());
				}
					
			for(int i = 0; i < content.length; i++){
				IBrowser.Content child = content[i];
				// The column layout comes from the first root's config alone. Empty content
				// produces neither a header nor rows.
				if(i == 0){
					// header is taken from the first root element
					writeHeaderAsCsv(browser, writer, child.getHandle());
				}
				// Roots are level 0, and each deeper generation is one higher.
				writeNodeAsCsv(browser, writer, child, 0);
			}
			writer.close();
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}

	/**
	 * Logs each node's type, display text, export config and the type's own config of the same
	 * name. The enter/leave pair keeps the indentation equal to the depth.
	 */
	private void dump(IBrowser browser, IBrowser.Content child, StringUtils.Indent indenter)
	{
		EntityHandle handle = child.getHandle();
		Entity entity = handle.getEntity();
		
		BrowserConfig browserConfig  = contentProvider.getBrowserConfigForExport(browser, handle);
		BrowserConfig aliasConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(entity.getType(), browserConfig.getName());
		log.debug( indenter.get( entity.getType()+" ::: "+entity.getDisplay()+" ::: ["+browserConfig+"] / ["+aliasConfig+"]" ));
		
		IBrowser.Content[] children = child.getChildren();
		for( IBrowser.Content aChildren : children ) {
			indenter.enter();
			dump( browser, aChildren, indenter );
			indenter.leave();
		}
	}
	
	/**
	 * Pre-order, so a node's row always comes before its children's rows.
	 */
	private void writeNodeAsCsv(IBrowser browser, Writer fileWriter, final IBrowser.Content  content, int level) throws IOException {
		EntityHandle entityHandle = content.getHandle();

		// --- entity
		writeHandleAsCsv(browser, fileWriter, entityHandle, level);
		// --- children
		writeNodeChildrenAsCsv(browser, fileWriter, content, delimiter, exportAllColumns, ++level);
	}

	private void writeHandleAsCsv(IBrowser browser, Writer fileWriter, EntityHandle entityHandle, int level) throws IOException {
		// Level
		fileWriter.write(Integer.toString(level));
		fileWriter.write(delimiter);
		
		// Relation
		Entity relation = entityHandle.getRelation();
		// A node without a relation, such as a root, gets "-" in this cell.
		fileWriter.write(relation == null ? "-" : getQuotedValue( relation.getDisplay()));
		fileWriter.write(delimiter);

		if( includeStructureComparisonInfo ) {
			StructureComparisonInfo info = StructureComparisonResult.getInfo(entityHandle.getRelation(), entityHandle.getEntity());
			// An empty cell keeps the column in place when there is no comparison info.
			fileWriter.write( info == null ? "" : info.getDetail().toString() );
			fileWriter.write(delimiter);
			// A changed node gets two lines. The first holds the left attributes. The second
			// starts with three delimiters, leaving the level, relation and comparison cells
			// empty, and then holds the right attributes. The return skips the node's own
			// attributes.
			if( info != null && info.getDetail()==StructureComparisonDetail.CHANGED ) {
				writeHandleAttributesAsCsv(browser, fileWriter, new EntityHandle(info.getLeft()));
				fileWriter.write("\n");
				fileWriter.write(delimiter);
				fileWriter.write(delimiter);
				fileWriter.write(delimiter);
				writeHandleAttributesAsCsv(browser, fileWriter, new EntityHandle(info.getRight()));
				fileWriter.write("\n");
				return;
			}
		}
		
		writeHandleAttributesAsCsv(browser, fileWriter, entityHandle);
		
		// EOL
		fileWriter.write("\n");		
	}

	private void writeHandleAttributesAsCsv(IBrowser browser, Writer fileWriter, EntityHandle entityHandle) throws IOException {
		// attributes
		if(exportAllColumns){
			// Export all columns
			Iterator<Attribute> iter = entityHandle.getEntity().getAttributeIterator();
			while(iter.hasNext()) {
				Attribute attribute = iter.next();
				// A null attribute leaves an empty cell, and the delimiter below is still written
				// so later cells keep their positions.
				if(attribute != null)
					fileWriter.write(getQuotedValue(attribute.getStringValue()));
				fileWriter.write(delimiter);
			}
		}
		else{
			// export only visible columns
			BrowserConfig browserConfig = contentProvider.getBrowserConfigForExport(browser, entityHandle);
						
			ColumnConfig[] columnConfigs = browserConfig.getAllColums();
			for(ColumnConfig columnConfig : columnConfigs){
				if(columnConfig.isVisible()){
					Attribute attribute = entityHandle.getAttribute(columnConfig.getAttribute());
					if(attribute != null){
						// The provider formats the value; it is not quoted here.
						fileWriter.write(contentProvider.getAttributeStringValue(attribute, columnConfig.getColumnAttributeType()));
					}else{
						// fall back to the column of the same name in the type's own browser config
						BrowserConfig typeConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(entityHandle.getEntity().getType(), browserConfig.getName());
						// The fallback needs a type config and a non-blank column name; otherwise
						// the cell stays empty.
						if(typeConfig != null && columnConfig.getColumnName() != null && !columnConfig.getColumnName().trim().isEmpty()){
							ColumnConfig aliasConfig = typeConfig.getColumnConfig(columnConfig.getColumnName());
							if(aliasConfig != null){
								attribute = entityHandle.getAttribute(aliasConfig.getAttribute());
								if(attribute != null){
									fileWriter.write(contentProvider.getAttributeStringValue(attribute, aliasConfig.getColumnAttributeType()));
								}
							}
						}

					}
					// Written for every visible column even when no value was found, so each row
					// has one cell per visible column plus a trailing delimiter.
					fileWriter.write(delimiter);
				}
			}
		}
	}

	private void writeNodeChildrenAsCsv(IBrowser browser, Writer fileWriter, final IBrowser.Content  content, String delimiter, boolean exportAllColumns, int level) throws IOException {
		IBrowser.Content[] children = content.getChildren();

		for(IBrowser.Content child : children){
			// Children are written at the level already raised by writeNodeAsCsv, recursing to any
			// depth.
			writeNodeAsCsv(browser, fileWriter, child, level);
		}

	}

	/**
	 * Mirrors the row layout: level, relation, optional comparison cell, then the attribute
	 * columns.
	 */
	private void writeHeaderAsCsv(IBrowser browser, Writer fileWriter, EntityHandle entityHandle) throws IOException {
		//level info, relationId
		fileWriter.write(Translations.get("text.command.ExportBrowserContent.level"));
		fileWriter.write(delimiter);
		fileWriter.write(Translations.get("text.command.ExportBrowserContent.relation"));
		fileWriter.write(delimiter);

		if(includeStructureComparisonInfo) {
			StructureComparisonResult.getInfo(entityHandle.getRelation(), entityHandle.getEntity());
			fileWriter.write("ComparisonInfo");
			fileWriter.write(delimiter);
		}
		
		// attributes
		if(exportAllColumns){
			// Export all columns
			Iterator<Attribute> iter = entityHandle.getEntity().getAttributeIterator();
			while(iter.hasNext()){
				Attribute attribute = iter.next();
				if(attribute != null)
					fileWriter.write(getQuotedValue(attribute.getName()));
				fileWriter.write(delimiter);
			}
		}
		else{
			// export only visible columns
			BrowserConfig browserConfig = contentProvider.getBrowserConfigForExport(browser, entityHandle);
			ColumnConfig[] columnConfigs = browserConfig.getAllColums();
			for(ColumnConfig columnConfig : columnConfigs){
				if(columnConfig.isVisible()){
					// Uses the same visible-column filter as the rows, so the header and the rows
					// have equal cell counts under the same config.
					fileWriter.write(getHeaderValue(browserConfig, columnConfig));
					fileWriter.write(delimiter);
				}
			}
		}
		// EOL
		fileWriter.write("\n");
	}

	/**
	 * get the column header
	 */
	protected String getHeaderValue(BrowserConfig browserConfig, ColumnConfig columnConfig) {
		// Internal mode shows the attribute type name; otherwise the column's display text for the
		// current client is used.
		return getQuotedValue(internalHeaderDisplay ? columnConfig.getColumnAttributeType().getName() :
			columnConfig.getColumnDisplay(browserConfig, ServerApi.getClient() ));
	}

	/**
	 * quotes the value for csv, inner quotes are doubled
	 */
	private String getQuotedValue(String value) {
		// For example, say "hi" becomes "say ""hi""" with the outer quotes; value must be non-null
		// because replaceAll is called on it.
		return new StringBuilder("\"").append(value.replaceAll("\"", "\"\"")).append("\"").toString();
	}
	
}
