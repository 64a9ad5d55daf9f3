/*
 * Gives structure-comparison data providers their shared behaviour. A configuration is resolved
 * from the command context, from a named comparison, or by matching the left and right entities.
 * Failures are reported either as a command disabled reason or as a log error. isAvailable relies
 * on that resolution after checking that both sides are set. getComparisonDialog copies depth,
 * debug, side contexts and the configuration's flags and info lists onto a new Dialog. Subclasses
 * supply the sides and contexts.
 */
package com.valrotra.client.core.plugins;

import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.gui.tools.StructureComparisonTools;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.tools.IStructureComparisonConfiguration;
import com.valrotra.client.tools.StructureComparisonManager;
import com.valrotra.client.webservice.SessionConfiguration;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract default implementation of {@link IStructureComparisonDataProvider}. Provides default implementations 
 * for configure and {@link #isAvailable(CommandContext)}, configuration is taken from context if available or searched 
 * from {@link StructureComparisonManager} if a configuration name is given in parameter "comparison".
 * {@link #getComparisonDialog(CommandContext, IStructureComparisonConfiguration)} adds the configuration info to the dialog 
 * using {@link StructureComparisonTools}.
 *
 */
public abstract class AbstractStructureComparisonDataProvider implements IStructureComparisonDataProvider {
    private static Logger log = Logger.getLogger(AbstractStructureComparisonDataProvider.class);

    public void configure(CfgNode node, CommandKey key) {}

    @Override
    public Dialog getComparisonDialog(CommandContext context, IStructureComparisonConfiguration configuration) {
        Dialog dialog = createDialog(context);
        dialog.setAttribute("maxDepth", getMaxDepth(context));
        dialog.setAttribute("debug", isDebug(context));
        dialog.setAttribute("leftSideContext", getLeftSideContext(context));
        dialog.setAttribute("rightSideContext", getRightSideContext(context));
        dialog.setAttribute("leftSideNewer", configuration.isLeftSideNewer());
        dialog.setAttribute("checkTopLevel", configuration.isCheckTopLevel());
        boolean sortChildrenTotal = configuration.isSortChildrenTotal();
        dialog.setAttribute("sortChildrenTotal", Boolean.toString(sortChildrenTotal));
        StructureComparisonTools.addExpansionInfos(dialog, configuration.getExpansionInfos());
        StructureComparisonTools.addMappingInfos(dialog, configuration.getMappingInfos());
        StructureComparisonTools.addComparisonInfos(dialog, configuration.getComparisonInfos());
        StructureComparisonTools.addSortInfos(dialog, configuration.getSortInfos());
        return dialog;
    }

    @Override
    public IStructureComparisonConfiguration getConfiguration(CommandContext context) {
        // Failures during this lookup are only logged; isAvailable uses the two-argument form to
        // turn them into a disabled reason instead.
        return getConfiguration(context, false);
    }

    protected boolean isDebug(CommandContext context) {
        return context.getCommandParameter().getBooleanParameter("debug", false);
    }

    protected int getMaxDepth(CommandContext context) {
        // The session parameter sets the default and the command parameter overrides it. With
        // neither set the result is 3, and a command parameter of 5 gives 5 whatever the session
        // holds.
        int defaultMaxDepth = (Integer) ServerApi.getClient().getClientSessionData().getSessionParameter("${StructureComparison.maxDepth}", 3);
        return context.getCommandParameter().getIntegerParameter("maxDepth", defaultMaxDepth);
    }

    protected Dialog createDialog(CommandContext context) {
        Dialog dialog = new Dialog(context.getCommand().getCommandEntityType());
        return dialog;
    }

    @Override
    public SessionConfiguration getSessionConfiguration(CommandContext context) {
        // Lookahead queries come from the root configuration of the target browser, not from the
        // comparison configuration.
        IBrowser browser = context.getTargetBrowser(true);
        BrowserConfig config = browser.getRootBrowserConfig();
        return config.getLookaheadSessionConfiguration();
    }

    /**
     * Resolution order is: a configuration already in the context, then a side-based lookup when
     * no comparison name is given, then the named lookup. The named lookup must yield exactly one
     * match.
     */
    protected IStructureComparisonConfiguration getConfiguration(CommandContext context, boolean setDisabledReason) {
        IStructureComparisonConfiguration configuration = StructureComparisonManager.getConfigurationFromContext(context);
        if (configuration != null) {
            return configuration;
        }
        String comparisonName = getComparisonName(context);
        if (comparisonName == null) {
            // Without a name, the side-based lookup's result is returned as is, including null,
            // and no disabled reason or log message is produced.
            return StructureComparisonManager.getConfigurationFromContext(context, getLeftSide(context), getRightSide(context));
        }
        List<IStructureComparisonConfiguration> configurations = StructureComparisonManager.getConfigurations(comparisonName,
                getLeftSide(context), getRightSide(context));

        // Null and empty mean different things: null means the name was not found, and empty means
        // the name exists but nothing fits these sides. Both, like several matches, return null.
        if (configurations == null) {
            handleNoConfiguration(Translations.get("plugin.IStructureComparisonDataProvider.comparison.not.found", comparisonName), context, setDisabledReason);
            return null;
        }
        if (configurations.isEmpty()) {
            handleNoConfiguration(Translations.get("plugin.IStructureComparisonDataProvider.comparison.no.match", comparisonName), context, setDisabledReason);
            return null;
        }
        if (configurations.size() > 1) {
            handleNoConfiguration(Translations.get("plugin.IStructureComparisonDataProvider.comparison.multiple.matches", comparisonName), context, setDisabledReason);
            return null;
        }
        return configurations.get(0);
    }

    private void handleNoConfiguration(String message, CommandContext context, boolean setDisabledReason) {
        // The message goes to either the command configuration or the log, never both.
        if (setDisabledReason) {
            context.getCommandConfiguration().setDisabledReason(message);
        } else {
            log.error(message);
        }
    }

    protected String getComparisonName(CommandContext context) {
        return context.getParameter("comparison", null);
    }

    @Override
    public boolean isAvailable(CommandContext context) {
        // Both sides are checked first, so the configuration lookup and type match only run with
        // non-null entities. Each failing step sets its own disabled reason before returning
        // false.
        Entity leftSide = getLeftSide(context);
        Entity rightSide = getRightSide(context);
        if (leftSide == null || rightSide == null) {
            context.getCommandConfiguration().setDisabledReason(Translations.get("plugin.IStructureComparisonDataProvider.comparison.both.sides.must.be.set"));
            return false;
        }
        IStructureComparisonConfiguration configuration = getConfiguration(context, true);
        if (configuration == null) {
            return false;
        }
        if (!configuration.matches(leftSide.getType(), rightSide.getType())) {
            context.getCommandConfiguration().setDisabledReason(
                    Translations.get("plugin.IStructureComparisonDataProvider.comparison.config.does.not.match", configuration.getName()));
            return false;
        }
        return true;
    }

}
