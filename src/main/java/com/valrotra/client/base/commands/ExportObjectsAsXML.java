/*
 * Exports the selected entities into one UTF-8 XML file chosen by the user. The chooser is
 * filtered on xml, and a name that does not end in xml gets ".xml" appended. The IDs of all
 * context entities go to "IDataExport.exportObjects" along with the client's file server info. The
 * first file in the returned list is then downloaded to the chosen path through a file transfer
 * client.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.fileserver.FileTransferClient;
import com.valrotra.client.gui.dialog.fields.ExampleFileFilter;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.result.FileListResult;
import com.valrotra.tools.translator.Translations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;

public class ExportObjectsAsXML extends DefaultExecutable {

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException {
			JFileChooser chooser = new RememberDirectoryFileChooser(context, "DumpDatabaseToXml",Translations.get("command.ExportObjectsToDisk.dialog.title"));
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension("xml");
			chooser.setFileFilter(filter);
			if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(Application.instance().getFrame())) {
				context.commandCanceled();
				return;
			}
			File f = chooser.getSelectedFile();
			// The check ignores case using the English locale, so "Data.XML" is kept while "data"
			// becomes "data.xml". A name such as "myxml" also ends in xml and is kept unchanged.
			if(!f.getName().toLowerCase(Locale.ENGLISH).endsWith("xml")){
				f = new File(f.getParent(), f.getName()+".xml");
			}

			try {
				List<ClientIDAttribute> ids = new ArrayList<ClientIDAttribute>();
				for (EntityHandle entityHandle : context.getEntityHandles()) {
					ids.add(entityHandle.getEntity().getID());
				}
				FileListResult result = (FileListResult) ServerApi.getClient().callTypeService(FileListResult.class, "IDataExport.exportObjects", command.getCommandEntityType(), "UTF-8", ids, ServerApi.getClient().getFileServerInfo());
				FileTransferClient client = ServerApi.getClient().createFileTransferClient();
				// Only the first file of the result is downloaded, and it is written to the
				// possibly renamed file f.
				client.download(result.getValue()[0], f);

			} catch (Exception e) {
				context.commandFailed(e);
				return;
			}

			context.commandFinished();
	}

}
