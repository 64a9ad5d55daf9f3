/*
 * Fills the fields of a target object that carry the CommandPlugin annotation, walking its class
 * and every superclass up to Object. For each field it reads a raw value from the value provider,
 * by the annotation's parameter name or else the field name, and then resolves it into a plugin:
 * ${name} values become session parameters, and the additional resolver is tried before the
 * default one. Each result is validated against the field type before it is written by reflection.
 * Any failure is rethrown as a CommandException naming the parameter, type and target. The fields
 * that were set are collected in one shared list, which execute returns.
 */
package com.valrotra.client.kernel;

import com.valrotra.client.Application;
import com.valrotra.client.plugins.CommandPlugin;
import com.valrotra.client.webservice.CommandException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/***
 * Injects all annotated fields of a command with plugins.
 * 
 */
public class PluginInjector<C extends PluginInjector.PluginInjectionContext>
{
  public interface PluginInjectionContext
  {
    public Object getTarget();
  }

  public interface PluginValueProvider<C>
  {
    public Object getValue(C context, String userParameterName);
  }

  public interface PluginResolver<C>
  {
    public Object resolvePlugin(C context, Field field, Class pluginType, CommandPlugin commandPlugin, Object value,
                                PluginValueProvider valueProvider) throws CommandException;
  }

  private static Logger log = Logger.getLogger(PluginInjector.class);

  private static final DefaultPluginResolver DEFAULT_PLUGIN_RESOLVER = new DefaultPluginResolver();

  private final PluginResolver<C> additionalResolver;
  /** Provides the values configured for the plugin parameters. */
  private final PluginValueProvider<C> valueProvider;
  /**
   * The same list object is cleared and returned by every execute call, so an earlier result is
   * emptied and refilled by the next call.
   */
  private List<Field> modifiedFields = new ArrayList<Field>();

  public PluginInjector(PluginResolver<C> additionalResolver, PluginValueProvider<C> valueProvider)
  {
    this.additionalResolver = additionalResolver;
    this.valueProvider = valueProvider;
  }

  public List<Field> execute(C context) throws CommandException
  {
    modifiedFields.clear();
    Object target = context.getTarget();

    Class<?> currentClass = target.getClass();

    // Subclass fields are handled first, then the fields of each superclass.
    while (currentClass != Object.class)
    {
      injectPluginsForClass(context, currentClass);
      currentClass = currentClass.getSuperclass();
    }

    return modifiedFields;
  }

  private void injectPluginsForClass(C context, Class<?> clazz) throws CommandException
  {
    Field[] fields = clazz.getDeclaredFields();
    for (Field field : fields)
    {
      injectPluginToField(context, field);
    }
  }

  private void injectPluginToField(C context, Field field) throws CommandException
  {
    CommandPlugin commandPlugin = field.getAnnotation(CommandPlugin.class);
    if (commandPlugin == null)
    {
      return;
    }

    Object target = context.getTarget();
    Class<?> pluginType = getPluginType(field);
    String parameterName = commandPlugin.parameterName();
    // A blank or whitespace-only parameterName falls back to the field's own name.
    String fieldName = !parameterName.trim().isEmpty() ? parameterName : field.getName();

    try
    {
      Object pluginValue = getPluginValue(context, fieldName, field, pluginType, commandPlugin);
      // The deprecation notice is logged only when a value was actually found, and injection
      // continues after it.
      if (pluginValue != null &&
              !commandPlugin.deprecatedMessage().trim().isEmpty())
      {
        log.error("Parameter name=\"" + fieldName +
                  "\", class=\"" + pluginType.getName() + "\" is deprecated for " +  target.getClass() + ": " + commandPlugin.deprecatedMessage());
      }
      validatePluginValue(field, commandPlugin, pluginValue);

      // A null value leaves the field at its current value; validation has already rejected null
      // for required parameters.
      if (pluginValue != null)
      {
        setValue(target, field, pluginValue);
      }
    }
    catch (CommandException|IllegalAccessException e)
    {
      throw new CommandException("Plugin injection for parameter name=\"" + fieldName +
                                   "\", class=\"" + pluginType.getName() + "\" configured for " + target.getClass() + " failed.", e);
    }
  }

  /**
   * For a parameterized field the plugin type is the last actual type argument, so List<Foo> gives
   * Foo and Map<String, Bar> gives Bar; an argument that is not a plain class, such as a wildcard,
   * fails the Class cast with ClassCastException.
   */
  private Class<?> getPluginType(Field field)
  {
    Type genericFieldType = field.getGenericType();
    Class<?> pluginType = field.getType();

    if (genericFieldType instanceof ParameterizedType)
    {
      ParameterizedType aType = (ParameterizedType) genericFieldType;
      Type[] fieldArgTypes = aType.getActualTypeArguments();
      for (Type fieldArgType : fieldArgTypes)
      {
        Class fieldArgClass = (Class) fieldArgType;
        pluginType = fieldArgClass;
      }
    }
    return pluginType;
  }

  private Object getPluginValue(C context, String fieldName, Field field, Class<?> pluginType, CommandPlugin commandPlugin) throws CommandException
  {
    Object value = valueProvider.getValue(context, fieldName);

    // Raw values skip session substitution and both resolvers.
    if (commandPlugin.rawValue())
    {
      return value;
    }
    value = resolveSessionParameter(value);
    Object plugin = null;
    // A null from the additional resolver means it did not handle the value, so the default
    // resolver gets it next.
    if (additionalResolver != null)
    {
      plugin = additionalResolver.resolvePlugin(context, field, pluginType, commandPlugin, value, valueProvider);
    }
    if (plugin == null)
    {
      plugin = DEFAULT_PLUGIN_RESOLVER.resolvePlugin(context, field, pluginType, commandPlugin, value, valueProvider);
    }

    return plugin;
  }

  private Object resolveSessionParameter(Object value)
  {
    // A value such as "${user}" is replaced by the session parameter named "user", or by null when
    // that parameter is not set.
    if (value instanceof String && (value.toString().startsWith("${") && value.toString().endsWith("}")))
    {
      String name = ((String)value).substring(2, ((String) value).length() - 1);
      return Application.instance().getClientSessionData().getSessionParameter(name, null);
    }
    return value;
  }

  private void validatePluginValue(Field field, CommandPlugin commandPlugin, Object pluginValue) throws CommandException
  {
    if (pluginValue == null)
    {
      if (commandPlugin.required())
      {
        throw new CommandException("Required parameter is not configured for plugin.");
      }
    }
    else
    {
      // Interface field types get a hint about IPlugin; the next check gives the general mismatch
      // message. Primitive fields skip both checks, so a wrong wrapper type makes Field.set throw
      // IllegalArgumentException, which is not wrapped.
      if (!field.getType().isPrimitive() && !field.getType().isAssignableFrom(pluginValue.getClass()) && field.getType().isInterface())
      {
        throw new CommandException("Parameter needs to be of type " + field.getType() + ", maybe no subclass of IPlugin ?");
      }
      if (!field.getType().isPrimitive() && !field.getType().isAssignableFrom(pluginValue.getClass()))
      {
        throw new CommandException("Parameter needs to be of type " + field.getType() + " but is of type " + pluginValue.getClass());
      }
    }
  }

  private void setValue(Object target, Field field, Object value) throws IllegalAccessException
  {
    // setAccessible lets private fields be written; a field is recorded only after the set
    // succeeds.
    field.setAccessible(true);
    field.set(target, value);

    modifiedFields.add(field);
  }
}
