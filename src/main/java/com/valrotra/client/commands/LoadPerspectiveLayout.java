/*
 * Restores the docking layout of the current perspective as chosen by the action field. It can
 * load from the server entry, from the client or from a file, reload from the server with a
 * fallback to the client, or reset. The public static helpers can also be called directly, and
 * their shorter overloads all pass false for includeCompositeViews. Server loading looks up the
 * perspective's entry in the "PerspectiveLayout" startup profile, then decodes and applies its
 * Base64 data on the Swing thread. After a successful dispatch the perspective's views are
 * activated and the command finishes.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.ICompositeView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.gui.views.Views;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Collection;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

/**
 * Loads, reloads or resets the layout of the current perspective.
 */
public final class LoadPerspectiveLayout extends DefaultExecutable
{
	private static Logger log = Logger.getLogger(LoadPerspectiveLayout.class);

	/**
	 * One of reload, loadFromServer, loadFromClient, loadFromFile or reset; any other value throws
	 * a CommandException after the perspective check.
	 */
	@CommandPlugin (required = false)
	private String action = "loadFromServer";

	/**
	 * Defaults to true here, while the static helpers' shorter overloads pass false.
	 */
	@CommandPlugin (required = false)
	private Boolean includeCompositeViews = true;

	@Override
	public void performAction(Command command, CommandContext commandContext) throws CommandException
	{
		final IPerspective perspective = Application.instance().getCurrentPerspective();
		if(perspective == null) {
			log.warn("No current perspective found");
			commandContext.commandCanceled();
			return;
		}

		if(action.equals("reload")) {
			reloadLayout(perspective, includeCompositeViews);
		}
		else if(action.equals("loadFromServer")) {
			loadLayoutFromServer(perspective, false, includeCompositeViews);
		}
		else if(action.equals("loadFromClient")) {
			loadLayoutFromClient(perspective, includeCompositeViews);
		}
		else if(action.equals("loadFromFile")) {
			// A "file" parameter takes precedence; otherwise the user picks a file, and cancelling
			// the chooser cancels the command.
			File fileToLoad = getFileToLoad(command);
			if(fileToLoad == null) {
				commandContext.commandCanceled();
				return;
			}
			loadLayoutFromFile(perspective, fileToLoad, includeCompositeViews);
		}
		else if(action.equals("reset")){
			resetLayout(perspective, includeCompositeViews);
		}
		else {
			throw new CommandException("Unknown action: " + action);
		}

		// A server load only queues its work on the Swing thread, so activation can run before
		// that layout is applied.
		ViewUtils.activateViews(perspective);
		commandContext.commandFinished();
	}

	private File getFileToLoad(Command command) {
		File file = (File)command.getParameter().getParameter("file");
		if(file != null) {
			return file;
		}

		if (GuiSettings.getLayoutFileChooser().showOpenDialog(Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return GuiSettings.getLayoutFileChooser().getSelectedFile();
	}

	public static void resetLayout(final IPerspective perspective) {
		resetLayout(perspective, false);
	}

	public static void resetLayout(final IPerspective perspective, boolean includeCompositeViews) {
		perspective.resetLayout(true);
	}

	public static void loadLayoutFromClient(final IPerspective perspective) {
		loadLayoutFromClient(perspective, false);
	}

	public static void loadLayoutFromClient(final IPerspective perspective, boolean includeCompositeViews) {
		perspective.loadLayout(includeCompositeViews);
	}

	public static void loadLayoutFromFile(final IPerspective perspective, final File fileToLoad) {
		loadLayoutFromFile(perspective, fileToLoad, false);
	}

	/**
	 * Loads the perspective layout from the file, then, if asked, each composite view with a
	 * persisted layout from a file that ViewUtils derives from the same file and that view. An
	 * IOException is logged and skips the composite views that remain.
	 */
	public static void loadLayoutFromFile(final IPerspective perspective, final File fileToLoad, boolean includeCompositeViews) {
		try {
			perspective.loadLayout(fileToLoad);
			if(includeCompositeViews) {
				Views compositeViews = perspective.getCompositeViewsWithPersistLayout();
				for(IView curView : compositeViews.getViews()) {
					ICompositeView curCompositeView = (ICompositeView)curView;
					File compositeViewLayoutFile = ViewUtils.getLayoutFilenameForComposite(fileToLoad, curCompositeView);
					curCompositeView.loadLayout(compositeViewLayoutFile);
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	public static void reloadLayout(IPerspective perspective) throws CommandException {
		reloadLayout(perspective, false);
	}

	/**
	 * Falls back to the client layout only when no server entry exists; an entry whose data fails
	 * to apply still counts as found.
	 */
	public static void reloadLayout(IPerspective perspective, boolean includeCompositeViews) throws CommandException {
		if (!loadLayoutFromServer(perspective, false, includeCompositeViews)) {
			loadLayoutFromClient(perspective, includeCompositeViews);
		}
	}

	public static boolean loadLayoutFromServer(final IPerspective perspective) throws CommandException {
		return loadLayoutFromServer(perspective, false, false);
	}

	public static boolean loadLayoutFromServer(final IPerspective perspective, final boolean firstActivate) throws CommandException {
		return loadLayoutFromServer(perspective, firstActivate, false);
	}

	public static boolean loadLayoutFromServer(final IPerspective perspective, final boolean firstActivate, final boolean includeCompositeViews) throws CommandException {
		final Entity entity = getLayoutEntity(perspective.getPerspectiveName());
		// The entity is looked up on the calling thread, while decoding, applying and composite
		// loading run in this Runnable on the Swing thread.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				if (entity != null)
				{
					String data = entity.getStringAttribute("Data");
					// The stored Data is Base64 text; it is decoded to bytes and handed as a
					// stream to the dockable view manager.
					ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(data.getBytes()));
					boolean success = perspective.getDockableViewManager().loadLayoutFrom(in, firstActivate);
					if (success)
					{
						if (log.isDebugEnabled())
						{
							log.debug("successfully loaded layout for " + perspective + " from server");
						}
					}
					else
					{
						log.warn("unable to load layout for " + perspective + " from server");
					}
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.debug("unable to load layout for " + perspective + " from server, no config item found");
					}
				}
				// Composite views load their server layouts even when the perspective itself had
				// no entry.
				if(includeCompositeViews) {
					Views compositeViews = perspective.getCompositeViewsWithPersistLayout();
					Collection<IView> allViews = compositeViews.getViews();
					for(IView curView : allViews) {
						((ICompositeView)curView).loadLayoutFromServer();
					}
				}
			}
		};

		SwingThreadRunner.invokeLater(r);

		// Reports only whether an entry was found, not whether the queued load succeeded.
		return entity != null;
	}

	public static Entity getLayoutEntity(final String name)
	{
		Entity [] layouts = (Entity[]) Application.instance().getStartupConfigurationProfiles().get("PerspectiveLayout");
		// Every entry is scanned without stopping, so with duplicate names the last match wins; a
		// missing profile or no match gives null.
		Entity entity = null;
		if (layouts != null)
		{
			for (Entity layout : layouts)
			{
				if (layout.getStringAttribute("Name").equals(name))
					entity = layout;
			}
		}

		return entity;
	}

}
