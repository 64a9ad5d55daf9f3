package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ValidValueObject;

/**
 * This interface allows to modify the display, value and image for displaying a given entity.
 * 
 *
 */
public interface IEntityToValidValueConverter extends IPlugin {
    
    /**
     * Converts a entity in an Valid value object to display, value and icon.
     * @param command
     * @param commandContext
     * @param entity
     * @return
     * @throws CommandException 
     */
    public ValidValueObject convert(Command command, CommandContext commandContext, Entity entity) throws CommandException;
}
