/*
 * Starts treetable editing for resource table rows, building one batch-update dialog per row with
 * 53 weekly values starting at startDate. constructEntityDialogs collects each handle's ID and
 * fetches base dialogs from EAService.getDialogValues|BatchUpdate in a single call. It then maps
 * each returned dialog back to its handle and adds an attribute and an attribute type for every
 * week. mayEditEntity allows every handle, and prepareHandles only delegates to the superclass.
 */
package com.valrotra.client.tim.commands;

import com.valrotra.client.base.util.BrowserConfigTools;
import com.valrotra.client.commands.StartEditTreetable;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.MapResult;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartEditTreetableResourceTable extends StartEditTreetable {

    /**
     * Required plugin date; column i of the grid is startDate plus i weeks.
     */
    @CommandPlugin(required = true)
    LocalDate startDate;
    
    @Override
    protected void prepareHandles(List entityHandles, IBrowser view, Command command, CommandContext context) throws CommandException {
        super.prepareHandles(entityHandles, view, command, context); 
   }
    
    @Override
    protected boolean mayEditEntity( EntityHandle handle, CommandContext context ) throws CommandException {
        return true;
    }

    @Override
    public Map<EntityHandle, Dialog> constructEntityDialogs(List<EntityHandle> handles, Command command, CommandContext context) throws CommandException {
        WeekFields weekFields = WeekFields.ISO;
        Map<EntityHandle, Dialog> dialogs = new HashMap<EntityHandle, Dialog>();
        List<ClientIDAttribute> attributes = new ArrayList<ClientIDAttribute>();
        // Maps IDs back to handles; if two handles share an ID, the later one wins.
        Map<ClientIDAttribute, EntityHandle> lookup = new HashMap<>();      
        for (EntityHandle handle : handles) {
                attributes.add(handle.getEntity().getID());
                lookup.put(handle.getEntity().getID(), handle);
        }
        MapResult result = (MapResult) ServerApi.getClient().callTypeService(MapResult.class,"EAService.getDialogValues|BatchUpdate", EntityType.getInstance("BASE", "Root"), new Object[] {"BatchUpdate", attributes, new Dialog()});
        // Dialogs whose ID has no matching handle, or whose handle has no entity, are dropped and
        // get no entry in the returned map.
        Map<ClientIDAttribute, Dialog> dialogMap = (Map<ClientIDAttribute, Dialog>) result.getValue(ClientIDAttribute.class, Dialog.class); 
        EntityHandle handle;
        for (ClientIDAttribute clientIDAttribute : dialogMap.keySet()) {
            Dialog d = dialogMap.get(clientIDAttribute);
            handle = lookup.get(clientIDAttribute);
            if (handle != null && handle.getEntity() != null) {
                // Loops 53 times, once for each week offset from 0 to 52.
                for (int i = 0; i < 53; ++i) {
                    LocalDate current = startDate.plusWeeks(i);
                    // The ISO week number is used only in the column label, formed as week/year.
                    // That year is the calendar year of the date, which can differ from the
                    // week-based year near a year boundary.
                    int week = current.get(weekFields.weekOfWeekBasedYear());
                    Double value = null;
                    // The key is built from the command type's system and the date's ISO text. A
                    // missing attribute leaves value null, but the attribute is still added so
                    // every week column exists.
                    if (handle.getEntity().getAttribute(BrowserConfigTools.getKeyForProperty(command.getCommandEntityType().getSystem(), current.toString())) != null) {
                        value = handle.getEntity().getAttribute(BrowserConfigTools.getKeyForProperty(command.getCommandEntityType().getSystem(), current.toString())).getDoubleValue();
                    }
                    d.addAttribute(new Attribute(BrowserConfigTools.getKeyForProperty(command.getCommandEntityType().getSystem(), current.toString()), value));
                    AttributeType type = new AttributeType(current.toString(), "double", week + "/" + current.getYear(), "*", false, false);
                    // History is switched off for each week attribute type.
                    type.setHistoryAllowed(false);
                    d.addAttributeType(BrowserConfigTools.getKeyForProperty(command.getCommandEntityType().getSystem(), current.toString()), type);
                }
                dialogs.put(handle, d);
            }
        }
        return dialogs;
    }    
}
