/*
 * Exports form definitions as XML files for dialog types the user picks from the comma-separated
 * "selectabletypes" parameter. When "usepreconfiguredentitytypes" is true, a text file supplies a
 * system and the entity types to choose from. Otherwise the entity handles of the context are
 * used. Each type and dialog pair yields one form, failures are collected as info lines shown
 * together, and the forms are then written into a user-chosen folder. performAction must run
 * initDialogTypeArray first, because both export paths iterate the dialogTypes it fills.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.Application;
import com.valrotra.client.commands.GenericInfo;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class GenericConfigurableWizzard extends GenericWizzard
{
	private static Logger log = Logger.getLogger(GenericConfigurableWizzard.class);

	/**
	 * These fields are per-call state. performAction overwrites dialogName from the context, and
	 * initDialogTypeArray replaces dialogTypes.
	 */
	private String			dialogName			= "";
	private String[]		dialogTypes			= null;
	/**
	 * Translated once, when the class is initialised, not on each call.
	 */
	private static final String	SELECTIONTITLE		= Translations.get("text.command.GenericConfigurableWizzard.title");																				//$NON-NLS-1$

	private static final String	SELECTIONINFO		= Translations.get("text.command.GenericConfigurableWizzard.info");																				//$NON-NLS-1$

	private static final String	PARAM_SELECTABLETYPES = "selectabletypes";
	
	private static final String	PARAM_USEPRECONFIGUREDENTITYTYPES = "usepreconfiguredentitytypes";

	/**
	 * Requires an entity unless preconfigured entity types are used; otherwise
	 * defers to the superclass.
	 */
	@Override
	public boolean isAvailable(Command command, CommandContext context)
	{
		// Only "true", in any letter case, counts. For example, "TRUE" selects the inherited
		// availability check, while "yes" requires an entity.
		String preconfigured = context.getParameter(PARAM_USEPRECONFIGUREDENTITYTYPES, "false");
		if (!preconfigured.equalsIgnoreCase("true"))
		{
			return context.getEntity() != null;
		}
		else
		{
			return super.isAvailable(command, context);
		}
	}

	@Override
	public void performAction(Command command, CommandContext context) throws CommandException
	{
		String preconfigured = context.getParameter(PARAM_USEPRECONFIGUREDENTITYTYPES, "false");
		dialogName = context.getParameter(PARAM_SELECTABLETYPES, "");
		// initDialogTypeArray reports its own failure or cancel to the context, so an export runs
		// only on success. commandFinished is still called afterwards in every case.
		if (initDialogTypeArray(command, context))
		{
			if (preconfigured.equalsIgnoreCase("true"))
			{
				executeConfigurationBasedActions(command, context);
			}
			else
			{
				executeSelectionBasedActions(command, context);
			}
		}
		context.commandFinished();
	}

	private boolean initDialogTypeArray(Command command, CommandContext context)
	{
		// A missing or empty parameter fails the command rather than cancelling it.
		if (null == dialogName || "".equals(dialogName))
		{
			context.commandFailed(new Throwable("Type Parameter in Command Tag is invalid."));
			return false;
		}
		// "a, b" splits into "a" and " b", which is trimmed after selection. A lone "," splits
		// into zero entries and reaches the failure branch below.
		final String[] typenames = dialogName.split(",");
		if (typenames.length > 0)
		{
			Object[] selected = threadsafeGetSelection(SELECTIONINFO, SELECTIONTITLE, true, false, typenames, new StringUtils.Formatter()
			{

				@Override
				public String toString(Object obj)
				{
					return obj.toString();
				}
			});
			// No result and an empty selection are both treated as a cancel.
			if (selected == null)
			{
				context.commandCanceled();
				return false;
			}
			if (selected.length == 0)
			{
				context.commandCanceled();
				return false;
			}
			dialogTypes = new String[selected.length];
			for (int i = 0; i < selected.length; i++)
			{
				// Trimming happens after selection, so the dialog shows the names with any
				// surrounding spaces.
				dialogTypes[i] = selected[i].toString().trim();
			}
		}
		else
		{
			context.commandFailed(new Throwable("Type Parameter in Command Tag is invalid (could not split String)."));
			return false;
		}
		return true;
	}

	/**
	 * Exports a Dialog for every type in a class list, for every selected
	 * dialog of a source system.
	 */
	private void executeConfigurationBasedActions(Command command, CommandContext context)
	{
		final RememberDirectoryFileChooser rdfc = new RememberDirectoryFileChooser(context, "GenericWizzardInput", OPENCLASSLIST);
		rdfc.setFileSelectionMode(RememberDirectoryFileChooser.FILES_ONLY);
		rdfc.setMultiSelectionEnabled(false);
		rdfc.setFileFilter(new FileFilter()
		{

			@Override
			public boolean accept(File f)
			{
				// Directories stay visible so the user can navigate, but only names ending in
				// ".txt" are offered, and the check is case-sensitive.
				if (f.isDirectory() || f.getName().endsWith(".txt"))
					return true;
				return false;
			}

			@Override
			public String getDescription()
			{
				return OPENCLASSLIST_FILTER;
			}
		});
		// user selects file
		List<String> classnames = new LinkedList<String>();
		String system = null;
		if (threadShowOpenDialogAction(rdfc, Application.instance().getFrame()) == RememberDirectoryFileChooser.APPROVE_OPTION)
		{
			File input = rdfc.getSelectedFile();
			// read selected file and split by lines; the first line names the system
			if (input.isFile() && input.exists())
			{
				// Every later line is trimmed, and blank lines are dropped. A blank first line
				// leaves system null, while later lines still count as type names.
				try (BufferedReader reader = new BufferedReader(new FileReader(input)))
				{
					String line = reader.readLine();
					if (line != null)
					{
						line = line.trim();
						if (!line.equals(""))
							system = line;
					}
					line = reader.readLine();
					while (line != null)
					{
						line = line.trim();
						if (!line.equals(""))
							classnames.add(line);
						line = reader.readLine();
					}

				}
				catch (FileNotFoundException e)
				{
					// After a read error the command is marked failed, but the names read before
					// the error are still used below.
					context.commandFailed(new Throwable(ERR_FILENOTFOUND, e));
				}
				catch (IOException e)
				{
					context.commandFailed(new Throwable(ERR_FILEIO, e));
				}
			}

			// With no type names, the method returns without cancelling or failing; performAction
			// then marks the command finished.
			if (!classnames.isEmpty())
			{

				// The system read from the first line is appended to the prompt text.
				List<String> selectedNames = threadsafeGetSelection(SYSTEMIS + system, SELTYPE, true, false, classnames, new StringUtils.Formatter()
				{

					@Override
					public String toString(Object obj)
					{
						return obj.toString();
					}
				});
				if (selectedNames == null)
				{
					context.commandCanceled();
					return;
				}
				if (selectedNames.isEmpty())
				{
					context.commandCanceled();
					return;
				}
				List<EntityType> types = new ArrayList<EntityType>();
				for (String name : selectedNames)
				{
					// Names that do not resolve to an EntityType in that system are dropped
					// without an info line.
					EntityType type = EntityType.getInstance(system, name);
					if (type != null)
						types.add(type);
				}

				List<String> infotext = new ArrayList<String>();
				List<FormComponent> forms = new ArrayList<FormComponent>();
				// Every type is combined with every dialog key. For example, 2 types and 3 keys
				// give up to 6 forms, and each failure adds one info line instead of a form.
				for (EntityType t : types)
				{
					for (String dialogkey : dialogTypes)
					{
						FormComponent f = configurableGetFormComponentAndAddInfomessage(dialogkey, infotext, t, command, context);
						if (f != null)
							forms.add(f);
					}
				}
				threadsafeShowInfoMessages(TYPERESULTHEADER, TYPERESULTMESSAGE, infotext.toArray());
				saveFormsToFolder(forms, context);

			}
			else
				return;
		}
		else
		{
			context.commandCanceled();
			return;
		}
	}

	/**
	 * Builds one form through getFormForType, and turns any failure into an info line "type :
	 * dialogkey : FAILED (reason)" plus a warning log. It then returns null so the caller skips
	 * that pair. A GenericFormException shows its own message, and any other Throwable shows
	 * ERR_UNKNOWN.
	 */
	protected FormComponent configurableGetFormComponentAndAddInfomessage(String dialogkey, List<String> infotext, final EntityType t, Command command, CommandContext context)
	{
		FormComponent f = null;
		try
		{
			f = getFormForType(dialogkey, t, command, context);
		}
		catch (GenericFormException e)
		{
			infotext.add(t + " : " + dialogkey + " : " + FAILED + " (" + e.getMessage() + ")");
			log.warn(t + " : " + dialogkey + " : " + FAILED + " (" + e.getMessage() + ")", e);
		}
		catch (Throwable e)
		{
			infotext.add(t + " : " + dialogkey + " : " + FAILED + " (" + ERR_UNKNOWN + ")");
			log.warn(t + " : " + dialogkey + " : " + FAILED + " (" + ERR_UNKNOWN + ")", e);
		}
		return f;
	}

	/**
	 * Exports a dialog for every selected entity for the specified dialogs.
	 */
	private void executeSelectionBasedActions(Command command, CommandContext context)
	{
		List<String> infotext = new ArrayList<String>();
		List<FormComponent> forms = new ArrayList<FormComponent>();
		// For each handle, every selected dialog type is built. Errors become info lines in the
		// same format as in the preconfigured path.
		for (EntityHandle h : context.getEntityHandles())
		{
			// t is reset for each handle and set inside the try, so an info line can name the type
			// only after the entity has been loaded.
			EntityType t = null;
			for (String dialog : dialogTypes)
			{
				try
				{
					Entity e = h.getEntity();
					t = e.getType();
					final FormComponent f = getConfigurableFormForType(dialog.toString(), h, t, command, context);
					if (null != f)
						forms.add(f);

				}
				catch (GenericFormException e)
				{
					infotext.add(t + " : " + dialog + " : " + FAILED + " (" + e.getMessage() + ")");
					log.warn(t + " : " + dialog + " : " + FAILED + " (" + e.getMessage() + ")", e);
				}
				catch (Throwable e)
				{
					infotext.add(t + " : " + dialog + " : " + FAILED + " (" + ERR_UNKNOWN + ")");
					log.warn(t + " : " + dialog + " : " + FAILED + " (" + ERR_UNKNOWN + ")", e);
				}
			}
		}
		threadsafeShowInfoMessages(TYPERESULTHEADER, TYPERESULTMESSAGE, infotext.toArray());
		doSaveFormsToFolder(forms, context);
	}

	private FormComponent getConfigurableFormForType(final String dialogType, final EntityHandle h, final EntityType type, Command command, CommandContext context)
			throws GenericFormException
	{
		// The configuring command is looked up under the original command name, but for the
		// entity's system, type and current perspective. The first attempt builds the dialog as an
		// entity command bound to a copy of the handle.
		CommandKey oldKey = command.getCommandKey();
		Command c1 = CommandFactory.getInstance().get(
				CommandKey.getInstance(oldKey.getCommandName(), type.getSystem(), type.getType(), context.getPerspectiveName()));
		FormConfiguration config = new FormConfiguration(c1, context, this);

		config.setDialogCommand(dialogType);
		config.setSelectedEntityHandle(EntityHandle.copyHandle(h));
		config.setEntityCommand(true);
		config.setEntityType(type);
		CommandException ex0 = null;
		Dialog dialog = null;
		try
		{
			dialog = config.constructDialogObject();
		}
		catch (CommandException e1)
		{
			ex0 = e1;
		}
		// The second attempt uses a fresh configuration as a non-entity command without the
		// handle. An error is thrown only if this attempt also fails.
		if (ex0 != null)
		{
			log.debug("Form Creation as EntityCommand failed, trying as no EntityCommand ...");
			c1 = CommandFactory.getInstance().get(CommandKey.getInstance(oldKey.getCommandName(), type.getSystem(), type.getType(), context.getPerspectiveName()));
			config = new FormConfiguration(c1, context, this);

			config.setDialogCommand(dialogType);
			config.setEntityCommand(false);
			config.setEntityType(type);
			try
			{
				dialog = config.constructDialogObject();
			}
			catch (CommandException e1)
			{
				// both attempts failed: append the first stack trace to the one passed on
				StackTraceElement[] t1 = e1.getStackTrace();
				StackTraceElement[] t2 = ex0.getStackTrace();
				// With 3 frames from the second failure and 5 from the first, the combined trace
				// holds 8 frames, with the second failure's frames first.
				StackTraceElement[] t3 = new StackTraceElement[t1.length + t2.length];
				for (int i = 0; i < t3.length; i++)
				{
					if (i < t1.length)
						t3[i] = t1[i];
					else
						t3[i] = t2[i - t1.length];
				}
				e1.setStackTrace(t3);
				throw new GenericFormException(ERR_DIALOG, e1);
			}
			log.debug("... success!");
		}

		// The form is generated from the command registered under the dialog type's name, not the
		// original command, together with the constructed Dialog and a default button bar.
		final Command c = CommandFactory.getInstance().get(CommandKey.getInstance(dialogType, type.getSystem(), type.getType(), context.getPerspectiveName()));
		FormComponent form = GenericInfo.generateDynamicForm(c, type, dialog, dialogType, true);
		form.setButtonBar(GenericInfo.generateDefaultButtonBar(c, dialog));
		return form;
	}

	/**
	 * Lets the user select a directory and saves every form into it as an XML
	 * file.
	 */
	public void doSaveFormsToFolder(List<FormComponent> forms, CommandContext context)
	{
		// An empty form list fails the command with ERR_NOFORMS and no chooser is shown.
		if (!forms.isEmpty())
		{
			final RememberDirectoryFileChooser rdfc = new RememberDirectoryFileChooser(context, "ExportDialogToDisk", SAVEDIALOGTITLE);
			rdfc.setFileSelectionMode(RememberDirectoryFileChooser.DIRECTORIES_ONLY);
			rdfc.setMultiSelectionEnabled(false);
			if (threadShowSaveDialogAction(rdfc, Application.instance().getFrame()) != RememberDirectoryFileChooser.APPROVE_OPTION)
			{
				context.commandCanceled();
				return;
			}
			File baseFolder = rdfc.getSelectedFile();
			// A folder that does not exist yet is created here; if that fails it is reported just
			// below.
			if (!baseFolder.exists())
				baseFolder.mkdirs();

			// Checked again after mkdirs, so a folder that could not be created fails the command.
			if (!baseFolder.exists())
			{
				context.commandFailed(new Throwable(ERR_FILENOTFOUND));
				return;
			}
			List<String> infotext = new ArrayList<String>();
			for (FormComponent f : forms)
			{
				// Each form yields one result line, whether it was saved, skipped or failed, and
				// all lines are shown together.
				infotext.add(doSaveFormToFolder(baseFolder, f));
			}
			threadsafeShowInfoMessages(INFO_FILEFINISHED, INFO_FILESSAVED, infotext.toArray());

		}
		else
			context.commandFailed(new Throwable(ERR_NOFORMS));
	}

	private String doSaveFormToFolder(File basefolder, FormComponent form)
	{
		if (form == null)
			return (EXPORT + " " + FAILED + " (" + ERR_NULLFORM + ")");
		if (basefolder == null)
			return (EXPORT + " " + FAILED + " (" + ERR_INVALIDSAVEPATH + ")");
		// A selected plain file is replaced by its parent directory. A file without a parent
		// yields the invalid-path line below.
		if (basefolder.isFile())
			basefolder = basefolder.getParentFile();
		if (basefolder == null)
			return (EXPORT + " " + FAILED + " (" + ERR_INVALIDSAVEPATH + ")");

		String newFilename = form.getName();

		// The path is the folder's absolute path followed directly by the converted form name,
		// then ".xml". No separator is inserted here.
		newFilename = basefolder.getAbsolutePath() + stringNameToStringPath(newFilename) + ".xml";
		File newFile = new File(newFilename);
		// An existing file is overwritten only after the user confirms. Declining returns a
		// skipped line and leaves the file untouched.
		if (newFile.exists())
		{
			if (!threadsafeGetConfirmation(FILEEXISTSTITLE, newFile.getPath() + FILEEXISTSOWERWRITE, true, false))
				return (newFilename + INFOTXT_FILESKIPPED);
		}
		try
		{
			newFile.getParentFile().mkdirs();
			newFile.createNewFile();
			// The text is encoded in ISO-8859-1 to match the encoding declared by doGetSaveString.
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(newFile), StandardCharsets.ISO_8859_1);
			fw.write(doGetSaveString(form));
			fw.close();
		}
		catch (IOException e)
		{
			// An I/O failure becomes this form's result line rather than an exception, so the
			// remaining forms are still written.
			return (newFilename + " " + ERR_FILEIO + " (" + e.getMessage() + ")");
		}
		return (newFilename + INFOTXT_FILESAVED);
	}

	private String doGetSaveString(FormComponent form)
	{
		// The header declares ISO-8859-1, the charset the file is written in.
		String saveString = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + System.getProperty("line.separator");
		// The form is serialised from its configuration node, after the header and the platform
		// line separator.
		saveString = saveString + CfgTools.toString(form.createNode());
		return saveString;
	}
}
