/*
 * Saves the current perspective's docking layout either on the server or in a file, chosen by the
 * action plugin field. The server path first stores the perspective's cloned views as a
 * "ClonedViews" item, then the Base64-encoded docking layout as a "PerspectiveLayout" item, and
 * then lets each composite view with persisted layout store its own; server replies go to
 * ConfigItemUpdateHandler. The file path writes the perspective layout to one file and each
 * composite layout to a file derived from it.
 */
package com.valrotra.client.commands;

import com.veltaren.client.kernel.ConfigItemUpdateHandler;
import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.views.Views;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.docking.DockingManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Collection;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

/**
 * Store the current layout on the server.
 */
public final class StorePerspectiveLayout extends DefaultExecutable
{
	private static Logger log = Logger.getLogger(StorePerspectiveLayout.class);

	/**
	 * Optional plugin setting; "storeOnServer" and "storeInFile" are accepted, any other value
	 * makes performAction throw a CommandException.
	 */
	@CommandPlugin(required=false)
	private String action = "storeOnServer";
	
	/**
	 * Optional plugin setting; when true, composite views that persist their layout are saved as
	 * well.
	 */
	@CommandPlugin(required=false)
	private Boolean includeCompositeViews = Boolean.TRUE;
	
	@Override
	public void performAction( Command command, CommandContext context) throws CommandException
	{
		IPerspective perspective = Application.instance().getCurrentPerspective();
		// Without a current perspective the command is canceled instead of finished.
		if ( perspective == null )
		{
			log.warn("No current perspective found");
			context.commandCanceled();
			return;
		}
		
		if (action.equals("storeOnServer")){
			storeLayoutOnServer(includeCompositeViews);
		}else if(action.equals("storeInFile")){
			File file = getFileToStore(command);
			// A null file means the save dialog was not approved, so nothing is written and the
			// command is canceled.
			if ( file == null )
			{
				context.commandCanceled();
				return;
			}
			storeLayoutInFile(perspective, file, includeCompositeViews);
		}else{
			throw new CommandException("Unknown action: " + action);
		}
		
		context.commandFinished();
	}

	/**
	 * An IOException here is only logged, so performAction still reports the command as finished.
	 */
	private void storeLayoutInFile(final IPerspective perspective, File file, boolean includeCompositeViews) {
		try
		{
			if ( log.isDebugEnabled() )
			{
				log.debug("storing layout for "+
						perspective+
						" in file "+
						file);
			}
			perspective.getComposite().saveLayout( file );
			if ( includeCompositeViews )
			{
				Views compositeViews = perspective.getCompositeViewsWithPersistLayout();
				for ( IView view : compositeViews.getViews() )
				{
					ICompositeView composite = (ICompositeView)view;
					// Each composite view's layout file name is derived from the chosen file by
					// ViewUtils.
					File compositeLayoutFile = ViewUtils.getLayoutFilenameForComposite( file, composite );
					composite.saveLayout( compositeLayoutFile );
				}
			}
		}
		catch (IOException e)
		{
			log.error( e.getMessage(), e );
		}
	}
	
	/**
	 * A "file" command parameter wins; otherwise the layout file chooser is shown, and null is
	 * returned unless the user approves it.
	 */
	private File getFileToStore(Command command)
	{
		File file = (File)command.getParameter().getParameter("file");
		if (file != null){
			return file;
		}

		if (GuiSettings.getLayoutFileChooser().showSaveDialog(Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION )
		{
			return null;
		}
		return GuiSettings.getLayoutFileChooser().getSelectedFile();
	}
	
	/**
	 * Server store that always includes composite views.
	 */
	public static void storeLayoutOnServer() throws CommandException
	{
		storeLayoutOnServer( true );
	}
	
	/**
	 * Reads the current perspective itself instead of taking it as an argument; an IOException
	 * from any step is rethrown wrapped in a CommandException.
	 */
	public static void storeLayoutOnServer(boolean includeCompositeViews) throws CommandException
	{
		try
		{
			IPerspective perspective = Application.instance().getCurrentPerspective();
			String perspectiveLayoutName = perspective.getPerspectiveName();
			if ( log.isDebugEnabled() )
			{
				log.debug("storing layout for "+
						perspective+
						" on server as "+
						perspectiveLayoutName);
			}
			
			// get the cloned views
			ConfigItemObject cvc = getClonedViewsConfig( perspective );
			// store the configuration
			ConfigItemUpdateHandler.storeClonedViewsInProfiles( ServerApi.getClient().storeClientConfig( cvc ) );

			DockingManager dockingManager = Application.instance().getDesktop().getDockingManager();
			// The perspective name is passed both as the layout name and as the text for the
			// description.
			storeLayoutOnServer(dockingManager, perspectiveLayoutName, perspectiveLayoutName, true);
			if ( includeCompositeViews )
			{
				Views compositeViews = perspective.getCompositeViewsWithPersistLayout();
				for ( IView view : compositeViews.getViews() )
				{
					ICompositeView compositeView = (ICompositeView)view;
					compositeView.storeLayoutOnServer();
				}
			}
		}
		catch (IOException e)
		{
			throw new CommandException(e);
		}
	}
	
	/**
	 * Writes the docking layout into memory, Base64-encodes the bytes and stores them with an
	 * empty original hash; isPerspectiveLayout picks the config type and the description key and
	 * is also handed to storeLayoutInProfiles.
	 */
	public static void storeLayoutOnServer(DockingManager dockingManager, String name, String description, boolean isPerspectiveLayout) throws IOException, CommandException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dockingManager.saveLayoutTo(out);
		ConfigItemObject d = new ConfigItemObject();
		String value = new String(Base64.getEncoder().encode(out.toByteArray()));
		d.setName(name);
		d.setData(value);
		d.setOriginalHash("");
		d.setConfigType(isPerspectiveLayout ? "PerspectiveLayout" : "CompositeLayout");
		d.setDescription(Translations.get(isPerspectiveLayout ? "text.configitem.perspectivelayout.description" : "text.configitem.compositelayout.description",
				description));
		ConfigItemUpdateHandler.storeLayoutInProfiles( ServerApi.getClient().storeClientConfig(d), isPerspectiveLayout);
	}
	
	/**
	 * Copies the "clone_data" child of each cloned view's configuration node under a "clonedViews"
	 * list node, in the collection's order; with no cloned views the item is still built, holding
	 * an empty list.
	 */
	private static ConfigItemObject getClonedViewsConfig( IPerspective perspective )
	{
		Collection<IView> clonedViews = ViewUtils.getCurrentClonedViews( perspective );
		ListNode node = new ListNode("clonedViews");
		ConfigItemObject cvc = new ConfigItemObject();
		cvc.setName( perspective.getPerspectiveName() );
		cvc.setOriginalHash("");
		cvc.setConfigType("ClonedViews");
		cvc.setDescription(Translations.get("text.configitem.clonedview.description", perspective.getPerspectiveName()));
		for (IView view : clonedViews)
		{
			node.addChild( view.getCfgNode().getChild("clone_data").copy( node ) );
		}
		cvc.setData(CfgTools.toString(node));
		
		return cvc;
	}
}
