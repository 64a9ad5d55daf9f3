/*
 * Produces an order invoice PDF for a date range. performAction shows the
 * OrderInvoiceReport.report dialog. okButtonPressed proposes a file name built from the dialog's
 * order title and From/To dates, then asks the user where to save. The server renders the PDF
 * through OrderInvoiceReport.reportPdf, and the bytes are written to the chosen file, which is
 * then opened. generatePdf and buildReportFileName are static and need only their arguments, not a
 * command instance.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.View;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.ObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class OrderInvoiceReport extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {
		showDialogWithoutEntity(command, context, "OrderInvoiceReport.report");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {
		RememberDirectoryFileChooser chooser = new RememberDirectoryFileChooser(
				context, "");
		// Only PDF files are offered, and the proposed name is set before the save dialog opens.
		chooser.setFileFilter(new FileNameExtensionFilter("PDF (*.pdf)", "pdf"));
		chooser.setSelectedFile(new File(buildReportFileName(context
				.getDialogValues())));

		// Any outcome other than approve, such as cancel, cancels the command with nothing
		// written.
		if (JFileChooser.APPROVE_OPTION != chooser
				.showSaveDialog(Application.instance().getFrame())) {
			context.commandCanceled();
			return;
		}
		// An existing file is refused here, so generatePdf's delete branch is never reached from
		// this command.
		if (chooser.getSelectedFile().exists()) {
			throw new CommandException("File already exists!");
		}

		File f;
		try {
			f = generatePdf(command.getCommandEntityType(),
					context.getDialogValues(), chooser.getSelectedFile(),
					"OrderInvoiceReport.reportPdf");
			// Opens the written file in its associated application; IO errors are rethrown as a
			// CommandException with the same message.
			View.launchApplication(f);
		} catch (IOException e) {
			throw new CommandException(e.getMessage(), e);
		}

		context.closeDialogAndFinish(null);
	}

	public static File generatePdf(EntityType type, Dialog dialog,
			File pdfFile, String serviceName) throws CommandException,
			IOException {
		// An existing file is deleted and an empty one created before the server call, so a
		// failing call leaves an empty file at that path.
		if (pdfFile.exists()) {
			// overwrite by default
			pdfFile.delete();
		}
		pdfFile.createNewFile();

		ObjectResult result = ServerApi.getClient().callTypeService(
				ObjectResult.class, serviceName, type,
				new Object[] { dialog });

		// A null result keeps the empty file; otherwise the byte array from the result's value is
		// written into it.
		if (result != null) {
			FileOutputStream out = new FileOutputStream(pdfFile);
			out.write(result.getValue().getByteArrayValue());
			out.close();
		}

		return pdfFile;
	}

	/**
	 * Builds OrderTitle-from--to.pdf, with both dates formatted dd-MM-yyyy in the default time
	 * zone.
	 */
	public static String buildReportFileName(Dialog dialog) {
		ShortDate from = dialog.getAttribute("From", "BASE")
				.getShortDateValue();
		ShortDate to = dialog.getAttribute("To", "BASE")
				.getShortDateValue();

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

		String order = dialog.getStringAttribute("OrderTitle", "BASE");

		String result = order + "-"
				+ formatter.format(from.getInterpretedDate(TimeZone.getDefault()))
				+ "--"
				+ formatter.format(to.getInterpretedDate(TimeZone.getDefault()))
				+ ".pdf";

		// Every character other than letters, digits, dot and hyphen becomes an underscore, so
		// "Order A/1" turns into "Order_A_1". A null title appears as "null".
		result = result.replaceAll("[^a-zA-Z0-9.-]", "_");

		return result;
	}
}
