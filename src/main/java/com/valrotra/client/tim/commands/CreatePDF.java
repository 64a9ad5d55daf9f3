/*
 * Produces a timesheet PDF in four steps. The dialog collects report options, and the server's
 * ReportTimeSheet object service returns the PDF bytes. generatePdf writes them to a file in a
 * timesheets folder under the application's view directory, named by buildSheetFileName.
 * getPDFForEntity runs this command for one entity and returns the File its execution yields.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.result.ObjectResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 *                Command that executes the create PDF method at
 *                ObjectService
 * 
 */
public class CreatePDF extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context)
			throws CommandException {

		showDialogWithEntity(command, context, "ReportTimeSheet");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context)
			throws CommandException {

		Entity entity;
		Dialog dialog;

		try {

			entity = context.getEntity();
			dialog = context.getDialogValues();

			String fileName = buildSheetFileName(entity, dialog);

			File sheetDir = new File(Application.instance().getViewDirectory(),
					"timesheets");
			// The folder is created on first use, together with any missing parent folders.
			if (!sheetDir.exists())
				sheetDir.mkdirs();

			final File pdfFile = new File(sheetDir, fileName);

			generatePdf(entity, dialog, pdfFile, "ReportTimeSheet");

			context.closeDialogAndFinish(pdfFile);

		} catch (IOException e) {
			// Only an IOException is turned into a failed command here; a CommandException from
			// the service call propagates to the caller.
			context.commandFailed(e);
		}
	}

	/**
	 * generates a pdf file in the specified target
	 */
	public static File generatePdf(Entity entity, Dialog dialog,
			File pdfFile, String serviceName) throws CommandException,
			IOException {
		// The file is emptied by deleting and recreating it before the call. If the service
		// returns null, an empty file is still returned.
		if (pdfFile.exists()) {
			pdfFile.delete();
		}
		pdfFile.createNewFile();

		ObjectResult result = (ObjectResult) ServerApi.getClient()
				.callObjectService(ObjectResult.class, serviceName,
						entity.getType(), entity, new Object[] {dialog});

		if (result != null) {
			FileOutputStream stream = new FileOutputStream(pdfFile);
			stream.write(result.getValue().getByteArrayValue());
			stream.close();
		}

		return pdfFile;
	}

	/**
	 * creates the Filename for the timesheet pdf
	 */
	public static String buildSheetFileName(Entity entity, Dialog dialog) {
		String user = entity.getStringAttribute("SheetUserName");
		String year = entity.getStringAttribute("Year");
		String week = entity.getStringAttribute("WeekOfYear");
		// Single-digit weeks are zero-padded. For example, user "x y", Year "10", WeekOfYear "7"
		// and ProjectName "P/1" give "x y-10-07-P/1.pdf", which the replace turns into
		// "x_y-10-07-P_1.pdf".
		if (week != null && week.trim().length() < 2)
			week = "0" + week;
		String signature = dialog.getStringAttribute("ProjectName", "BASE");
		// Any missing attribute appears as the text "null" in the name through string
		// concatenation.
		String fileName = user + "-" + year + "-" + week + "-" + signature
				+ ".pdf";
		fileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
		return fileName;
	}

	/**
	 * creates pdf for complete week sheet according to the given entity -
	 * timesheet
	 * 
	 * @param e the timesheet entity
	 * @throws CommandException
	 */
	public static File getPDFForEntity(Entity e)
			throws CommandException {
		Command c = CommandFactory.getInstance().get(
				"CreatePDF", e.getType(), "");
		c.getParameter().setSourceHandles(new EntitySelection(EntityHandle.createHandle(e)));
		// The command's result value is cast to File; okButtonPressed supplies it by finishing
		// with the written file.
		Object val = c.execute().getValue();
		return (File) val;
	}

}
