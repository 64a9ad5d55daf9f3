/*
 * Runs a query described by link parameters and shows the found entities. The "system" and "type"
 * entries pick the entity type, and the required query link plugin builds the starting dialog.
 * Every other entry becomes a modified dialog attribute: its key is split into components, its
 * value is URL-decoded as UTF-8, and the plugin converts it to a typed value. The dialog is sent
 * to the server and the found entities are shown in a browser. A hint is added when the count
 * equals the dialog's maximum or the server reports more items.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.treetable.Hint;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IQueryLinkPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Lets the query link plugin prepare the query dialog, adds the decoded link attributes
 * and uses the dialog to query entities.
 */
public class ExecuteQueryLink extends DefaultExecutable
{
    private static Logger log = Logger.getLogger(ExecuteQueryLink.class);
    
    @CommandPlugin(required=true)
    private IQueryLinkPlugin queryLinkPlugin;
    
    /**
     * Splits each link key into components in decodeAttributeKey and getTypeString; defaults to
     * "_".
     */
    @CommandPlugin(required=false)
    private String separator = "_";

    @Override
    public void performAction(Command command, CommandContext context) throws CommandException
    {
        // The cast requires the command parameter "linkParameter" to hold a Properties object; any
        // other type fails here with a ClassCastException.
        Properties parameter = (Properties) command.getParameter().getParameter("linkParameter");
        
        EntityType entityType = getEntityType(parameter);
        // The result type is set on the command before the plugin prepares the dialog and the
        // query runs.
        CommandTools.setResultType(command, entityType);
        
        //prepare
        Dialog dialog = queryLinkPlugin.prepareDialogForQuery(entityType, parameter); 
        
        for (String key : parameter.stringPropertyNames())
        {
            // These keys name the target type and command rather than an attribute; without the
            // separator they would fail the three-component check in decodeAttributeKey and abort
            // the command.
            if (key.equals("system") || 
                key.equals("type") || 
                key.equals("command"))
            {
                continue;
            }
            
            AttributeKey attributeKey = decodeAttributeKey(key);
            // Passing true strips a leading "P" from the type code, so for the key "crm_PS_Name"
            // the plugin receives "S" while the attribute key is built from "crm" and "Name".
            String typeString = getTypeString(key, true);
            String valueString =  urlDecode(parameter.getProperty(key));
            
            // The plugin may drop an entry; a dropped entry leaves the prepared dialog unchanged
            // for that key.
            if (! queryLinkPlugin.includeAttributeInDecodedDialog(attributeKey, typeString, valueString))
            {
                continue;
            }

            // convert string to value
            Attribute attribute = new Attribute(attributeKey, 
                queryLinkPlugin.convertStringToValue(typeString, valueString));
            attribute.setModified(true);
            dialog.addAttribute(attribute);
        }
            
        // execute
        int max = getMaxItems(command, context, dialog);
        EntityListResult result = performQuery(entityType, dialog);
        Entity[] foundEntities = result.getValue();
        int found = foundEntities.length;
        context.showResultCount(found, true);
        
        //show result and finish
        EntityHandle[] entityHandles = showResult(command, context, parameter, foundEntities);   
        // With max -1 the count can never match, so only the server hint triggers the message;
        // with max 100 and 100 entities found the hint shows even without it.
        if (max==found || result.hasHint("MORE_ITEMS_FOUND_HINT")) {
            context.getTargetBrowser(false).showHint(new Hint(Translations.get("query.found.max", ""+found)), true, false);
        }
        context.commandFinished(entityHandles);
    }

    /**
     * Both entries must be present and non-empty, otherwise a CommandException stops the command
     * before the plugin is called.
     */
    private EntityType getEntityType(Properties parameter) throws CommandException
    {
        String system = parameter.getProperty("system", null);
        if (system == null || system.isEmpty()) {
            throw new CommandException("no 'system' parameter specified");
        }
        String type = parameter.getProperty("type", null);
        if (type == null || type.isEmpty()){
            throw new CommandException("no 'type' parameter specified");
        }
        EntityType entityType = EntityType.getInstance(system, type);
        return entityType;
    }

    /**
     * Key format: system, type, name and optionally identifier and form, joined by the separator.
     */
    private AttributeKey decodeAttributeKey(String key) throws CommandException
    {
        // For "crm_S_Name_id" this yields system "crm", name "Name", identifier "id" and no form;
        // the type code in position 1 is ignored here and read by getTypeString instead.
        String[] components = StringUtils.parseString(key, separator, true);
        if (components.length < 3){
            throw new CommandException("Wrong query key format " + key);
        }
        String querySystem = components[0];
        String attributeName = components[2];
        String attributeIdentifier = components.length > 3 ? components[3] : null;
        String attributeForm = components.length > 4 ? components[4] : null;
        AttributeKey attributeKey = AttributeKey.getInstance(attributeName, querySystem, attributeIdentifier, attributeForm);
        return attributeKey;
    }

    /**
     * Repeats the split and the length check of decodeAttributeKey, so a key that fails there
     * fails here with the same message.
     */
    private String getTypeString(String key, boolean removeLeadingP) throws CommandException
    {
        String[] components = StringUtils.parseString(key, separator, true);
        if (components.length < 3){
            throw new CommandException("Wrong query key format " + key);
        }
        String type = components[1];
        if (removeLeadingP && type.startsWith("P")) {
            type = type.substring(1);
        }
        return type;
    }
    
    /**
     * Reads the type code without stripping, so "PS" yields true and "S" yields false.
     */
    private boolean isParameterAttributeKey(String key) throws CommandException
    {
        return getTypeString(key, false).startsWith("P");
    }

    private EntityListResult performQuery(EntityType entityType, Dialog dialog) throws CommandException
    {
        return ServerApi.getClient().query(null, entityType, dialog);
    }

    private EntityHandle[] showResult(Command command, CommandContext context, Properties parameter, Entity[] foundEntities) throws CommandException
    {
        return DefaultExecutable.showInBrowser(foundEntities, context, command);
    }
    
    /**
     * Returns -1 when the attribute is missing, null, blank or not an integer; an unparsable value
     * is only logged. The blank check trims but parsing does not, so " 50 " also ends as -1.
     */
    private int getMaxItems(Command command, CommandContext context, Dialog dialog) throws CommandException {
        int max = -1;
        if (dialog.hasAttribute("Dialog.maxItems")) {
            try {
                if (dialog.getAttribute("Dialog.maxItems")!=null
                  && !dialog.getAttribute("Dialog.maxItems").getStringValue().trim().isEmpty()) {
                    max = Integer.parseInt(dialog.getAttribute("Dialog.maxItems").getStringValue());
                }
            } catch (NumberFormatException e) {
                log.warn("Invalid value for Dialog.maxItems!", e);
            }
        }
        return max;
    }

    protected String urlDecode(String value)
    {
        // Always decodes as UTF-8, as CreateQueryLink encodes, independent of the platform default.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
