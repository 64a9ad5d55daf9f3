/*
 * Loads the resource plan into a browser with one dynamic column per week. performAction opens the
 * "ResourcePlanService.query" dialog without an entity. On OK the configured service is called
 * with the dialog values. The start date is moved to its ISO Monday, and 53 weekly columns keyed
 * by ISO date replace the browser configuration's earlier dynamic columns. The entities are then
 * shown.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.Application;
import com.valrotra.client.base.util.BrowserConfigTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.ShortDate;
import com.valrotra.datamodel.result.EntityListResult;

import java.time.LocalDate;
import java.time.temporal.WeekFields;

public class LoadResourcePlanInfoTable extends DefaultExecutable
{
	/**
	 * Optional plugin parameter. The dialog always uses "ResourcePlanService.query", but OK calls
	 * this service, which defaults to "ResourcePlanService.queryInfo".
	 */
	@CommandPlugin(required = false)
	String serviceName = "ResourcePlanService.queryInfo";

	@Override
	public void performAction(Command command, final CommandContext context) throws CommandException
	{
		showDialogWithoutEntity(command, context, "ResourcePlanService.query");
	}

	@Override
	public void okButtonPressed(Command command, CommandContext context) throws CommandException
	{
		EntityListResult result = ServerApi.getClient().callTypeService(EntityListResult.class, serviceName, command.getCommandEntityType(), new Object[] { context.getDialogValues() });

		// The dialog must carry a BASE "StartDate". Without it, getAttribute's result is
		// dereferenced and the command throws.
		ShortDate d = context.getDialogValues().getAttribute("StartDate","BASE").getShortDateValue();
		LocalDate startDate = LocalDate.of(d.getYear(), d.getMonth(), d.getDay());
		WeekFields weekFields = WeekFields.ISO;
		// Setting ISO day-of-week 1 moves the date back to the Monday of its week, so a Thursday
		// start becomes the Monday three days earlier.
		startDate = startDate.with(weekFields.dayOfWeek(), 1);

		IBrowser browser = context.getTargetBrowser(true);

		String browserview = context.getParameter("browserview", "");
		BrowserConfig config;

		// An empty "browserview" parameter reuses the target browser's root configuration.
		// Otherwise the named view of BASE "ResourcePlanEntry" is loaded.
		if(browserview.equals("")){
			config = browser.getRootBrowserConfig();
		}else{
			config = Application.instance().getTypeConfigurationLoader().getBrowserConfig(EntityType.getInstance("BASE", "ResourcePlanEntry"), browserview);
		}

		// Dynamic columns from an earlier run are removed first so the weekly columns are not
		// added twice.
		BrowserConfigTools.removeDynamicColumns(config);


		// 53 consecutive Mondays are produced, which also covers ISO years with 53 weeks.
		for (int i = 0; i < 53; i++)
		{
			LocalDate current = startDate.plusWeeks(i);
			int week = current.get(weekFields.weekOfWeekBasedYear());
			// The column key is the ISO date and the label is week/year, e.g. 2024-12-30 gives
			// "1/2025", because the week belongs to the following ISO year.
			AttributeType type = new AttributeType(current.toString(), "double", week + "/" + current.get(weekFields.weekBasedYear()), "*", false, false);
			BrowserConfigTools.addDynamicColumn(config, type, command.getCommandEntityType().getSystem());

		}

		// The browser is shown with the rebuilt configuration, so the new week columns appear with
		// the queried entries.
		browser.show(EntityHandle.createHandle(result.getValue()), config, true);
		context.closeDialogAndFinish(null);
	}
}
