/*
 * Restores the user's saved browser and form configurations from the startup profiles "Browser"
 * and "Form" into the type configuration loader. Each saved entry carries serialized config data
 * and the hash of the initial configuration it was made from. When that hash no longer matches the
 * current configuration's initial hash, preferUserConfigurationsIfChanged decides whether the
 * saved version still wins. Browser configs are added later on the Swing thread, while form
 * configs are set directly. A browser entry failing with any exception, or a form entry failing
 * with a CfgException, is logged and the loop goes on.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.configuration.FormConfig;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class LoadClientConfiguration extends DefaultExecutable
{
	private static Logger log = Logger.getLogger(LoadClientConfiguration.class);

	// if false, previous saved configs get overwritten is config of type has changed in data model
	// default: prefer custom config (true)
	@CommandPlugin (required = false)
	public Boolean preferUserConfigurationsIfChanged = true;

	@Override
	public void performAction(Command cmd, CommandContext cmdContext) throws CommandException
	{
		// restore browser configs
		Entity[] browserProfile = (Entity[]) Application.instance().getStartupConfigurationProfiles().get("Browser");

		// Collects the keys of browser entries whose initial hash changed, in both branches below;
		// it is used only in the summary log after the loop.
		List<String> prevBrowserConfigTypes = new ArrayList<String>();

		if (browserProfile != null) {
			for (Entity browserConfig : browserProfile)
			{
				try
				{
					String data = browserConfig.getStringAttribute("Data");
					String originalHashInitalConfig = browserConfig.getStringAttribute("OriginalHash");
					if (data != null)
					{
						final CfgNode node = CfgTools.fromString(data);
						// Only entries whose entity type the server client contains are restored;
						// the rest are skipped without logging.
						if (ServerApi.getClient().containsType(browserConfig.getType()))
						{
							final BrowserKey browserKey = BrowserKey.get(node);

							BrowserConfig currentBrowserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(browserKey.getType(), browserKey.getView(), "attribute");
							// A missing current config counts as changed, as does a saved hash "A"
							// against a current initial hash "B". A null saved hash also counts as
							// changed, since equals(null) is false.
							boolean configHasChanged = currentBrowserConfig==null || !currentBrowserConfig.getInitialConfigHash().equals(originalHashInitalConfig);

							// With the flag false, a changed entry is only recorded and the
							// current config stays. Otherwise, whether unchanged or changed with
							// the flag true, the saved node is added.
							if (configHasChanged && !preferUserConfigurationsIfChanged)
							{
								// preferred configuration is current configuration
								// previous configuration not used
								prevBrowserConfigTypes.add(browserKey.toString());
							}
							else
							{
								if (configHasChanged)
								{
									prevBrowserConfigTypes.add(browserKey.toString());
								}
								// The addition is queued on the Swing thread, so it can take
								// effect after this command has reported finished.
								SwingThreadRunner.invokeLater(new Runnable(){
									@Override
									public void run() {
										Application.instance().getTypeConfigurationLoader().addUserConfiguration(node);
									}});
							}							
						}
					}
				}
				catch (Exception e)
				{
					log.warn("Unable to restore saved configuration.", e);
				}
			}
		}

		// The prefix depends on the flag, but the list holds the changed browser keys either way
		// and is logged even when empty.
		log.info((preferUserConfigurationsIfChanged ? "Original config has changed, but prefer custom config (preferUserConfigurationsIfChanged=true)" : "Original config has changed, using original config (preferUserConfigurationsIfChanged=false) for browsers: ") + prevBrowserConfigTypes);

		// restore form configs
		Entity[] formProfile = (Entity[]) Application.instance().getStartupConfigurationProfiles().get ("Form");

		if (formProfile != null) {
			for (Entity i : formProfile)
			{
				String data = i.getStringAttribute ("Data");
				String dialogName = i.getStringAttribute("Name");
				String originalHashInitalConfig = i.getStringAttribute("OriginalHash");
				// The current form is looked up by the saved Name; saved forms with no current
				// form are skipped before their data is parsed.
				FormConfig current = Application.instance().getTypeConfigurationLoader().getFormConfiguration(dialogName);

				// If view config was deleted from data model...
				if (current == null)
				{
					continue; // no longer used
				}

				CfgNode currentDialog = current.getDialogNode();				

				try {
					if(data != null && dialogName != null) {

						CfgNode previous = CfgTools.fromString(data);


						// NOTE: Here we already have copied the forms from the data model. Custom form configurations get added now!	

						// ... these attributes are taken from the current form configuration
						CfgTools.copyAttributeIfAvailable("name", currentDialog, previous, true);
						CfgTools.copyAttributeIfAvailable("icon", currentDialog, previous, true);
						CfgTools.copyAttributeIfAvailable("description", currentDialog, previous, true);

						FormConfig prevView = new FormConfig(previous, originalHashInitalConfig, dialogName);

						// there is a custom form configs & in data model & originalHash does not match -> change
						boolean configHasChanged = current==null || !current.getInitialConfigHash().equals(originalHashInitalConfig);
						// Same rule as for browsers, but each changed form logs its own message
						// and setFormConfiguration runs on the calling thread instead of via the
						// Swing thread.
						if (configHasChanged && !preferUserConfigurationsIfChanged)
						{
							// preferred configuration is current configuration
							log.info("Original config of " + dialogName + " has changed, using original config (preferUserConfigurationsIfChanged=false)");
						}
						else
						{
							if (configHasChanged)
							{
								log.info("Original config of " + dialogName + " has changed, but prefer custom config (preferUserConfigurationsIfChanged=true)");
							}
							Application.instance().getTypeConfigurationLoader().setFormConfiguration(prevView);
						}
					}
				} catch(CfgException e) {
					// The raw saved data is put into the warning to show what failed to parse.
					log.warn("Unable to restore saved configuration." + data, e);
				} 
			}
		}

		// Finished is reported once both loops end, however many entries were restored or skipped.
		cmdContext.commandFinished();
	}
}
