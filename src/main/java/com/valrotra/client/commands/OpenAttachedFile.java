/*
 * Opens a file attached to an entity using the open command supplied by the file transfer plugin.
 * Files come from the server and are filtered by a configured attribute expression. A file is
 * picked by a list of preferred endings or, failing that, through chooseFileForAction, which opens
 * a selection dialog when several files remain.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IFileTransfer;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.expression.AttributeExpression;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;

public final class OpenAttachedFile extends DefaultExecutable  {

	/**
	 * Names a configuration node that is parsed into the expression each attached file must
	 * satisfy.
	 */
	public static final String FILTER_PARAMETER = "filter";
	/**
	 * Semicolon-separated file endings tried in order, e.g. ".pdf;.docx".
	 */
	public static final String PREFERRED_FILE_NAMES = "preferredFileNames";
	public static final String FILE_NAME_ATTRIBUTE = "fileNameAttribute";
	@CommandPlugin
	public IFileTransfer fileTransferPlugin;

	public void performAction(Command command,CommandContext context) throws CommandException
	{
		CfgNode filterNode = (CfgNode)context.getCommandParameter().getParameter(FILTER_PARAMETER);
		AttributeExpression filter = AttributeExpression.getExpressionFromNode(filterNode);
		String attribute=context.getCommandParameter().getParameter("attribute", "DisplayedName");
		String preferred=context.getCommandParameter().getParameter(PREFERRED_FILE_NAMES, "");
		String fileNameAttribute=context.getCommandParameter().getParameter(FILE_NAME_ATTRIBUTE, "DisplayedName");
		List<EntityLabel> entries=null;
		if (!preferred.trim().isEmpty()){//preferred file endings
			entries=getFilteredFilesForItem(command.getCommandEntityType(), context.getEntity(), filter, attribute);
			// Null means the server returned no files at all; a filter rejecting every file gives
			// an empty list instead, which falls through to chooseFileForAction.
			if (entries==null){
				context.setResultMessage(Translations.get("command.OpenAttachedFile.no_files"));
				context.commandFinished();
				return;
			}
			String[] pathTails=preferred.split(";");
			for (String pathTail:pathTails){
				List<EntityLabel> filesMatchingPathTail=new ArrayList<>();
				for (EntityLabel entry:entries){
					String fileName=entry.getEntity().getStringAttribute(fileNameAttribute);
					// Only the file name is lower-cased, so an ending written with capitals never
					// matches. Example: with ".pdf;.docx" and files a.PDF, b.docx and c.docx,
					// ".pdf" matches only a.PDF, which is opened.
					if (fileName!=null && fileName.toLowerCase(Locale.ENGLISH).endsWith(pathTail)){
						filesMatchingPathTail.add(entry);
					}
				}
				if (filesMatchingPathTail.size()==1){// exactly one, this is the one
					executeView(command, context, new EntityHandle(filesMatchingPathTail.get(0).getEntity()));
					context.commandFinished();
					return;
				}
				else if (filesMatchingPathTail.size()>1){// more then one, present a choice dialog
					// On a tie, the dialog below lists every filtered file, not only the tied
					// ones, after fetching them from the server again.
					break;
				}
				// none matched, try the next ending
			}
		}
		Entity e=chooseFileForAction(command.getCommandEntityType(), context.getEntity(), filter, attribute);
		if (e!=null){
			executeView(command, context, new EntityHandle(e));
		}
		else {
			context.setResultMessage(Translations.get("command.OpenAttachedFile.no_files"));
		}
		context.commandFinished();
	}

	/**
	 * Returns null when the server has no files or the user cancels, and throws CommandException
	 * when the filter leaves none. A single file is returned without asking; otherwise the user
	 * picks one with the first file preselected.
	 */
	public static Entity chooseFileForAction(EntityType type,Entity entity,final AttributeExpression filter,final String displayAttribute) throws CommandException {
		List<EntityLabel> entries=getFilteredFilesForItem(type, entity, filter, displayAttribute);
		if (entries==null)
			return null;
		
		if (entries.size()==0)
			throw new CommandException(Translations.get("command.OpenAttachedFile.no_files"));
		if (entries.size()==1){
			return entries.get(0).getEntity();		
		}
		final String title=Translations.get("command.OpenAttachedFile.open_file");
		final String message=Translations.get("command.OpenAttachedFile.choose_file");
		List<EntityLabel> results=OptionDialog.getSelection(title, message, true, true, entries, o -> o.toString(), Collections.singletonList(entries.get(0)), false);
		if (results==null)
			return null;
		if (results.isEmpty())
			return null;
		EntityLabel o=results.get(0);
		return o!=null?o.getEntity():null;
	}
	
	private static List<EntityLabel> getFilteredFilesForItem(EntityType type,Entity entity,final AttributeExpression filter,final String displayAttribute) throws CommandException{
		// The filter runs on the Swing thread while this thread blocks; interruption or a failure
		// inside the runnable becomes a CommandException, the latter unwrapped to its cause.
		final EntityListResult result=ServerApi.getClient().getFilesForItem(type, entity);
		if (result!=null && result.getValue().length>0){
			final List<EntityLabel> entries=new ArrayList<>();
			try {
			SwingThreadRunner.invokeAndWait(new Runnable() {
				
				@Override
				public void run() {
					for (int i=0;i<result.getValue().length;i++){
						Entity e=result.getValue()[i];
						if (filter.evaluate(CommandTools.getAttributeProvider(e))){
							entries.add(new EntityLabel(e, displayAttribute));
					    }
					}
				}
			});
			return entries;
			} catch (InterruptedException e) {
				throw new CommandException(e);
			} catch (InvocationTargetException e) {
				throw new CommandException(e.getTargetException());
			}
		}
		return null;
	}
	
	
	
	/**
	 * Shows the given attribute as both label text and toString, which the selection dialog uses
	 * for display.
	 */
	static class EntityLabel extends JLabel {
		Entity entity;
		private String attributeName;
		public EntityLabel(Entity e,String name) {
			super(e.getStringAttribute(name));
			attributeName=name;
			entity=e;
		}
		
		public Entity getEntity() {
			return entity;
		}
		
		public String toString() {
			return entity.getStringAttribute(attributeName);
		}
	}
	
	private void executeView(Command command,CommandContext context,EntityHandle entity) throws CommandException {
		// If the plugin offers no open command for this perspective, nothing is opened and no
		// message is set.
		Command view=fileTransferPlugin.getOpenFileCommand(entity, context.getPerspectiveName());
		if (view!=null) {
			view.getParameter(entity);
			view.execute();
		}
	}

}
