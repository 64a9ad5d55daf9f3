/*
 * Reads a text file whose first line names a system and whose other non-blank lines name entity
 * types, lets the user pick some of those types, and builds a query, create, info and update form
 * for each picked type. Failures while building forms become lines in a summary dialog, and the
 * forms that were built are written as ISO-8859-1 XML files into a folder the user chooses. The
 * static helpers post each Swing dialog or file chooser to the event queue with
 * SwingUtilities.invokeLater and read its answer through a Future, so the calling thread gets a
 * plain return value. RoleInputDialog works the same way: its buttons complete or abort its
 * Future, and showDialog reads that Future. The relation methods combine the role it collects with
 * a server relation query.
 */
package com.valrotra.client.core.commands.genericformexport;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.commands.GenericInfo;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.dialog.FormConfiguration;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.gui.tools.RememberDirectoryFileChooser;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.AbortException;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.FailedException;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.translator.Translations;
import com.jidesoft.swing.JideComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * performAction is the only instance entry point that touches the command context. The static
 * helpers use no instance state, so they can be called without an instance.
 */
public class GenericWizzard
	extends DefaultExecutable
{

	/**
	 * Shared by the instance methods, the static helpers and the nested RoleInputDialog.getroles.
	 */
	private static Logger log = Logger.getLogger(GenericWizzard.class);

	public GenericWizzard()
	{
		super();
	}

	/**
	 * These four constants are used as command names in CommandKey.getInstance.
	 * getFormComponentAndAddInfomessage compares them by reference, so callers must pass these
	 * constants themselves and not equal strings built elsewhere.
	 */
	public static final String INFO = "Info"; //$NON-NLS-1$
	public static final String QUERY = "Query"; //$NON-NLS-1$
	public static final String UPDATE = "Update"; //$NON-NLS-1$
	public static final String CREATE = "Create"; //$NON-NLS-1$

	/**
	 * All translated texts are looked up once, when the class initialises, because they are static
	 * final.
	 */
	public static final String OPENCLASSLIST = Translations.get("genericformexport.dialog.openclassfile.title"); //$NON-NLS-1$
	public static final String OPENCLASSLIST_FILTER =
		Translations.get("genericformexport.dialog.openclassfile.filter"); //$NON-NLS-1$
	public static final String ERR_FILEIO = Translations.get("genericformexport.error.fileio"); //$NON-NLS-1$
	public static final String ERR_FILENOTFOUND = Translations.get("genericformexport.error.filenotfound"); //$NON-NLS-1$

	/**
	 * The system name is appended directly to this title with no separator, for example SYSTEMIS +
	 * "S1".
	 */
	public static final String SYSTEMIS = Translations.get("genericformexport.dialog.typeselect.title"); //$NON-NLS-1$
	public static final String SELTYPE = Translations.get("genericformexport.dialog.typeselect.message"); //$NON-NLS-1$

	/**
	 * Title and message of the summary listing the forms that could not be built.
	 */
	public static final String TYPERESULTHEADER = Translations.get("genericformexport.dialog.typeinfo.title"); //$NON-NLS-1$
	public static final String TYPERESULTMESSAGE = Translations.get("genericformexport.dialog.typeinfo.message"); //$NON-NLS-1$

	/**
	 * Used inside summary lines of the shape "<type> : <dialogkey> : FAILED (<reason>)".
	 */
	public static final String FAILED = Translations.get("genericformexport.failed"); //$NON-NLS-1$
	public static final String SUCCESS = Translations.get("genericformexport.success"); //$NON-NLS-1$
	public static final String ERR_INVALIDDIALOG =
		Translations.get("genericformexport.error.invaliddialog"); //$NON-NLS-1$
	public static final String ERR_UNKNOWN = Translations.get("genericformexport.error.unknown"); //$NON-NLS-1$
	public static final String ERR_DIALOG = Translations.get("genericformexport.error.dialog"); //$NON-NLS-1$
	public static final String ERR_NOOBJ = Translations.get("genericformexport.error.noobject"); //$NON-NLS-1$
	public static final String ERR_QUERYFAIL = Translations.get("genericformexport.error.queryfail"); //$NON-NLS-1$

	public static final String SAVEDIALOGTITLE = Translations.get("genericformexport.dialog.save.title"); //$NON-NLS-1$
	public static final String SAVEDIALOGFILTER = Translations.get("genericformexport.dialog.save.filter"); //$NON-NLS-1$
	
	/**
	 * Title and message of the list that reports the outcome of each saved file.
	 */
	public static final String INFO_FILEFINISHED = Translations.get("genericformexport.dialog.saveinfo.title"); //$NON-NLS-1$
	public static final String INFO_FILESSAVED = Translations.get("genericformexport.dialog.saveinfo.message"); //$NON-NLS-1$
	public static final String ERR_NOFORMS = Translations.get("genericformexport.error.noforms"); //$NON-NLS-1$

	/**
	 * EXPORT, ERR_NULLFORM and ERR_INVALIDSAVEPATH build the status strings that saveFormToFolder
	 * returns instead of throwing.
	 */
	public static final String EXPORT = Translations.get("genericformexport.export"); //$NON-NLS-1$
	public static final String ERR_NULLFORM = Translations.get("genericformexport.error.nullform"); //$NON-NLS-1$
	public static final String ERR_INVALIDSAVEPATH = Translations.get("genericformexport.error.savepath"); //$NON-NLS-1$

	/**
	 * The overwrite message is appended directly after a file path or name, so its text must start
	 * with its own spacing.
	 */
	public static final String FILEEXISTSTITLE =
		Translations.get("genericformexport.dialog.fileexists.title"); //$NON-NLS-1$
	public static final String FILEEXISTSOWERWRITE =
		Translations.get("genericformexport.dialog.fileexists.message"); //$NON-NLS-1$

	/**
	 * Appended directly to a file name to form one line of the save report.
	 */
	public static final String INFOTXT_FILESKIPPED = Translations.get("genericformexport.info.skipped"); //$NON-NLS-1$
	public static final String INFOTXT_FILESAVED = Translations.get("genericformexport.info.saved"); //$NON-NLS-1$

	/**
	 * Window title and column headings of RoleInputDialog.
	 */
	public static final String INPUTREQUIRED =
		Translations.get("genericformexport.dialog.inputrequired"); //$NON-NLS-1$
	public static final String SYSTEM = Translations.get("genericformexport.system"); //$NON-NLS-1$
	public static final String RELATION = Translations.get("genericformexport.relation"); //$NON-NLS-1$
	public static final String ROLE = Translations.get("genericformexport.role"); //$NON-NLS-1$
	public static final String ERR_NOENTITY = Translations.get("genericformexport.error.noentity"); //$NON-NLS-1$

	/**
	 * The steps run in this order: choose the list file, read the system and type names, let the
	 * user select types, build four forms per type, show the failures, then save. Every dialog is
	 * shown through a threadsafe helper that waits for its answer.
	 */
	@Override
	public void performAction(Command command, CommandContext context)
		throws CommandException
	{
		// get Textfile as input
		RememberDirectoryFileChooser rdfc =
			new RememberDirectoryFileChooser(context, "GenericWizzardInput", OPENCLASSLIST); //$NON-NLS-1$

		// Only a single regular file can be picked as the type list.
		rdfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		rdfc.setMultiSelectionEnabled(false);
		rdfc.setFileFilter(new javax.swing.filechooser.FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				// The suffix test is case-sensitive, so "LIST.TXT" is hidden while directories
				// stay visible for navigation.
				if ((f.isDirectory()) || (f.getName().endsWith(".txt"))) //$NON-NLS-1$
					return true;
				return false;
			}

			@Override
			public String getDescription()
			{
				return OPENCLASSLIST_FILTER;
			}
		});

		// Type names keep their order from the file. The system stays null when the first line is
		// blank or the file is empty.
		List<String> classnames = new LinkedList<String>();
		String system = null;
		// Any result other than APPROVE_OPTION, including the fallback codes of the helper,
		// cancels the command.
		if (threadShowOpenDialogAction(rdfc, Application.instance().getFrame()) == JFileChooser.APPROVE_OPTION)
		{
			// write content of selected File into Classlist
			File input = rdfc.getSelectedFile();
			// A selection that is not an existing regular file is not read, so classnames stays
			// empty and the command finishes without building forms.
			if (input.isFile() && input.exists())
			{
				try
				{
					BufferedReader reader = new BufferedReader(new FileReader(input));
					String line = reader.readLine(); // first line should be
														// system;
					line = line == null ? "" : line.trim(); //$NON-NLS-1$
					if (!line.equals("")) //$NON-NLS-1$
					{
						system = line;
					}

					line = reader.readLine();
					while (line != null)
					{
						line = line.trim();
						if (!line.equals("")) //$NON-NLS-1$
						{
							classnames.add(line);
						}
						line = reader.readLine();
					}
				}
				catch (FileNotFoundException e)
				{
					context.commandFailed(new Throwable(ERR_FILENOTFOUND, e));
				}
				catch (IOException e)
				{
					context.commandFailed(new Throwable(ERR_FILEIO, e));
				}
			}
		}
		else
		{
			context.commandCanceled();
			return;
		}

		// With no type names, every dialog is skipped and the method goes straight to
		// commandFinished.
		if (!classnames.isEmpty())
		{
			// show dialog for selecting the types
			List<String> selectedNames =
				threadsafeGetSelection(SYSTEMIS + system, SELTYPE, true, false, classnames,
					new StringUtils.Formatter()
					{
						@Override
						public String toString(Object obj)
						{
							return obj.toString();
						}
					});
			// A null result means the selection dialog was aborted or failed, and an empty result
			// means nothing was chosen. Both cancel the command.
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
				// A name for which getInstance returns null is dropped without adding a line to
				// the summary.
				EntityType type = EntityType.getInstance(system, name);
				if (type != null)
				{
					types.add(type);
				}
			}

			// infotext only gains a line when a form fails, and forms only gains the forms that
			// were built, so a type can add up to four entries to either list.
			List<String> infotext = new ArrayList<String>();
			List<FormComponent> forms = new ArrayList<FormComponent>();

			// for each EntityType create, query, update and info.
			for (EntityType t : types)
			{
				FormComponent f;
				// query
				f = getFormComponentAndAddInfomessage(QUERY, infotext, t, command, context);
				if (f != null) forms.add(f);

				// create
				f = getFormComponentAndAddInfomessage(CREATE, infotext, t, command, context);
				if (f != null) forms.add(f);

				// info
				f = getFormComponentAndAddInfomessage(INFO, infotext, t, command, context);
				if (f != null) forms.add(f);

				// update
				f = getFormComponentAndAddInfomessage(UPDATE, infotext, t, command, context);
				if (f != null) forms.add(f);
			}

			// show infotext
			threadsafeShowInfoMessages(TYPERESULTHEADER, TYPERESULTMESSAGE, infotext.toArray());

			// save files
			saveFormsToFolder(forms, context);
		}
		context.commandFinished();
	}

	/**
	 * Dispatches on dialogkey and turns every failure into a summary line plus a null result, so
	 * one failing form does not stop the other forms or types.
	 */
	protected FormComponent getFormComponentAndAddInfomessage(String dialogkey, 
															  List<String> infotext, 
															  EntityType type, 
															  Command command,
															  CommandContext context)
	{
		FormComponent f = null;
		try
		{
			// The strings are compared with ==, which matches only the very constant objects
			// defined above.
			if (dialogkey == QUERY)
			{
				f = getQueryFormForType(type, command, context);
				return f;
			}
			else if (dialogkey == INFO)
			{
				f = getInfoFormForType(type, command, context);
				return f;
			}
			else if (dialogkey == UPDATE)
			{
				f = getUpdateFormForType(type, command, context);
				return f;
			}
			else if (dialogkey == CREATE)
			{
				f = getCreateFormForType(type, command, context);
				return f;
			}
			else
			{
				// An unknown key is reported with ERR_INVALIDDIALOG, for example "<type> : Delete
				// : <FAILED> (<ERR_INVALIDDIALOG>)".
				infotext.add(type + " : " + dialogkey + " : " + FAILED + " (" + ERR_INVALIDDIALOG + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return null;
			}
		}
		catch (GenericFormException e)
		{
			// GenericFormException carries the reason text. In this class that text is ERR_DIALOG,
			// ERR_QUERYFAIL or ERR_NOOBJ.
			infotext.add(type + " : " + dialogkey + " : " + FAILED + " (" + e.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			log.warn(type + " : " + dialogkey + " : " + FAILED + " (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		catch(Throwable e)
		{
			// Any other throwable, such as a runtime error from form generation, is shown only as
			// ERR_UNKNOWN. The log keeps the stack trace.
			infotext.add(type + " : " + dialogkey + " : " + FAILED + " (" + ERR_UNKNOWN + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			log.warn(type + " : " + dialogkey + " : " + FAILED + " (" + ERR_UNKNOWN + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		// Reached only after a catch, where f is still null because every branch of the try
		// returns.
		return f;
		
	}

	/**
	 * Query and create forms need no existing entity, so both go straight to getFormForType.
	 */
	protected FormComponent getQueryFormForType(EntityType type,
												Command command,
												CommandContext context)
		throws GenericFormException
	{
		return getFormForType(QUERY, type, command, context);
	}

	protected FormComponent getCreateFormForType(EntityType type,
												 Command command,
												 CommandContext context)
		throws GenericFormException
	{
		return getFormForType(CREATE, type, command, context);
	}

	/**
	 * Info and update forms need a real entity. Query failures from queryEntityForType propagate
	 * as GenericFormException.
	 */
	protected FormComponent getInfoFormForType(EntityType type,
											   Command command,
											   CommandContext context)
		throws GenericFormException
	{
		Entity e = queryEntityForType(type);
		return getInfoFormForType(e, type, command, context);
	}

	protected FormComponent getUpdateFormForType(EntityType type,
												 Command command,
												 CommandContext context)
		throws GenericFormException
	{
		Entity e = queryEntityForType(type);
		return getUpdateFormForType(e, type, command, context);
	}

	/**
	 * Builds a form that needs no selected entity. It takes the dialog definition from
	 * FormConfiguration and adds the query-style button bar.
	 */
	protected FormComponent getFormForType(String dialogType, EntityType type, Command command, CommandContext context) throws GenericFormException
	{
		// Create command for the dialog
		CommandKey oldKey = command.getCommandKey();
		// The shared command keeps this new key after the method returns. Each call rebuilds the
		// key from the command name of the current key, with the system, type and perspective of
		// this type.
		command.setCommandKey(CommandKey.getInstance(oldKey.getCommandName(), type.getSystem(), type.getType(),
				context.getPerspectiveName()));

		FormConfiguration config = new FormConfiguration(command, context, this);
		config.setDialogCommand(dialogType);
		// With entity command off, no entity handle is needed to construct the dialog.
		config.setEntityCommand(false);
		config.setEntityType(type);
		Dialog dialog;
		try
		{
			dialog = config.constructDialogObject();
		}
		catch (CommandException e)
		{
			throw new GenericFormException(ERR_DIALOG, e);
		}
		// The form is generated for the command named by dialogType, which is not the command
		// passed in and rekeyed above.
		Command c = CommandFactory.getInstance().get(CommandKey.getInstance(dialogType, type.getSystem(), type.getType(), context.getPerspectiveName()));
		FormComponent form = GenericInfo.generateDynamicForm(c, type, dialog, dialogType, true);
		// Create forms also get the query button bar, because this method serves both the query
		// and the create form.
		form.setButtonBar(GenericInfo.generateQueryButtonBar(c, dialog));
		return form;
	}

	/**
	 * Fills the info dialog with the server's values for entity e. The server call uses the
	 * entity's own type, while the command key uses the type that was passed in.
	 */
	protected FormComponent getInfoFormForType(Entity e, EntityType type, Command command, CommandContext context)
			throws GenericFormException
	{
		
		Dialog d;
		try
		{
			d = ServerApi.getClient().getDialogValues(INFO, e.getID(), e.getType(), new Dialog());
		}
		catch (CommandException e1)
		{
			throw new GenericFormException(ERR_DIALOG, e1);
		}

		Command c = CommandFactory.getInstance().get(
				CommandKey.getInstance(INFO, type.getSystem(), type.getType(), context.getPerspectiveName()));
		return GenericInfo.generateDynamicForm(c, type, d, INFO, true);
	}

	/**
	 * Works like getFormForType, except that the selected entity handle and entity command mode
	 * let the update dialog load that entity, and the default button bar is used.
	 */
	protected FormComponent getUpdateFormForType(Entity e, EntityType type, Command command,
			CommandContext context) throws GenericFormException
	{
		FormConfiguration config = new FormConfiguration(command, context, this);
		// set update dialog command
		config.setDialogCommand(UPDATE);
		// set handle of entity to be updated.
		config.setSelectedEntityHandle(new EntityHandle(e));
		config.setEntityCommand(true);
		config.setEntityType(type);

		Dialog dialog;
		try
		{
			dialog = config.constructDialogObject();
		}
		catch (CommandException e1)
		{
			throw new GenericFormException(ERR_DIALOG, e1);
		}

		Command c = CommandFactory.getInstance().get(
				CommandKey.getInstance(UPDATE, type.getSystem(), type.getType(), context
						.getPerspectiveName()));
		FormComponent form = GenericInfo.generateDynamicForm(c, type, dialog, UPDATE, true);
		form.setButtonBar(GenericInfo.generateDefaultButtonBar(c, dialog));
		return form;
	}

	/**
	 * Converts "/"-separated form names to the local separator, for example "/a/b" becomes "\a\b"
	 * on Windows. No separator is added at the front, and null passes through.
	 */
	public static String stringNameToStringPath(String stringname)
	{
		if (stringname == null)
		{
			return null;
		}
		return stringname.replace("/", File.separator); //$NON-NLS-1$
	}

	/**
	 * Empties every Attribute in place. A String "abc" becomes "" and is marked modified, a String
	 * "" stays "" and keeps its flag, and a non-String value such as 5 becomes null without
	 * touching its flag. Entries that are not Attributes are skipped.
	 */
	private void cleanDialog(Dialog in)
	{
		List<?> attribs = in.getAttributeList();
		for (Object o : attribs) 
		{
			if (o instanceof Attribute)
			{
				Attribute a = (Attribute) o;
				if (a.getValue() instanceof String)
				{
					String s = (String) a.getValue();
					a.setValue("");
					if (!s.isEmpty())
					{
						a.setModified(true);
					}
				}
				else
				{
					a.setValue(null);
				}
			}
		}
	}

	/**
	 * Fetches the default query dialog for the type, empties all its attributes, runs the query
	 * and returns the first entity found.
	 */
	protected Entity queryEntityForType(EntityType type) throws GenericFormException
	{	
		// create new dialog for query.
		Dialog d = new Dialog(type);
		// fetch the type entries of the client configuration
		ServerApi.getClient().getClientTypeConfiguration().getTypeEntries();
		Dialog d2;
		try
		{
			d2 = ServerApi.getClient().getDialogValues("Query", null, type, d); //$NON-NLS-1$
		}
		catch (CommandException e1)
		{
			throw new GenericFormException(ERR_DIALOG, e1);
		}
		// The query is sent with every attribute emptied rather than with the values the server
		// put into d2.
		cleanDialog(d2);
		EntityListResult elr;
		try
		{
			elr = ServerApi.getClient().query(null, type, d2);
		}
		catch (CommandException e1)
		{
			throw new GenericFormException(ERR_QUERYFAIL, e1);
		}
		// return the first entity found
		try
		{
			// An empty result array raises ArrayIndexOutOfBoundsException, a subclass of the
			// caught type, and is reported as ERR_NOOBJ. A null array raises NullPointerException
			// instead, which the caller reports as ERR_UNKNOWN.
			Entity e = elr.getValue()[0];	
			return e;
		}
		catch(IndexOutOfBoundsException e1)
		{
			throw new GenericFormException(ERR_NOOBJ, e1);
		}
	}
	
	/**
	 * Asks for a role, loads the "Uses Parts" relations of the context entity for that role, and
	 * returns the first relation the user picks. The context must hold an entity, because both
	 * RoleInputDialog and the relation query read it. Cancel at either dialog cancels the command
	 * and returns null.
	 */
	protected Relation getRelationforEntityWithRoleInput(Command command, CommandContext context) throws CommandException
	{			
		RoleInputDialog rid = new RoleInputDialog(command, context);
		if(!rid.showDialog()) { context.commandCanceled(); return null; }
		
		String rolestring = rid.getRole();
		Command c = CommandFactory.getInstance().get("ExpandRelation"); //$NON-NLS-1$
	
		// The target view of the ExpandRelation command must be an IBrowser. It supplies the
		// expand attributes through its root browser configuration.
		RelationListResult relationlistresult = ServerApi.getClient().getRelations(
				((IBrowser)c.getCommandContext().getTargetView(true)).getRootBrowserConfig().buildExpandAttributes(), 
				context.getEntity().getType(), context.getEntity(), 
				rolestring, 
				"Uses Parts", //$NON-NLS-1$
				new Dialog());
		
		// The list shows relation names, and other objects are shown through toString.
		Object[] selected = threadsafeGetSelection(SYSTEMIS+rid.getSystem(), SELTYPE, true, false, relationlistresult.getValue(),
				new StringUtils.Formatter()
				{
					public String toString(Object obj)
					{
						if (obj instanceof Relation)
						{
							Relation rel = (Relation)obj;
							return rel.getRelationName();
						}
						else
						{
							return obj.toString();
						}
					}
				});
		if (selected == null) 
		{
			context.commandCanceled();
			return null;
		}
		// An empty selection is treated like an abort.
		if (selected.length < 1) 
		{
			context.commandCanceled();
			return null;
		}
		
		// Only the first element is returned, even when several elements are selected.
		Object o = selected[0];
		if(o instanceof Relation)
		{		
			Relation r = (Relation)o; 
			return r;
		}
		else
		{
			context.commandFailed(new Throwable("Selected Object is no Relation Object!"));
			return null;
		}		
	}
	
	/**
	 * Runs the same role dialog and relation query but returns the server's relation array
	 * unfiltered. A cancelled dialog only returns null and does not mark the command as cancelled.
	 */
	protected Relation[] getAllRelationsforEntityWithRoleInput(Command command, CommandContext context) throws CommandException
	{
		RoleInputDialog rid = new RoleInputDialog(command, context);
		if (!rid.showDialog()) { return null;	}
							
		String rolestring = rid.getRole();
		Command c = CommandFactory.getInstance().get("ExpandRelation"); //$NON-NLS-1$
		
		RelationListResult relationlistresult = ServerApi.getClient().getRelations(
				((IBrowser)c.getCommandContext().getTargetView(true)).getRootBrowserConfig().buildExpandAttributes(), 
				context.getEntity().getType(), context.getEntity(), 
				rolestring,
				"Uses Parts",
				new Dialog());
		
		return relationlistresult.getValue();
	}


	/**
	 * The XML header names ISO-8859-1, which matches the charset of every writer in this class. If
	 * one changes, the other must change too. Characters outside Latin-1 are replaced by the
	 * encoder when the text is written.
	 */
	private static String getSaveString(FormComponent form)
	{
		// Serialize FormComponent into String
		String saveString =
			"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + System.getProperty("line.separator");	saveString +=
			CfgTools.toString(form.createNode());
		return saveString;
	}

	/**
	 * An empty list fails the command with ERR_NOFORMS before any dialog opens. Otherwise one
	 * folder is chosen and each form is saved beneath it.
	 */
	protected static void saveFormsToFolder(List<FormComponent> forms, 
											CommandContext context)
	{
		if (!forms.isEmpty())
		{
			// Let the User choose a basefolder for the exports
			RememberDirectoryFileChooser rdfc =
				new RememberDirectoryFileChooser(context, "ExportDialogToDisk", SAVEDIALOGTITLE); //$NON-NLS-1$

			// Only a folder can be chosen. Each form's name then decides the subpath below that
			// folder.
			rdfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			rdfc.setMultiSelectionEnabled(false);

			if (threadShowSaveDialogAction(rdfc, Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION)
			{
				context.commandCanceled();
				return;
			}
			File baseFolder = rdfc.getSelectedFile();
			// A folder that does not exist yet is created here; if that fails it ends with
			// ERR_FILENOTFOUND.
			if (!baseFolder.exists())
			{
				baseFolder.mkdirs();
			}
			if (!baseFolder.exists())
			{
				context.commandFailed(new Throwable(ERR_FILENOTFOUND));
				return;
			}

			List<String> infotext = new ArrayList<String>();
			// Each form adds one report line, whether it was saved, skipped or failed. The
			// overwrite question may come up once per existing file.
			for (FormComponent f : forms)
			{
				infotext.add(saveFormToFolder(baseFolder, f));
			}

			threadsafeShowInfoMessages(INFO_FILEFINISHED, INFO_FILESSAVED, infotext.toArray());
		}
		else
		{
			context.commandFailed(new Throwable(ERR_NOFORMS));
			return;
		}
	}

	/**
	 * Returns a status line instead of throwing, so one bad form does not stop the loop in
	 * saveFormsToFolder.
	 */
	protected static String saveFormToFolder(File basefolder, FormComponent form)
	{
		if (form == null)
		{
			return EXPORT+" "+FAILED+" ("+ERR_NULLFORM+")";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (basefolder == null)
		{
			return EXPORT+" "+FAILED+" ("+ERR_INVALIDSAVEPATH+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// When a file was picked instead of a folder, its parent folder is used.
		if (basefolder.isFile())
		{
			basefolder = basefolder.getParentFile();
		}
		if (basefolder == null)
		{
			return EXPORT+" "+FAILED+" ("+ERR_INVALIDSAVEPATH+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		// Calculate new Filename
		String newFilename = form.getName();
		// The name is appended with no separator, so it must start with "/" to land inside the
		// folder. For example, "C:\out" with "/q/TypeA" gives "C:\out\q\TypeA.xml", and "TypeA"
		// gives "C:\outTypeA.xml".
		newFilename =
			basefolder.getAbsolutePath() + stringNameToStringPath(newFilename) + ".xml"; //$NON-NLS-1$
		File newFile = new File(newFilename);
		if (newFile.exists())
		{
			// The confirmation shows Yes and No with Yes preselected. A No skips the write and
			// reports the file as skipped.
			if (!threadsafeGetConfirmation(FILEEXISTSTITLE, newFile.getPath() + FILEEXISTSOWERWRITE,
				true, false)) { return newFilename + INFOTXT_FILESKIPPED; }
		}

		// write form to File
		try
		{
			// Creates the nested folders that the slashes in the form name produce.
			newFile.getParentFile().mkdirs();
			newFile.createNewFile();
			Writer fw = new OutputStreamWriter(new FileOutputStream(newFile), StandardCharsets.ISO_8859_1);
			// serialize Form
			fw.write(getSaveString(form));
			fw.close();
		}
		catch (IOException e)
		{
			// I/O errors only show up in the returned line. The command context is not told.
			return newFilename+" "+ERR_FILEIO+" ("+e.getMessage()+")";
		}

		return newFilename + INFOTXT_FILESAVED;
	}

	/**
	 * Unlike saveFormToFolder, only the last "/"-segment of the form name is kept, so all files
	 * land directly in the folder. The returned line holds only the separator and the file name,
	 * without the folder.
	 */
	public static String writeFormToFile(FormComponent form,
										 CommandContext context,
										 File folder)
	{
		String saveme = getSaveString(form);

		// folder holds the reference to the target folder
		// If "folder" is a file, get the folder where that file is located
		if (folder.isFile())
		{
			folder = folder.getParentFile();
		}

		// Generate new filename and uri;
		String newFilename = form.getName();
		try
		{
			// Without a "/" the index is -1 + 1 = 0 and the whole name is kept, so "/a/b/TypeA"
			// gives "TypeA" and "TypeA" stays "TypeA". A null name throws, is caught and becomes
			// "", and a name ending in "/" also gives "". Both fall back to "newfile" below.
			newFilename = newFilename.substring(newFilename.lastIndexOf("/") + 1, //$NON-NLS-1$
				newFilename.length());
		}
		catch (Exception e1)
		{
			newFilename = ""; //$NON-NLS-1$
		}

		if (newFilename.equals("") || newFilename == null) { //$NON-NLS-1$
			newFilename = "newfile"; //$NON-NLS-1$
		}

		newFilename =File.separator + newFilename + ".xml"; //$NON-NLS-1$
		String uri = folder.getAbsolutePath() + newFilename;
		File newFile = new File(uri);
		if (newFile.exists())
		{
			// This three-argument overload asks through OptionDialog.getConfirmation with "no"
			// preselected and shows only the file name.
			if (!threadsafeGetConfirmation(FILEEXISTSTITLE, newFile.getName() + FILEEXISTSOWERWRITE,
				false))
			{
				return newFilename + INFOTXT_FILESKIPPED;
			}
		}

		// Save the file
		try
		{
			newFile.getParentFile().mkdirs();
			newFile.createNewFile();
			Writer fw = new OutputStreamWriter(new FileOutputStream(newFile), StandardCharsets.ISO_8859_1);
			fw.write(saveme);
			fw.close();
		}
		catch (IOException e)
		{
			// Besides returning the error line, this also fails the command context, so with
			// several forms a single I/O error already fails the command.
			context.commandFailed(e);
			return newFilename+" "+ERR_FILEIO+" ("+e.getMessage()+")";
		}
		
		return newFilename + INFOTXT_FILESAVED;	
	}

	/**
	 * One form goes through a single-file save dialog. More than one form goes through a folder
	 * chooser and is written flat with writeFormToFile. An empty list fails with ERR_NOFORMS.
	 */
	public static void writeFormsToFile(List<FormComponent> forms, CommandContext context)
	{
		if (forms.size() == 1)
		{
			writeFormToFile(forms.get(0), context);
		}
		else if (forms.size() > 1)
		{
			// get basefolder for storing the forms
			RememberDirectoryFileChooser rdfc =
				new RememberDirectoryFileChooser(context, "ExportDialogToDisk", SAVEDIALOGTITLE); //$NON-NLS-1$

			rdfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			rdfc.setMultiSelectionEnabled(false);

			if (threadShowSaveDialogAction(rdfc, Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION)
			{
				context.commandCanceled();
				return;
			}
			File baseFolder = rdfc.getSelectedFile();
			// Unlike saveFormsToFolder, a folder that does not exist is not created. The method
			// then returns without writing anything or showing a report.
			if (baseFolder.exists())
			{			
				List<String> infotext = new ArrayList<String>();
				// workout the savestring for each form and write the String to a file
				for(FormComponent f : forms)
				{
					infotext.add(writeFormToFile(f, context, baseFolder));
				}
				
				threadsafeShowInfoMessages(INFO_FILEFINISHED, INFO_FILESSAVED, infotext.toArray());
			}
		}
		else
		{
			context.commandFailed(new Throwable(ERR_NOFORMS));
			return;
		}
	}

	/**
	 * Writes one form to a path the user picks. The XML is built before the chooser opens, so a
	 * form that cannot be serialised fails before any dialog.
	 */
	public static void writeFormToFile(FormComponent form, CommandContext context)
	{
		String saveme = getSaveString(form);

		// show dialog for the file to export to.
		RememberDirectoryFileChooser rdfc =
			new RememberDirectoryFileChooser(context, "ExportDialogToDisk", SAVEDIALOGTITLE); //$NON-NLS-1$

		rdfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		rdfc.setMultiSelectionEnabled(false);

		FileFilter ff = new javax.swing.filechooser.FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				// The suffix test is case-sensitive and only affects which files are listed. It
				// does not check the name the user types.
				if ((f.isDirectory()) || (f.getName().endsWith(".xml"))) //$NON-NLS-1$
					return true;
				return false;
			}

			@Override
			public String getDescription()
			{
				return SAVEDIALOGFILTER;
			}
		};

		rdfc.setFileFilter(ff);

		String newFilename = form.getName();
		try
		{
			newFilename = newFilename.substring(newFilename.lastIndexOf("/") + 1, //$NON-NLS-1$
				newFilename.length());
		}
		catch (Exception e1)
		{
			newFilename = ""; //$NON-NLS-1$
		}

		// Null and empty names both end up as "newfile", because the catch above turns a null name
		// into "".
		if (newFilename.equals("") || newFilename == null) { //$NON-NLS-1$
			newFilename = "newfile"; //$NON-NLS-1$
		}

		newFilename =File.separator + newFilename + ".xml"; //$NON-NLS-1$

		// Only a suggested name, "/name.xml", is set for the dialog. The user's final choice is
		// used as the full target path, whatever its extension.
		// The chooser's list is filled on the Swing thread, so the file is set there too.
		final File suggestedFile = new File(newFilename);
		try
		{
			SwingThreadRunner.invokeAndWait(new Runnable()
			{
				public void run()
				{
					rdfc.setSelectedFile(suggestedFile);
				}
			});
		}
		catch (Exception e)
		{
			log.error("Error while suggesting the file name.", e); //$NON-NLS-1$
		}

		if (threadShowSaveDialogAction(rdfc, Application.instance().getFrame()) != JFileChooser.APPROVE_OPTION) return;

		// The chosen path is used unchanged as the target file. No ".xml" is added when the user
		// typed a name without it.
		File baseFolder = rdfc.getSelectedFile();

		// Calculate new Filename
		String uri = baseFolder.getAbsolutePath();
		File newFile = new File(uri);
		try
		{
			if (newFile.exists())
			{
				// Declining the overwrite cancels the command, and the existing file stays as it
				// was.
				if (!threadsafeGetConfirmation(FILEEXISTSTITLE, newFile.getName()
					+ FILEEXISTSOWERWRITE, true, false)) { context.commandCanceled(); return; }
			}
			newFile.getParentFile().mkdirs();
			newFile.createNewFile();
			Writer fw = new OutputStreamWriter(new FileOutputStream(newFile), StandardCharsets.ISO_8859_1);
			fw.write(saveme);
			fw.close();
		}
		catch (IOException e)
		{
			// Write failures are only logged. The context gets neither a failure nor a finish from
			// this method.
			log.error("Error while trying to write to File.", e); //$NON-NLS-1$
			return;
		}
	}

	/**
	 * Must run on the Swing thread, and threadsafeShowInfoMessages calls it from there. A null or
	 * empty array shows nothing. Each entry is shown through its toString in a scrolling list with
	 * a single OK button.
	 */
	public static void showInfoMessages(String title, String message, Object[] context)
	{
		if (context == null) return;
		if (context.length < 1) return;
		OptionDialog dialog = new OptionDialog(Application.instance().getDesktop(), title, message,
			3);

		OptionDialog.Button ok = new OptionDialog.Button(Translations.get("OK"), null); //$NON-NLS-1$

		JList jlist = new JList(context);

		final JScrollPane scrollPane = new JScrollPane(jlist);
		ComponentFactory.setECSScrollbarUI(scrollPane);
		dialog.setAdditionalComponent(scrollPane);
		dialog.setOptions(new OptionDialog.Button[] { ok });

		dialog.setCloseOption(ok);
		dialog.setInitialOption(ok);
		dialog.showCentered();

		boolean confirmed = dialog.getOption() == ok;

		dialog.dispose();

		return;
	}

	/**
	 * Shows the message list on the Swing thread and returns once showInfoMessages has returned.
	 * The isRunning check keeps an already finished Future from being finished twice.
	 */
	public static void threadsafeShowInfoMessages(final String title, final String message,
		final Object[] context)
	{
		final Future result = new Future();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				showInfoMessages(title, message, context);
				if (result.isRunning())
				{
					result.commandFinished();
				}
			}
		});

		try
		{
			result.getValue();
		}
		catch (AbortException e)
		{
			// An aborted or failed Future is ignored, because there is no answer to pass back.
			return;
		}
		catch (FailedException e)
		{
			return;
		}
	}
	
	/**
	 * okCancel picks the OK and Cancel labels instead of Yes and No, and okDefault picks which
	 * button starts selected. Closing the window counts as the negative button, so true comes back
	 * only when the positive button was pressed.
	 */
	public static boolean getConfirmation(String title, String message, boolean okDefault, boolean okCancel)
	{
		OptionDialog dialog = new OptionDialog(Application.instance().getDesktop(), title, message,
			3);

		OptionDialog.Button ok = new OptionDialog.Button(Translations.get(okCancel ? "OK" : "Yes"), null); //$NON-NLS-1$ //$NON-NLS-2$
		OptionDialog.Button cancel = new OptionDialog.Button(Translations.get(okCancel ? "Cancel" : "No"), null); //$NON-NLS-1$ //$NON-NLS-2$

		dialog.setOptions(new OptionDialog.Button[] { ok, cancel });

		dialog.setCloseOption(cancel);
		dialog.setInitialOption(okDefault ? ok : cancel);
		dialog.showCentered();

		boolean confirmed = dialog.getOption() == ok;

		dialog.dispose();

		return confirmed;
	}

	
	/**
	 * Runs getConfirmation on the Swing thread and returns its answer. A missing, non-Boolean,
	 * aborted or failed result all count as false, so a failure is read as "no".
	 */
	public static boolean threadsafeGetConfirmation(final String title, final String message, final boolean okDefault, final boolean okCancel)
	{
		final Future result = new Future();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				boolean bool = getConfirmation(title, message, okDefault, okCancel);
				if (result.isRunning())
				{
					result.commandFinished(bool);
				}
			}
		});

		try
		{
			Object o = result.getValue();
			if (!(o instanceof Boolean)) { return false; }
			return ((Boolean) o).booleanValue();
		}
		catch (AbortException e)
		{
			return false;
		}
		catch (FailedException e)
		{
			return false;
		}
	}

	/**
	 * Array form of the list overload below. It wraps the array with Arrays.asList and turns the
	 * chosen items back into an array, and a null answer stays null.
	 */
	public static Object[] threadsafeGetSelection(final String title,
												  final String message,
												  final boolean allowSelection,
												  final boolean okDefault,
												  final Object[] context,
												  final StringUtils.Formatter formatter)
	{
		List<Object> selection = threadsafeGetSelection(title, message, allowSelection, okDefault, Arrays.asList(context), formatter);
		return selection == null ? null : selection.toArray(new Object[0]);
	}
	
	/**
	 * Shows OptionDialog.getSelection on the Swing thread. null means aborted or failed, which
	 * callers in this class treat as a cancel, while an empty list means nothing was chosen.
	 */
	public static <T> List<T> threadsafeGetSelection(final String title,
										  final String message,
										  final boolean allowSelection,
										  final boolean okDefault,
										  final List<T> context,
										  final StringUtils.Formatter formatter)
	{
		final Future<List<T>> result = new Future<>();
		
		SwingUtilities.invokeLater(() -> { List<T> selected = OptionDialog.getSelection(title, message, allowSelection, okDefault, context, formatter);
			if (result.isRunning())
			{
				result.commandFinished(selected);
			}							
		});
		
		try
		{
			return result.getValue();
		}
		catch (AbortException |FailedException e1)
		{
			return null;
		}

	}	
	
	/**
	 * Unlike the four-argument form, this delegates to OptionDialog.getConfirmation rather than to
	 * this class's getConfirmation. It also answers false on any failure.
	 */
	public static boolean threadsafeGetConfirmation(final String title, final String message, final boolean okDefault)
	{
		final Future result = new Future();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				boolean bool = OptionDialog.getConfirmation(title, message, okDefault);
				if (result.isRunning())
				{
					result.commandFinished(bool);
				}
			}
		});

		try
		{
			Object o = result.getValue();
			if (!(o instanceof Boolean)) { return false; }
			return ((Boolean) o).booleanValue();
		}
		catch (AbortException e)
		{
			return false;
		}
		catch (FailedException e)
		{
			return false;
		}
	}

	/**
	 * Returns the chooser's own result code. A non-Integer result gives 128, and an abort or
	 * failure gives 64. Neither equals JFileChooser.APPROVE_OPTION (0), so callers that compare
	 * against APPROVE_OPTION treat them as "not approved".
	 */
	public static final int threadsafeFileChoosingAction(final RememberDirectoryFileChooser rdfc,
														 final Component parent,
														 final String approveButtonText)
	{
		final Future result = new Future();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int integer = rdfc.showDialog(parent, approveButtonText);
				if (result.isRunning())
				{
					result.commandFinished(Integer.valueOf(integer));
				}
			}
		});

		try
		{
			Object o = result.getValue();
			if (!(o instanceof Integer)) { return 128; }
			return (((Integer) o).intValue());
		}
		catch (AbortException e)
		{
			return 64;
		}
		catch (FailedException e)
		{
			return 64;
		}
	}

	/**
	 * Same pattern as threadsafeFileChoosingAction, with the chooser's save dialog and the same
	 * fallback codes.
	 */
	public static final int threadShowSaveDialogAction(final RememberDirectoryFileChooser rdfc,
													   final Component parent)
	{
		final Future result = new Future();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int integer = rdfc.showSaveDialog(parent);
				if (result.isRunning())
				{
					result.commandFinished(Integer.valueOf(integer));
				}
			}
		});

		try
		{
			Object o = result.getValue();
			if (!(o instanceof Integer)) { return 128; }
			return (((Integer) o).intValue());
		}
		catch (AbortException e)
		{
			return 64;
		}
		catch (FailedException e)
		{
			return 64;
		}
	}

	/**
	 * Same pattern again, with the open dialog. performAction uses it to pick the type list file.
	 */
	public static final int threadShowOpenDialogAction(final RememberDirectoryFileChooser rdfc,
													   final Component parent)
	{
		final Future result = new Future();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int integer = rdfc.showOpenDialog(parent);
				if (result.isRunning())
				{
					result.commandFinished(Integer.valueOf(integer));
				}
			}
		});

		try
		{
			Object o = result.getValue();
			if (!(o instanceof Integer)) { return 128; }
			return (((Integer) o).intValue());
		}
		catch (AbortException e)
		{
			return 64;
		}
		catch (FailedException e)
		{
			return 64;
		}
	}

	/**
	 * Small non-modal dialog that collects a system, a role and optionally a relation. The
	 * headings sit in row 0, the inputs in row 1 and the buttons in row 2, with the system in
	 * column 0, the role in column 1 and the relation in column 2. The caller waits in showDialog
	 * on the Future.
	 */
	public static class RoleInputDialog
		extends JDialog
	{

		/**
		 * OK completes this Future, and Cancel or any dispose aborts it. showDialog reads it to
		 * learn the outcome.
		 */
		Future result = new Future();

		JTextField sys;
		JTextField rol;
		JTextField rel;

		JideComboBox rolcombo;

		public RoleInputDialog(Command command, CommandContext context)
		{
			this(command, context, false);
		}

		public RoleInputDialog(Command command, CommandContext context, boolean withRelationTextfield)
		{
			// The window is not modal, so the caller waits on the Future rather than on Swing
			// modality.
			super(Application.instance().getFrame(), INPUTREQUIRED, false);
			// Closing the window calls dispose, which aborts a running Future, so showDialog
			// returns false.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setLayout(new BorderLayout());

			JPanel header =
				ComponentFactory.PANEL.create(Application.getContext(), Application.getLocal(),
					new GridBagLayout());
			// The system comes from the context entity and cannot be edited, so the context must
			// hold an entity when the dialog is built.
			sys =
				ComponentFactory.TEXT.create(Application.getContext(), Application.getLocal(),
					context.getEntity().getType().getSystem());
			sys.setEditable(false);
			sys.setFocusable(false);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.insets = new Insets(0, 1, 0, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0.3;
			gbc.gridy = 1;
			header.add(sys, gbc);

			// When the server offers roles, an editable combo shows them. A null or empty role
			// list leads to a plain text field instead.
			List<ValidValueObject> roles = getroles(context.getEntity().getType());
			if (roles != null)
			{
				if (!roles.isEmpty())
				{
					rolcombo = new JideComboBox(roles.toArray());
					rolcombo.setEditable(true);
					gbc = new GridBagConstraints();
					gbc.insets = new Insets(0, 1, 0, 1);
					gbc.gridx = 1;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 0.3;
					gbc.gridy = 1;
					header.add(rolcombo, gbc);
				}
				else
				{
					// An empty role list is set to null so that the text-field branch below runs.
					roles = null;
				}
			}

			if (roles == null)
			{
				rol = new JTextField();
				gbc = new GridBagConstraints();
				gbc.insets = new Insets(0, 1, 0, 1);
				gbc.gridx = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 0.3;
				gbc.gridy = 1;
				header.add(rol, gbc);
			}

			JTextField syshead =
				ComponentFactory.TEXT.create(Application.getContext(), Application.getLocal(),
					SYSTEM);
			syshead.setEditable(false);
			syshead.setFocusable(false);
			syshead.setHorizontalAlignment(JTextField.CENTER);
			syshead.setBorder(new EmptyBorder(0, 0, 0, 0));
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.insets = new Insets(0, 1, 0, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0.3;
			gbc.gridy = 0;
			header.add(syshead, gbc);

			JTextField rolhead =
				ComponentFactory.TEXT.create(Application.getContext(), Application.getLocal(), ROLE);
			rolhead.setEditable(false);
			rolhead.setFocusable(false);
			rolhead.setHorizontalAlignment(JTextField.CENTER);
			rolhead.setBorder(new EmptyBorder(0, 0, 0, 0));
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.insets = new Insets(0, 1, 0, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0.3;
			gbc.gridy = 0;
			header.add(rolhead, gbc);

			// The relation column exists only when asked for. The two-argument constructor passes
			// false.
			if (withRelationTextfield)
			{
				rel =
					ComponentFactory.TEXT.create(Application.getContext(), Application.getLocal(),
						"");
				gbc = new GridBagConstraints();
				gbc.gridx = 2;
				gbc.insets = new Insets(0, 1, 0, 1);
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 0.3;
				gbc.gridy = 1;
				header.add(rel, gbc);

				JTextField relhead =
					ComponentFactory.TEXT.create(Application.getContext(), Application.getLocal(),
						RELATION);
				relhead.setEditable(false);
				relhead.setFocusable(false);
				relhead.setHorizontalAlignment(JTextField.CENTER);
				relhead.setBorder(new EmptyBorder(0, 0, 0, 0));
				gbc = new GridBagConstraints();
				gbc.gridx = 2;
				gbc.insets = new Insets(0, 1, 0, 1);
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 0.3;
				gbc.gridy = 0;
				header.add(relhead, gbc);
			}

			// The buttons are added to the header panel at row 2 further below, so this one NORTH
			// panel holds the whole dialog.
			getContentPane().add(header, BorderLayout.NORTH);

			JButton ok =
				ComponentFactory.BUTTON.create(Application.getContext(), Application.getLocal());
			ok.setText(Translations.get("OK")); //$NON-NLS-1$
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Finishing before dispose matters: dispose then sees a Future that is no
					// longer running and does not abort it, so showDialog returns true.
					result.commandFinished();
					dispose();
				}
			});

			JButton cancel =
				ComponentFactory.BUTTON.create(Application.getContext(), Application.getLocal());
			cancel.setText(Translations.get("Cancel")); //$NON-NLS-1$
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The explicit abort and the abort in dispose both lead showDialog to return
					// false.
					result.commandAbort();
					dispose();
				}
			});

			JPanel optionspanel =
				ComponentFactory.PANEL.create(Application.getContext(), Application.getLocal(),
					new FlowLayout());
			optionspanel.add(ok);
			optionspanel.add(cancel);
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 2;
			// The button row spans every input column, which is two or three depending on the
			// relation field.
			gbc.gridwidth = (withRelationTextfield ? 3 : 2);
			header.add(optionspanel, gbc);
		}

		/**
		 * Asks the type service for the relation roles of the type. A result that is not an
		 * ObjectResult, an empty value, an empty list or a CommandException all give null, which
		 * makes the dialog fall back to a free text field.
		 */
		private List<ValidValueObject> getroles(EntityType type)
		{
			try
			{
				Result r =
					ServerApi.getClient().callTypeService(ObjectResult.class, "EAService.getRelationRoles", //$NON-NLS-1$
						type, new Object[] {});
				if ((r instanceof ObjectResult))
				{
					ObjectResult or = (ObjectResult) r;
					if ((or.getValue().isEmpty())) return null;
					List<ValidValueObject> l =
						(List) or.getValue().getValidValueListAttribute(String.class);
					if (!l.isEmpty()) { return l; }
				}
				return null;
			}
			catch (CommandException e)
			{
				log.error(e);
				return null;
			}
		}

		/**
		 * Any way the window closes ends a still-running Future as aborted. After OK, the Future
		 * is already finished and stays that way.
		 */
		@Override
		public void dispose()
		{
			if (result.isRunning())
			{
				result.commandAbort();
			}
			super.dispose();
		}

		/**
		 * Runs on the Swing thread through showDialog. pack comes before setVisible so the window
		 * opens at its preferred size.
		 */
		private void showMe()
		{
			pack();
			setVisible(true);
		}

		/**
		 * Opens the dialog on the Swing thread and waits on the Future. It returns true only after
		 * OK, and false after Cancel, window close or a failed Future.
		 */
		public boolean showDialog()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					showMe();
				}
			});

			try
			{
				result.getValue();
			}
			catch (AbortException e)
			{
				return false;
			}
			catch (FailedException e)
			{
				return false;
			}

			return true;
		}

		/**
		 * Prefers the role combo when it exists and otherwise uses the text field. The value is
		 * read after showDialog has returned.
		 */
		public String getRole()
		{
			if (rolcombo != null)
			{
				Object o = rolcombo.getSelectedItem();
				// When nothing is selected, the first role in the list is used, and the list is
				// known to be non-empty whenever the combo exists. An edited entry that is not a
				// ValidValueObject is returned as typed.
				if (o == null)
				{
					ValidValueObject vvo = (ValidValueObject) rolcombo.getItemAt(0);
					return vvo.getValue().toString();
				}
				else if (o instanceof ValidValueObject)
				{
					ValidValueObject vvo = (ValidValueObject) o;
					return vvo.getValue().toString();
				}
				else
				{
					return o.toString();
				}
			}
			else
			{
				return rol == null ? "" : rol.getText();
			}
		}

		/**
		 * Returns the system of the context entity that the constructor put into the read-only
		 * field.
		 */
		public String getSystem()
		{
			return sys == null ? "" : sys.getText();
		}

		/**
		 * Returns "" when the dialog was built without a relation field.
		 */
		public String getRelation()
		{
			return rel == null ? "" : rel.getText();
		}

	}
}
