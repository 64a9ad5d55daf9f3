package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.configuration.CfgNode;

public class DefaultEntityToValidValueConverter implements IEntityToValidValueConverter {

    /**
     * Shared stateless instance. The empty configure method means it needs no setup before use.
     */
    private final static IEntityToValidValueConverter DEFAULT_DISPLAY_CUSTOMIZER = new DefaultEntityToValidValueConverter();

    public static IEntityToValidValueConverter instance() {
        return DEFAULT_DISPLAY_CUSTOMIZER;
    }

    public void configure(CfgNode node, CommandKey key) {
    }

    /**
     * Creates a ValidValueObject out of the given entity.
     * Invokes also {@link #getDisplay(Command, CommandContext, Entity) get display}, {@link #getValue(Command, CommandContext, Entity) get value} and
     * {@link #getIcon(Command, CommandContext, Entity) get icon}.
     * @param command
     * @param commandContext
     * @param entity
     * @return
     * @throws CommandException 
     */
    @Override
    public ValidValueObject convert(Command command, CommandContext commandContext, Entity entity) throws CommandException {
        // Subclasses can override getDisplay, getValue and getIcon one at a time. The defaults use
        // the entity's display, ID and icon.
        String display = getDisplay(command, commandContext, entity);
        Object value = getValue(command, commandContext, entity);
        ImageAttribute icon = getIcon(command, commandContext, entity);

        return new ValidValueObject(display, value, icon);
    }

    /**
     * Return the displayname of the entity.
     * @param command
     * @param commandContext
     * @param entity
     * @return
     * @throws CommandException 
     */
    protected String getDisplay(Command command, CommandContext commandContext, Entity entity) throws CommandException {
        return entity.getDisplay();
    }

    /**
     * Returns the icon of the entity.
     * @param command
     * @param commandContext
     * @param entity
     * @return
     * @throws CommandException 
     */
    protected ImageAttribute getIcon(Command command, CommandContext commandContext, Entity entity) throws CommandException {
        return entity.getIcon();
    }

    /**
     * Returns an identifier of the entity. Is used as value of the Object.
     * @param command
     * @param commandContext
     * @param entity
     * @return
     * @throws CommandException 
     */
    protected Object getValue(Command command, CommandContext commandContext, Entity entity) throws CommandException {
        // Because the value is the ID, two entities with equal IDs convert to equal values.
        return entity.getID();
    }

}
