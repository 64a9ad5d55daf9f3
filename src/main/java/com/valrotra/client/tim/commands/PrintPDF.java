/*
 * Renders one PDF per source entity through a server report service, merges them into a single
 * temporary PDF and prints it. performAction shows the dialog, or goes straight to okButtonPressed
 * in non-interactive mode. okButtonPressed writes the files into a folder named after serviceName
 * inside the view directory, getting file names from the plugin and rendering through
 * CreatePDF.generatePdf. printPDFFiles merges the files through mergeFiles and prints the result.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tim.commands.plugins.IPrintPDF;
import com.valrotra.client.tim.commands.plugins.PrintTimesheetPDF;
import com.valrotra.client.webservice.CommandException;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFMergerUtility;

/**
 * Generates a PDF file of the selected objects and prints the PDFs in a single
 * document.
 */

public class PrintPDF extends DefaultExecutable {
	/**
	 * Report service name, also used as the output folder name; it defaults to ReportTimeSheet.
	 */
	@CommandPlugin
	public String serviceName = "ReportTimeSheet";
	/**
	 * Supplies each output file name from the entity handle and context; it defaults to
	 * PrintTimesheetPDF.
	 */
	@CommandPlugin(required = true)
	public IPrintPDF plugin = new PrintTimesheetPDF();

	public void performAction(Command command, CommandContext context) throws CommandException {
		// Non-interactive runs skip the dialog, so whatever dialog values the context already
		// holds are passed on.
		if(!context.isNonInteractive()) {
			showDialogWithEntity(command, context, serviceName);
		} else {
			okButtonPressed(command, context);
		}
	}

	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		List<File> files = new ArrayList<File>();
		File pdfDir = new File(Application.instance().getViewDirectory(), serviceName);
		// mkdirs also creates any missing parent folders of the service folder.
		if (!pdfDir.exists()) pdfDir.mkdirs();
		
		for (EntityHandle handle : context.getCommandParameter().getSourceHandles()) {
			try {
				// An IO error on any entity stops the loop; files already written stay on disk and
				// nothing is printed.
				files.add(CreatePDF.generatePdf(handle.getEntity(), context.getDialogValues(),
						new File(pdfDir, plugin.getFileName(handle, context)), serviceName));
			} catch (IOException e) {
				throw new CommandException(e.getMessage(), e);
			}
		}

		printPDFFiles(files.toArray(new File[0]));

		// The list of generated files is passed on as the command result.
		context.closeDialogAndFinish(files);
	}

	public static void printPDFFiles(File[] files) throws CommandException {
		File merged = mergeFiles(files);
		PrinterJob printJob = PrinterJob.getPrinterJob();
		// The print job takes its name from the merged temp file.
		printJob.setJobName(merged.getName());
		try {
			PDDocument document = PDDocument.load(merged);
			document.print(printJob);
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}

	/**
	 * Sources are merged in the order given, so pages follow the order of the source handles.
	 */
	private static File mergeFiles(File[] files) throws CommandException {
		PDFMergerUtility merger = new PDFMergerUtility();
		for (File file: files) {
			merger.addSource(file);
		}
		try {
			// The merged output goes to a temporary view file named merged.pdf, and any failure
			// while merging is wrapped in a CommandException.
			File temp = Application.instance().createTempViewFile("merged.pdf");
			FileOutputStream out = new FileOutputStream(temp);
			merger.setDestinationStream(out);
			merger.mergeDocuments();
			out.close();
			return temp;
		} catch(Exception e) {
			throw new CommandException(e);
		}
	}
}
