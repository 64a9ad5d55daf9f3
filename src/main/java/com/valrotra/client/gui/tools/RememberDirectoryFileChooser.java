package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.Starter;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.tools.translator.Translations;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

/**
 * This class extends JFileChooser and provides functionality such that 
 * the current directory is retained after the dialog has been closed.
 *
 */
public class RememberDirectoryFileChooser extends JFileChooser {
	
	private static final Logger log = Logger.getLogger(RememberDirectoryFileChooser.class);
	
	private final String name;

	/**
	 * When you are creating a RememberDirectoryFileChooser to be called from an action,
	 * you can pass the commandcontext and it will retrieve a parameter that is the 
	 * key value for getting the remembered directory from the application settings.
	 * It also retrieves a parameter from the context to set the title of the dialog.
	 * This constructor should be used only from commands.
	 * 
	 * @param context
	 */
	public RememberDirectoryFileChooser(CommandContext context, String name)
	{
		// The key falls back to the given name and the title to null when the context lacks those
		// parameters.
		this(context.getParameter("fileChooserKey", name),
			 context.getParameter("fileChooserTitle", null),
			 getFileChooserDirParameter(context));
	}

	/**
	 * When you are creating a RememberDirectoryFileChooser to be called from an action,
	 * you can pass the commandcontext and it will retrieve a parameter that is the 
	 * key value for getting the remembered directory from the application settings.
	 * It also retrieves a parameter from the context to set the title of the dialog.
	 * This constructor should be used only from commands.
	 * 
	 * @param context
	 */
	public RememberDirectoryFileChooser(CommandContext context, String name, String title)
	{
		this(context.getParameter("fileChooserKey", name),
			 context.getParameter("fileChooserTitle", title),
			 getFileChooserDirParameter(context));
	}
	
	/**
     * Creates new instance of setting-remember-file-chooser
     * @param name  Name of settings-entry
     */
	public RememberDirectoryFileChooser(String name, String dialogTitle)
	{
		this(name, dialogTitle, null);
	}

	/**
     * Creates new instance of setting-remember-file-chooser
     * @param name  Name of settings-entry
     * @param defaultDir The default directory which is used if there is no setting
     */
	public RememberDirectoryFileChooser(String name, String dialogTitle, String defaultDir)
	{
		super();
		//set settings name
		this.name = name;
		if(dialogTitle != null){
			this.setDialogTitle(Translations.get(dialogTitle));
		}
		//get path of last opened file from settings, if nothing is 
		//in the settings the default or application directory is set
		try
		{
			Application app = Application.instance();
			// A stored setting for this name wins over the default directory, and the application
			// home is used only when no default is given.
			File dir = new File(app.getSetting(name, defaultDir == null ? app.getIrisHome().getAbsolutePath() : defaultDir));
			setCurrentDirectory(dir);
		}
		catch(Exception e) {
			// Failure to read the setting is logged and the chooser keeps the JFileChooser default
			// directory, so construction never fails here.
			log.error(e.getMessage(),e);
		}
		
	}
	
	@Override
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		// The directory is stored after the dialog closes, whatever the result, so a cancelled
		// dialog still remembers where the user browsed.
		int result = super.showDialog(parent, approveButtonText);
		try
		{
			// Storing is a local setting under the same name that the constructor reads, so the
			// next chooser with this name starts here.
			Application.instance().setLocalSetting(name, getCurrentDirectory().getAbsolutePath());
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * When opening a save dialog, the current directory is saved
	 * in the application settings
	 */
	public int showSaveDialog(Component parent) 
	   throws HeadlessException
    {
		// Saved regardless of approve or cancel, and a storage error is only logged so the dialog
		// result is still returned.
		int result = super.showSaveDialog(parent);
		try
		{
			Application.instance().setLocalSetting(name, getCurrentDirectory().getAbsolutePath());
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * When opening an open dialog, the current directory is saved
	 * in the application settings
	 */
	public int showOpenDialog(Component parent) 
	   throws HeadlessException
    {
		// Same remember-on-close rule as the save dialog; the result reaches the caller even when
		// storing fails.
		int result = super.showOpenDialog(parent);
		try
		{
			Application.instance().setLocalSetting(name, getCurrentDirectory().getAbsolutePath());
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
		}
		return result;
	}

	/**
	 * An OS-specific "fileChooserDir.<OS>" parameter wins over the plain "fileChooserDir"
	 * parameter; if neither is set the result is null, so the application home becomes the
	 * default.
	 */
	private static String getFileChooserDirParameter(CommandContext context) {
		String osParameter = "fileChooserDir."+Starter.OS;
		String chooserDir = context.getParameter("fileChooserDir", null);
		return context.getParameter(osParameter, chooserDir);
	}
	

}
