/*
 * Runs a full-text search on the server and shows the found entities in the target browser.
 * performAction queries at once when CommandTools supplies a search string, otherwise it opens the
 * "FullTextQuery" dialog, whose confirmation arrives in okButtonPressed. Both paths add the search
 * definition through addSearchDetails, call "FullTextQuery.query" with the collected attributes,
 * optionally clear the browser display, show a hint when the result looks truncated and report the
 * count. The resetBrowserDisplay plugin field steers both paths.
 */
package com.valrotra.client.base.commands;

import com.valrotra.client.commands.CommandTools;
import com.valrotra.client.commands.DefaultExecutable;
import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class FullTextQuery extends DefaultExecutable {

    private static Logger log = Logger.getLogger(FullTextQuery.class);

    /**
     * Optional plugin setting, false by default; when true, the target browser's display is set to
     * null after the results are shown.
     */
    @CommandPlugin(required = false)
    private Boolean resetBrowserDisplay = false;

    public void performAction(Command command, CommandContext context) throws CommandException {
        final String searchFor = CommandTools.getSearchFor(context, false);

        if (searchFor != null) {
            final Dialog attributes = new Dialog();
            Attribute firstSearchAttribute = new Attribute("Text", command.getCommandEntityType().getSystem(), searchFor, true);
            attributes.addAttribute(firstSearchAttribute);
            addSearchDetails(command, context, attributes);
            // Cap used when maxItems is null, empty or still the unresolved placeholder
            // "${Dialog.maxItems}"; a non-numeric value makes parseInt throw NumberFormatException
            // out of performAction.
            int max = 999999;
            if (context.getParameter("maxItems", "") != null && !context.getParameter("maxItems", "").isEmpty()
                    && !context.getParameter("maxItems", "").equals("${Dialog.maxItems}")) {
                max = Integer.parseInt(context.getCommandParameter().getParameter("maxItems", ""));
            }else{
            	log.warn("FullTextQuery parameter maxItems not set:"+context.getParameter("maxItems", ""));
            }
            // The cap travels to the server as the "Dialog.maxItems" attribute, next to "Text" and
            // "SearchDefinition".
            attributes.addAttribute(new Attribute("Dialog.maxItems", command.getCommandEntityType().getSystem(), max, true));

            EntityListResult result =
                    (EntityListResult) ServerApi.getClient().callTypeService(EntityListResult.class, "FullTextQuery.query",
                                                                             command.getCommandEntityType(), new Object[] { attributes });
            showInBrowser(result.getValue(), context, command);
            if (resetBrowserDisplay) {
                IBrowser browser = context.getTargetBrowser(false);
                browser.setDisplay(null);
            }
            final int found = result.getValue().length;
            boolean showNoMaxHint = context.getCommandParameter().getBooleanParameter("noMaxHint", false);
            // Example: with max 50 and 50 entities found the hint appears; it also appears when
            // the server flags MORE_ITEMS_FOUND_HINT, and never when the noMaxHint parameter is
            // true.
            if (!showNoMaxHint && (max == found || (result.hasHint("MORE_ITEMS_FOUND_HINT")))) {
                context.getTargetBrowser(false).showHint(new Hint(Translations.get("query.found.max", "" + found)), true, false);
            }
            context.showResultCount(result.getValue().length, true);
            context.commandFinished();
        } else {
            showDialogWithoutEntity(command, context, "FullTextQuery");
        }
    }

    /**
     * Reads the "searchDefinition" command parameter, defaulting to "default", and adds it as the
     * "SearchDefinition" attribute; both query paths call this before contacting the server.
     */
    private void addSearchDetails(Command command, CommandContext context, Dialog attributes) {
        String searchDefinition = context.getParameter("searchDefinition", "default");
        attributes.addAttribute(new Attribute("SearchDefinition", command.getCommandEntityType()
                .getSystem(), searchDefinition, true));
    }

    /**
     * Runs when the search dialog is confirmed: the entered dialog values, including any maxItems
     * field, are sent as the query.
     */
    public void okButtonPressed(Command command, CommandContext context) throws CommandException {
        final Dialog attributes = context.getDialogValues();
        addSearchDetails(command, context, attributes);
        EntityListResult result =
                (EntityListResult) ServerApi.getClient().callTypeService(EntityListResult.class, "FullTextQuery.query",
                                                                         command.getCommandEntityType(), new Object[] { attributes });
        showInBrowser(result.getValue(), context, command);
        if (resetBrowserDisplay) {
            IBrowser browser = context.getTargetBrowser(false);
            browser.setDisplay(null);
        }
        context.showResultCount(result.getValue().length, true);
        try {
            // -1 never equals a result length, so without a maxItems field only the server's
            // MORE_ITEMS_FOUND_HINT can trigger the hint.
            int max = -1;

            if (context.getDialogValues().getAttribute("Dialog.maxItems") != null
                    && !context.getDialogValues().getAttribute("Dialog.maxItems").getStringValue().trim().isEmpty()) {
                max = Integer.parseInt(context.getDialogValues().getAttribute("Dialog.maxItems").getStringValue());
            }
            boolean showNoMaxHint = context.getCommandParameter().getBooleanParameter("noMaxHint", false);
            if (!showNoMaxHint && (max == result.getValue().length || (result.hasHint("MORE_ITEMS_FOUND_HINT")))) {
                context.getTargetBrowser(false).showHint(new Hint(Translations.get("query.found.max", "" + result.getValue().length)), true, false);
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid value for Dialog.maxItems!", e);
        }
        context.commandFinished();
    }
}
