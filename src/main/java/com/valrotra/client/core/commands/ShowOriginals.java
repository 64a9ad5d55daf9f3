/*
 * Shows the left and right originals behind a comparison-result element in a target or temporary
 * browser. getOriginals reads the StructureComparisonInfo for the handle's relation and entity and
 * keeps only the sides that are present. performAction wraps each original's right node in a new
 * entity handle and shows these handles with a browser configuration. That configuration normally
 * comes from the context's result type and browser view name. When deriveBrowserViewFromComparison
 * is set and the source view is a browser, it comes instead from the source configuration's type
 * and its view name plus ".originals".
 */
package com.valrotra.client.core.commands;

import com.valrotra.client.Application;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.BrowserKey;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.StructureComparisonInfo;
import com.valrotra.datamodel.result.StructureComparisonResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Zeigt die Originale zu einem Vergleichs-Element an.
 * Ist meist auf einem Vergleichsergebnis-Element im Browser ausgef??hrt.
 */
public class ShowOriginals extends DefaultExecutable {
	
	/**
	 * Shared empty array returned whenever there is nothing to show, so no new array is allocated.
	 */
	private static final Relation[] NO_ORIGINALS = new Relation[0];
    
    @CommandPlugin(required=false)
    protected Boolean deriveBrowserViewFromComparison = false;

		/**
		 * Availability needs the base checks and a source view other than the target browser,
		 * compared by identity.
		 */
		@Override
		public boolean isAvailable(Command command, CommandContext context) {
			if (!super.isAvailable(command, context))
				return false;
			IBrowser target = context.getTargetBrowser(false);
			EntityHandle handle = context.getEntityHandle();
			// Only available if the entity is not shown in the target browser itself
			return (!(handle.getEntityView() == target));
		}

		/**
		 * Returns zero, one or two relations, left before right; the result is empty when there is
		 * no comparison info or both sides are null.
		 */
		private Relation[] getOriginals(EntityHandle handle) {
			StructureComparisonInfo info = StructureComparisonResult.getInfo(handle.getRelation(), handle.getEntity());
			if (info == null)
				return NO_ORIGINALS;
			List<Relation> originals = new ArrayList<Relation>(2);
			if (info.getLeft() != null)
				originals.add(info.getLeft());
			if (info.getRight() != null)
				originals.add(info.getRight());
			if (originals.isEmpty())
				return NO_ORIGINALS;
			return originals.toArray(new Relation[0]);
		}
		
		@Override
		public void performAction(Command command, CommandContext context) throws CommandException {
			IBrowser browser = ViewUtils.getTargetOrTemporaryBrowser(command, context, true);

			EntityHandle handle = context.getEntityHandle();
			Relation[] originals = getOriginals(handle);
				
			EntityType commandEntityType = command.getCommandEntityType();
			EntityType browserViewType = context.getResultType(commandEntityType);	
			String browserViewName = context.getBrowserViewName();
			IView sourceView = handle.getEntityView();
			// Example: a source configuration with view "result" gives the view name
			// "result.originals" for its type; without a source configuration the context values
			// are kept.
			if (deriveBrowserViewFromComparison && sourceView instanceof IBrowser) {
			    IBrowser sourceBrowser = (IBrowser) sourceView;
			    BrowserConfig sourceConfig = sourceBrowser.getBrowserConfigForHandle(handle);
			    if (sourceConfig != null) {
			        BrowserKey sourceKey = sourceConfig.getKey();
			        browserViewType = sourceKey.getType();
			        browserViewName = sourceKey.getView() + ".originals";
			    }
			}
			
			BrowserConfig browserConfig = Application.instance().getTypeConfigurationLoader().getBrowserConfig(browserViewType, browserViewName);
			
			EntityHandle[] handles = new EntityHandle[originals.length];
			
			// Each original's right node becomes the shown entity, keeping the original's
			// relation, relation name and role name; an empty originals array passes an empty
			// handle array to show.
			for (int i = 0; i < originals.length; i++){
			    Relation original = originals[i];
			    handles[i] = new EntityHandle(original.getRightNode(), original.getRelation(), original.getRelationName(), original.getRoleName());
			}
			
			browser.show(handles, browserConfig, context.isClearBrowser());
			
			context.commandFinished();
		}
	}
