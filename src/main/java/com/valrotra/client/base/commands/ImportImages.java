/*
 * Opens the "ImportImages" dialog and, on OK, creates one Image entity per .gif, .png or .jpg file
 * in the entered IconDirectory. Each entity gets a FileName made of the RelativePath value
 * followed by the file name, plus the loaded image data. A file whose load or create throws
 * IOException is logged and skipped, so the other files are still imported.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ImageAttribute;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ImportImages extends DefaultExecutable {

	private static Logger log = Logger.getLogger(ImportImages.class);

	public void performAction(Command command, CommandContext context) throws CommandException {
		showDialogWithoutEntity(command, context, "ImportImages");
	}

	public void okButtonPressed(Command command, CommandContext context) throws CommandException {
		final Dialog attributes = context.getDialogValues();
		String dir = attributes.getStringAttribute("IconDirectory", command.getCommandEntityType().getSystem());
		String rel = attributes.getStringAttribute("RelativePath", command.getCommandEntityType().getSystem());

		// listFiles returns null if dir is not a readable directory, in which case nothing is
		// imported.
		File[] images = new File(dir).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// The check ignores case through English lowercasing, so "LOGO.PNG" matches, and
				// the fixed locale keeps locale-specific case rules such as the Turkish dotted i
				// out of the comparison.
				return (pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".gif") || pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".png") || pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".jpg"));
			}

		});
		if (images == null) {
			images = new File[0];
		}

		for (int i = 0; i < images.length; i++) {
			// Progress is reported before each file, so the counts run from 0 to length minus one.
			showProgressCount(i, images.length, new Entity());
			File image = images[i];
			Dialog d = new Dialog();
			// Example: RelativePath "icons/" and file "a.png" give "icons/a.png"; no separator is
			// added between the two parts.
			Attribute name = new Attribute("FileName", command.getCommandEntityType().getSystem(), rel + image.getName(), true);
			d.addAttribute(name);
			ImageAttribute im = new ImageAttribute();
			try {
				im.load(image);
				Attribute data = new Attribute("Image", command.getCommandEntityType().getSystem(), im, true);
				d.addAttribute(data);
				ServerApi.getClient().create(EntityType.getInstance(command.getCommandEntityType().getSystem(), "Image"), d);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		context.commandFinished();
	}

}
