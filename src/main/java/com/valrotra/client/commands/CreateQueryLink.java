package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.tools.OptionDialog;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IQueryLinkPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.translator.Translations;

import java.awt.Dimension;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Creates a URL parameter link for a given query command, system and entity type. The command name is encoded in the
 * 'command' HTTP parameter. Each included attribute of the query dialog is appended as a parameter in the format
 * 'system_[P]type_name[_identifier[_form]]=value', where '_' is the configured separator.
 */
public class CreateQueryLink extends DefaultExecutable {

    /** Log4j-Logger */
    private static Logger log = Logger.getLogger(CreateQueryLink.class);

    /** the query and Dialog creation link plugin */
    @CommandPlugin(required = true)
    protected IQueryLinkPlugin queryLinkPlugin;

    /** URL of the link webapp resource where the ExecuteQueryLink command is set up */
    @CommandPlugin(required = false)
    protected String url = null;
    
    /** what is used to split the query and dialog parts in the request parameter names */
    @CommandPlugin(required = false)
    protected String separator = "_";

    /**
     * The name of the command which executes the generated query link (defaults to ExecuteQueryLink)
     */
    @CommandPlugin(required = false)
    protected String executeQueryCommand = "ExecuteQueryLink";

    /**
     * Builds a link of the form url?command=...&system=...&type=... followed by one &name=value
     * pair per included attribute, shows it and returns it.
     */
    @Override
    public void performAction(final Command command, final CommandContext context) throws CommandException {
        // Fetch query command, dialog and entity type from the command parameters
        final Command queryCommand = (Command) context.getCommandParameter().getParameter("command");
        final Dialog queryDialog = (Dialog) context.getCommandParameter().getParameter("dialog");
        final EntityType queryCommandType = (EntityType) context.getCommandParameter().getParameter("type");
        // The configured url is preferred; when it is null, the server setting or session root URL
        // is used.
        final String url = getUrlWithCommandSystemAndType(this.url, executeQueryCommand, queryCommand, queryCommandType);
        String query = url;

        // now, one parameter per attribute (+ [P]attribute type + attribute system)
        for (final Attribute attribute : queryDialog.getAttributeList()) {
            final String typeString = queryLinkPlugin.getTypeString(attribute);
            // The plugin decides which attributes the link carries; excluded ones are skipped.
            if (!queryLinkPlugin.includeAttributeInEncodedLink(attribute, typeString, false)) {
                continue;
            }
            final String name = encodeAttributeKey(attribute, false, typeString);
            final String value = encodeAttributeValue(attribute, typeString);
            // Only values are URL encoded; the key is built from raw names, so separator
            // characters inside names are not escaped.
            query = query + "&" + name + "=" + value;
        }

        // Display the query link in a dialog
        handleQueryLink(query);

        context.commandFinished(query);
    }

    /**
     * Display the complete link in a dialog box
     */
    private void handleQueryLink(final String queryLink) throws CommandException {
        final OptionDialog dialog =
                new OptionDialog(Application.instance().getDesktop(),
                        Translations.get("text.command.CreateQueryLink.dialog"), "URL", 3);
        final OptionDialog.Button ok =
                new OptionDialog.Button(Translations.get("OK"), null);
        // show the built query link as text in a text field of a dialog
        final JTextArea box = new JTextArea(queryLink);
        box.setLineWrap(true);
        // A fixed preferred size keeps long links wrapped inside the dialog instead of widening
        // it.
        box.setPreferredSize(new Dimension(500, 200));
        final JScrollPane pane = new JScrollPane(box);
        ComponentFactory.setECSScrollbarUI(pane);
        dialog.setAdditionalComponent(pane);
        dialog.setOptions(new OptionDialog.Button[] { ok });
        dialog.setCloseOption(ok);
        dialog.setInitialOption(ok);
        dialog.showCentered();
        // The dialog offers only OK, so the chosen option has no effect on the result.
        final boolean confirmed = dialog.getOption() == ok;
        dialog.dispose();
    }

    
    private String encodeAttributeKey(Attribute attribute, boolean isParameter, String typeString) {
        String key = attribute.getSystem() + separator + (isParameter ? "P" : "") + typeString + separator + attribute.getName();
        String id = attribute.getKey().getIdentifier();
        // A blank identifier counts as absent, so no trailing separator is added.
        if (id != null && !id.trim().isEmpty()) {
            // attribute uses an identifier
            String form = attribute.getKey().getForm();
            if (form != null && !form.trim().isEmpty()) {
                // attribute uses a specific form for its identifier
                key = key + separator + id + separator + form;
            }
            else {
                // attribute simply has identifier, no form
                key = key + separator + id;
            }
        }
        return key;
    }

    /**
     * Encodes this attribute value for an HTTP GET parameter
     * 
     * @return the url encoded string presentation of this attribute value
     */
    private String encodeAttributeValue(final Attribute attribute, final String typeString) throws CommandException {

        return urlEncode(queryLinkPlugin.convertValueToString(attribute, typeString));
    }

    /**
     * Builds the base URL of the web app, into which the parameters for the query are added. The command is appended
     * in the calling method ({@link #getUrlWithCommandSystemAndType(String, String, Command, EntityType)}).
     */
    private String getBaseUrl() {
        // url can be overridden by the server setting "client.CreateQueryLink.url"
        String url = Application.instance().getSetting("CreateQueryLink.url", null);
        // Without a setting, the default is the session root URL with "link" appended.
        if (url == null) {
            log.info("No url parameter set (or client."
                    + CreateQueryLink.class.getSimpleName()
                    + ".url server setting), using default url from client session:"
                    + ServerApi.getClient().getRootURL());
            url = ServerApi.getClient().getRootURL();
            // append the link resource
            url = url + "/link";
        }
        return url;
    }

    /**
     * Builds the URL with the command, system and type parameters
     */
    private String getUrlWithCommandSystemAndType(final String url, final String executeQueryCommandName,
            final Command queryCommand, final EntityType queryCommandType) throws CommandException {
        String completeUrl = url;
        if (completeUrl == null) {
            completeUrl = getBaseUrl();
        }
        // add command and its parameters
        completeUrl = completeUrl + "?command=" + executeQueryCommandName;

        // append system and type of the command that will be executed
        completeUrl = completeUrl + "&system=" + urlEncode(queryCommandType.getSystem());
        completeUrl = completeUrl + "&type=" + urlEncode(queryCommandType.getType());
        return completeUrl;
    }

    protected String urlEncode(final String parameter) {
        // Always encodes as UTF-8, independent of the platform default encoding.
        return URLEncoder.encode(parameter, StandardCharsets.UTF_8);
    }
}
