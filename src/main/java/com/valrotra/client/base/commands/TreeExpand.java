/*
 * Expands tree rows through a server call and appends the returned relations to each row's
 * browser. For every selected handle it can first clear and re-expand the source row on the Swing
 * thread. It then copies the string command parameters into a map and asks the server command for
 * relations down to a maximum level.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.simpletree.SimpleTreeTable;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.RelationListResult;

import java.util.HashMap;
import java.util.Properties;

public class TreeExpand extends DefaultExecutable {

	/**
	 * Boolean command parameter; when true or absent, the source row is cleared and re-expanded
	 * before new relations are appended.
	 */
	public static final String CLEAR_TABLE_PARAMETER = "clearTable";
	
	/**
	 * Optional through the CommandPlugin annotation; keeps "Relater.expandTree" when not set.
	 */
	@CommandPlugin(required=false)
	private String serverCommand = "Relater.expandTree";

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException{
		SwingThreadRunner.waitForSwingUpdate();
		int count=0;
		for (EntityHandle h : context.getEntityHandles()){
			count++;
			// Progress reads as position over total, e.g. "2/5" while the second of five handles
			// is handled.
			context.setProgressMessage(count + "/" + context.getEntityHandles().length);
			final IBrowser browser = (IBrowser) h.getEntityView();
			// Depth limit sent to the server, 20 when the "level" parameter is not given.
			int maxLevel = context.getCommandParameter().getIntegerParameter("level", 20);
			if(context.getCommandParameter().getBooleanParameter(CLEAR_TABLE_PARAMETER, true))
			{
				
				// The clearing is queued to the Swing thread because it touches the browser's view
				// and model.
				SwingThreadRunner.invokeLater(new Runnable(){
					
					public void run()
					{
						((SimpleTreeTable) browser).showEntityInBrowser(context.getCommandParameter().getSourceHandle());
						browser.setSelection(context.getCommandParameter().getSourceHandle(), true);
						browser.getEntityModel().removeTableHandles(context.getCommandParameter().getSourceHandle(), context.getTableName());
						browser.expandRow(context.getCommandParameter().getSourceHandle(),false);
					}
				});
			}
			HashMap<String, String> map = new HashMap<String, String>(); 
			Properties parameter = context.getCommandParameter().getParameter();
			// Only values that are String objects are copied; other property values are left out
			// of the map sent to the server.
			for(Object o: parameter.keySet())
			{
				if(parameter.get(o) instanceof String)
				{
					map.put(o.toString(), parameter.get(o).toString());
				}
			}
			Dialog d = new Dialog();
			
			RelationListResult result = ServerApi.getClient().callObjectService(RelationListResult.class,
					browser.buildExpandAttributes(),serverCommand,command.getCommandEntityType(),h.getEntity(),map,maxLevel,d);
			// Appends the returned relations under this handle using the browser's configuration
			// for it.
			browser.append(h, result.getValue(), browser.getBrowserConfigForHandle(h), "default",true);
		}
		context.commandFinished();
	}
	
}
