/*
 * Converts a raw configured value for a CommandPlugin-annotated field into the object that field
 * needs. Cases are checked in a fixed order and the first match wins. Values already of the
 * field's type pass through unchanged. Strings are parsed for boolean, integer and double fields.
 * Configuration nodes become entity types, view descriptions, open views or commands. IPlugin
 * types are looked up through CommandFactory, and anything unmatched is returned raw.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.plugins.IPlugin;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgNode;

import java.lang.reflect.Field;

/**
 * Dependencies to plugins are defined by the {@link CommandPlugin} annotation. The default resolver
 * resolves dependencies to plugins, entity types, views, view descriptions and commands; for simple
 * types (booleans, integers, doubles) it converts the value.
 * @see PluginInjector
 * @see CommandPlugin
 */
public final class DefaultPluginResolver<C extends PluginInjector.PluginInjectionContext> implements PluginInjector.PluginResolver<C>
{
	public DefaultPluginResolver() {
	    
	}
    /**
     * The order matters: a CfgNode given for a field of type CfgNode returns at the type check
     * before any node resolution is tried.
     */
    @Override
    public Object resolvePlugin(C context, Field field, Class pluginType, CommandPlugin annotation, Object value,
                    PluginInjector.PluginValueProvider provider)
                    throws CommandException
    {
        // No value set
        if (value == null)
        {
            return value;
        }
        // Already instance of field type
        if(field.getType().isInstance(value)
                || (field.getType() == boolean.class && value instanceof Boolean)
                || (field.getType() == int.class && value instanceof Integer)
                || (field.getType() == double.class && value instanceof Double)) {
            // Class.isInstance is false for primitive field types, so boxed values are matched
            // explicitly. For example, an Integer 5 for an int field returns here unchanged.
            return value;
        }
        
        // Wrapper and primitive fields share one converter, so a blank string yields null even for
        // a primitive field.
        if(field.getType() == Boolean.class || field.getType() == boolean.class) {
            return getBooleanValue(value);
        }
        
        if(field.getType() == Integer.class || field.getType() == int.class) {
            return getIntegerValue(value);
        }

        if(field.getType() == Double.class || field.getType() == double.class) {
            return getDoubleValue(value);
        }
  
        if (field.getType() == EntityType.class && value instanceof CfgNode)
        {
            // An entitytype child is preferred; otherwise the node itself is read as the entity
            // type.
            if (((CfgNode) value).hasChild("entitytype"))
            {
                return EntityType.getEntityType(((CfgNode) value).getChild("entitytype"));
            }
            else
            {
                return EntityType.getEntityType(((CfgNode) value));
            }
        }
            
        if (field.getType() == ViewDescription.class && value instanceof CfgNode)
        {
            
            return ViewDescription.load(((CfgNode) value).getChild("viewdescription"));
        }
        
        if(IView.class.isAssignableFrom(field.getType()) && value instanceof CfgNode) {
            
            // The perspective comes from the viewdescription perspective attribute, defaulting to
            // the current one. A found view not assignable to the field type raises a
            // CommandException naming field, plugin class and declaring class. A null view is
            // returned.
            ViewDescription viewDescription = ViewDescription.load(((CfgNode) value).getChild("viewdescription"));
            Application app = Application.instance();
            String perspectiveName = ((CfgNode) value).getChild("viewdescription").getAttribute("perspective", app.getCurrentPerspectiveName());
            IPerspective perspective = app.getPerspectiveManager().getPerspective(perspectiveName);
            IView view = perspective.get(viewDescription);
            if (view != null && !field.getType().isAssignableFrom(view.getClass()))
            {
                throw new CommandException("Parameter name=\"" + field.getName()
                                + "\" parameter class: " + pluginType.getName() 
                                + " configured for " + field.getDeclaringClass()  + " needs to be of type "
                                + field.getType() + ", but is " + view.getClass());
            }
            
            return view;
        }
        
        if(field.getType() == Command.class && value instanceof CfgNode) { 
            CfgNode commandNode = ((CfgNode) value).getChild("command");
            // The command is built from the command child under the current perspective name.
            Command command = CommandElementLoader.getCommand(commandNode, false,  Application.instance().getCurrentPerspectiveName());
            return command;
        }
        
        if(IPlugin.class.isAssignableFrom(pluginType)) {
            // The lookup name is the annotation's non-blank parameterName, else the field name.
            // Without a registered plugin, the value falls through unchanged.
            String fieldName = !annotation.parameterName().trim().isEmpty() ? annotation.parameterName() : field.getName();
            // Check wheter a plugin is defined
            if(CommandFactory.getInstance().hasPlugin(pluginType, null, provider, context, fieldName)) {
                return CommandFactory.getInstance().getPlugin(pluginType, null, provider, context, fieldName);
            }
        }
       
        // Unmatched combinations, such as a String for an unrelated field type, come back as the
        // raw value.
        return value;
    }

    /**
     * Only true or false, ignoring case and surrounding whitespace, are accepted: " TRUE " gives
     * true, "yes" throws.
     */
    private Boolean getBooleanValue(Object value)
            throws CommandException
    {
        // A blank value converts to null. A non-string value is rejected; a Boolean never gets
        // here, since it is returned unchanged above.
        if (value == null || value.toString().trim().isEmpty())
        {
            return null;
        }

        if (value instanceof String)
        {
            String trimmedValue = ((String) value).trim();
            if (trimmedValue.equalsIgnoreCase("true"))
                return true;
            else if (trimmedValue.equalsIgnoreCase("false"))
                return false;
            else
            {
                throw new CommandException("parameter needs to be String (true|false) or Boolean");
            }
        }
        else
        {
            throw new CommandException("parameter needs to be String (true|false) or Boolean");
        }
    }

    /**
     * Resolving returns early on null, so no null check is needed here. The blank test trims but
     * parseInt does not: "5" gives 5, while " 5" throws with the NumberFormatException as cause.
     */
    private Integer getIntegerValue(Object value)
                    throws CommandException
    {
        if (value.toString().trim().isEmpty())
        {
            return null;
        }
        
        if (value instanceof String)
        {
            try
            {
                return Integer.parseInt((String)value);
            }
            catch (NumberFormatException e)
            {
                throw new CommandException("parameter can't be converted to Integer", e);
            }
        }
        else
        {
            throw new CommandException("parameter needs to be String (integer representation) or Integer");
        }
    }
    
    /**
     * Blank strings give null, other strings go through Double.parseDouble, and non-strings throw.
     * For example, "2.5" gives 2.5 and "abc" throws.
     */
    private Double getDoubleValue(Object value)
            throws CommandException
    {
        if (value.toString().trim().isEmpty())
        {
            return null;
        }
        
        if (value instanceof String)
        {
            try
            {
                return Double.parseDouble((String)value);
            }
            catch (NumberFormatException e)
            {
                throw new CommandException("parameter can't be converted to Double", e);
            }
        }
        else
        {
            throw new CommandException("parameter needs to be String (double representation) or Double");
        }
    }

    
}
