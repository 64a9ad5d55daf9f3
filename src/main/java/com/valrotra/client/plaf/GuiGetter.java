/*
 * Resolves typed GUI settings (strings, fonts, colors, booleans, ints and configuration nodes) for
 * a context and an optional local scope. Public getters check the setting and pass to a private
 * typed get, which checks the entry's type and decides whether a missing value throws. That typed
 * get calls a package-level resolver that searches local, face, theme and brand in that order,
 * following name mappings, then falls back to a default. The cache methods store resolved colors
 * as Swing client properties on a view's content or on the frame's root pane, to be read back by
 * key. Debug tracing uses an indent helper to show how deep the mapping recursion has gone.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.Application;
import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class GuiGetter
{
   /**
    * The flag is read from GuiSettings on every call instead of being held in a field.
    */
   private static boolean isDebug(){ return GuiSettings.isDebugGuiGetter(); }
   private static Logger log = Logger.getLogger(GuiGetter.class);
   private GuiGetter() {}
   
   /**
    * Getters without a default pass exceptionIfNull true, so they throw IllegalArgumentException
    * when neither a layer nor the entry's own default supplies a value.
    */
   public static String getString(IGuiContext context, ILocal local, String settingName)
   {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      return (String)get(context, local, settingName, EntryType.STRING, null, true);
   }
   
   /**
    * ISetting overloads reject a null setting here; String overloads instead fail in the
    * name-based get when the manager does not know the name.
    */
   public static String getString(IGuiContext context, ILocal local, ISetting setting) {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      return (String)get(context, local, setting, EntryType.STRING, null, true);
   }
   
   /**
    * Getters with a default pass exceptionIfNull false, so a null default here makes a missing
    * setting return null instead of throwing.
    */
   public static String getString(IGuiContext context, ILocal local, String settingName, String defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      return (String)get(context, local, settingName, EntryType.STRING, defaultValue, false);
   }
   
   public static String getString(IGuiContext context, ILocal local, ISetting setting, String defaultValue) {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      return (String)get(context, local, setting, EntryType.STRING, defaultValue, false);
   }
   
   public static Font getFont(IGuiContext context, ILocal local, String settingName) {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      return (Font)get(context, local, settingName, EntryType.FONT, null, true);
   }
   
   public static Font getFont(IGuiContext context, ILocal local, ISetting setting) {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      return (Font)get(context, local, setting, EntryType.FONT, null, true);
   }
   
   public static Font getFont(IGuiContext context, ILocal local, String settingName, Font defaultValue) {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      return (Font)get(context, local, settingName, EntryType.FONT, defaultValue, false);
   }
   
   public static Font getFont(IGuiContext context, ILocal local, ISetting setting, Font defaultValue) {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      return (Font)get(context, local, setting, EntryType.FONT, defaultValue, false);
   }

   public static Color getColor(IGuiContext context, ILocal local, String settingName) {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      return (Color)get(context, local, settingName, EntryType.COLOR, null, true);
   }

   public static Color getColor(IGuiContext context, ILocal local, ISetting setting) {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      return (Color)get(context, local, setting, EntryType.COLOR, null, true);
   }
   
   public static Color getColor(IGuiContext context, ILocal local, String settingName, Color defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      return (Color)get(context, local, settingName, EntryType.COLOR, defaultValue, false);
   }
   
   public static Color getColor(IGuiContext context, ILocal local, ISetting setting, Color defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      return (Color)get(context, local, setting, EntryType.COLOR, defaultValue, false);
   }

   /**
    * Unboxing cannot hit null here, because the no-default path throws before returning null.
    */
   public static boolean getBoolean(IGuiContext context, ILocal local, String settingName)
   {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      Object value = get(context, local, settingName, EntryType.BOOLEAN, null, true);
      return ((Boolean)value).booleanValue();
   }

   public static boolean getBoolean(IGuiContext context, ILocal local, ISetting setting) {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      Object value = get(context, local, setting, EntryType.BOOLEAN, null, true);
      return ((Boolean)value).booleanValue();
   }
   
   public static boolean getBoolean(IGuiContext context, ILocal local, String settingName, boolean defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      // The primitive default is autoboxed and never null, so the Boolean cast and unboxing always
      // get a value.
      Object value = get(context, local, settingName, EntryType.BOOLEAN, defaultValue, false);
      return ((Boolean)value).booleanValue();
   }
   
   public static boolean getBoolean(IGuiContext context, ILocal local, ISetting setting, boolean defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      Object value = get(context, local, setting, EntryType.BOOLEAN, defaultValue, false);
      return ((Boolean)value).booleanValue();
   }

   public static int getInt(IGuiContext context, ILocal local, String settingName)
   {
      Object value = get(context, local, settingName, EntryType.INTEGER, null, true);
      return ((Integer)value).intValue();
   }

   public static int getInt(IGuiContext context, ILocal local, ISetting setting)
   {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      Object value = get(context, local, setting, EntryType.INTEGER, null, true);
      return ((Integer)value).intValue();
   }
   
   public static int getInt(IGuiContext context, ILocal local, String settingName, int defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + settingName + " @ " + context);
      Object value = get(context, local, settingName, EntryType.INTEGER, defaultValue, false);
      return ((Integer)value).intValue();
   }

   public static int getInt(IGuiContext context, ILocal local, ISetting setting, int defaultValue)
   {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      if(setting == null) throw new IllegalArgumentException("setting may not be null");
      Object value = get(context, local, setting, EntryType.INTEGER, defaultValue, false);
      return ((Integer)value).intValue();
   }
   
   /**
    * Unlike the other String overloads, an unknown name returns null here instead of throwing.
    */
   public static CfgNode getNode(IGuiContext context, ILocal local, String settingName)
   {
      IGuiManager manager = context.getManager();
      ISetting entry = manager.toSetting(settingName);
      return entry == null ? null : getNode(context, local, entry);
   }
   
   public static CfgNode getNode(IGuiContext context, ILocal local, ISetting setting)
   {
      if(isDebug()) log.debug("REQUESTED " + setting + " @ " + context);
      // No default and exceptionIfNull false, so a node that is missing from every layer and has
      // no entry default comes back as null.
      Object value = get(context, local, setting, EntryType.NODE, null, false);
      // Callers get the result of copy(null), not the node held by the layer that supplied it.
      return value == null ? null : ((CfgNode)value).copy(null);
   }
   
   private static Object get(
         IGuiContext context, 
         ILocal local, 
         String settingName,
         final EntryType type,
         Object defaultValue,
         boolean exceptionIfNull
   )
   {
      IGuiManager manager = context.getManager();
      ISetting setting = manager.toSetting(settingName);
      // The name must be known to this context's manager; otherwise the request fails before any
      // lookup.
      if(setting == null) throw new IllegalArgumentException(settingName + " not supported in context");
      
      return get(context, local, setting, type, defaultValue, exceptionIfNull);
   }
   
   private static Object get(
         IGuiContext context, 
         ILocal local, 
         ISetting setting,
         final EntryType type,
         Object defaultValue,
         boolean exceptionIfNull
   )
   {
      // The requested kind must match the entry's declared type, so for example getColor on a FONT
      // entry throws before any layer is searched.
      if(setting.getEntry().getType() != type) throw new IllegalArgumentException(setting + " has not required type " + type);
      
      // The resolver receives null as its default, so it falls back to the entry's own default
      // first. The caller's default is applied below only when that is also null. Example: if an
      // entry has default red and the caller passes blue, a setting found in no layer resolves to
      // red.
      Object value = get(context.getManager(), context.getFace(), local, setting, null);
      
      if(value == null)
      {
         // Throws only when nothing was resolved, no default was given, and the caller asked for
         // strictness.
         if(defaultValue == null && exceptionIfNull) throw new IllegalArgumentException(setting + " not found in " + context);
         if(isDebug()) log.debug(setting + " not found in " + context + ", using default: " + defaultValue);
         return defaultValue;
      }
      return value;
   }
      
   /**
    * Starts a fresh indent tracker, so the debug trace of each top-level lookup begins at depth
    * zero.
    */
   static Object get(IGuiManager manager, IFace face, ILocal local, ISetting setting, Object defaultValue)
   {
      return get(manager, face, local, setting, defaultValue, new StringUtils.Indent());
   }
   
   /**
    * A null indent leaves the message unindented.
    */
   private static String indent(StringUtils.Indent indent, String in)
   {
      return indent == null ? in : indent.get(in);
   }
   
   /**
    * Looks the setting up in local, face, theme and brand, in that order, following mappings;
    * falls back to the given default or the entry's default.
    */
   static Object get(IGuiManager manager, IFace face, ILocal local, ISetting setting, Object defaultValue, StringUtils.Indent indent)
   {
      // This key skips every layer and all type checks and returns the manager's default font
      // directly.
      if("client-default-font".equals(setting.getKey())) return manager.getDefaultFont();
      
      IBrand brand = manager.getBrand();
      ITheme theme = manager.getTheme();
      
      Object value = null;
      
      // enter here is matched by leave at the end of the method; both run only in debug mode, so
      // the depth stays balanced.
      if(indent != null) 
      {
         if(isDebug()) log.debug(indent.enter("==> get ::: " + setting));
         if(isDebug() && local != null) log.debug(indent(indent, "" + local));
         if(isDebug() && face != null) log.debug(indent(indent, "" + face));
         if(isDebug() && theme != null) log.debug(indent(indent, "" + theme));
         if(isDebug() && brand != null) log.debug(indent(indent, "" + brand));
      }
      
      // local is optional. Within local, a mapping is checked before a direct value, while the
      // other layers check a direct value first.
      if(local != null)
      {
         if(local.hasMapping(setting))
         {
            ISetting mappedEntry = manager.toSetting(local.getMapping(setting));
            if(isDebug()) log.debug(indent(indent, setting + " mapped to " + mappedEntry + " in " + local));
            // A mapping restarts the full search for the mapped setting, so it can be resolved
            // from any layer. Because that inner call already applies the entry default, a
            // non-null result stops the search of the later layers for the original setting.
            value = get(manager, face, local, mappedEntry, defaultValue, indent);
         }
         else if(local.contains(setting))
         {
            if(isDebug()) log.debug(indent(indent, "found in local"));
            value = local.get(setting);
         }
      }

      // From here on, face, theme and brand are dereferenced without null checks, so the manager
      // and the caller must supply them.
      if(value == null)
      {
         if(face.contains(setting))
         {
            if(isDebug()) log.debug(indent(indent, "found in face"));
            value = face.get(setting);
         }
         else if(face.hasMapping(setting))
         {
            ISetting mappedEntry = manager.toSetting(face.getMapping(setting));
            if(isDebug()) log.debug(indent(indent, setting + " mapped to " + mappedEntry + " in " + face));
            value = get(manager, face, local, mappedEntry, defaultValue, indent);
         }
      }
         
      if(value == null)
      {
         // Reached only when neither local nor face produced a value, directly or through a
         // mapping.
         if(theme.contains(setting))
         {
            if(isDebug()) log.debug(indent(indent, "found in theme"));
            value = theme.get(setting);
         }
         else if(theme.hasMapping(setting))
         {
            ISetting mappedEntry = manager.toSetting(theme.getMapping(setting));
            if(isDebug()) log.debug(indent(indent, setting + " mapped to " + mappedEntry + " in " + theme));
            value = get(manager, face, local, mappedEntry, defaultValue, indent);
         }
      }

      if(value == null)
      {
         if(brand.contains(setting))
         {
            if(isDebug()) log.debug(indent(indent, "found in brand"));
            value = brand.get(setting);
         }
         else if(brand.hasMapping(setting))
         {
            ISetting mappedEntry = manager.toSetting(brand.getMapping(setting));
            if(isDebug()) log.debug(indent(indent, setting + " mapped to " + mappedEntry + " in " + brand));
            value = get(manager, face, local, mappedEntry, defaultValue, indent);
         }
      }
      
      // The given default wins; the entry's declared default is used only when no default was
      // passed in, which is always the case when called from the typed get.
      if(value == null)
      {
         if(defaultValue == null)
         {
            defaultValue = setting.getEntry().getDefault();
            if(isDebug() && defaultValue != null) log.debug(indent(indent, "not found, using default for entry"));
         }
         else
         {
            if(isDebug()) log.debug(indent(indent, "not found, using given default"));
         }
      }
      
      
      // The result can still be null when no layer, mapping or default supplied anything.
      Object resultValue = value != null ? value : defaultValue;
      if(indent != null && isDebug()) log.debug(indent.leave("<== get ::: " + setting + " = " + resultValue));
      return resultValue;
   }
   
   /**
    * The color is stored as a Swing client property under the setting key, so the same key reads
    * it back from the same component.
    */
   private static void cacheColor(JComponent component, String key, Color color)
   {
      component.putClientProperty(key, color);
   }
   
   private static Color getCachedColor(JComponent component, String key)
   {
      return (Color)component.getClientProperty(key);
   }
   
   /**
    * View-scoped colors live on the view's content component, so each view keeps its own cache.
    */
   private static void cacheColor(IView view, String key, Color color)
   {
      cacheColor(view.getContent(), key, color);
   }

   /**
    * Resolves using the view itself as the context and its local scope. With a null default, a
    * color with no value anywhere is cached as null.
    */
   public static void cacheColor(IView view, String key)
   {
      cacheColor(view, key, getColor(view, view.getLocal(), key, null));
   }
   
   public static void cacheColor(IView view, String key, String defaultKey)
   {
      // The inner lookup of defaultKey runs first and becomes the fallback for key. Since entry
      // defaults take precedence, it applies only when key has no value and no entry default.
      cacheColor(view, key, getColor(view, view.getLocal(), key, getColor(view, view.getLocal(), defaultKey, null)));
   }

   /**
    * Application-wide colors are resolved without a local scope and stored on the main frame's
    * root pane. The strict getter throws if the color cannot be resolved.
    */
   public static void cacheColor(String key)
   {
      cacheColor(Application.instance().getFrame().getRootPane(), key, getColor(Application.getContext(), null, key));
   }
   
   public static Color getCachedColor(IView view, String key)
   {
      return getCachedColor(view.getContent(), key);
   }
   
   /**
    * Before the application is initialized, the given default is returned. Afterwards the cached
    * property is returned even if it is null, and the default is ignored.
    */
   public static Color getCachedColor(String key, Color defaultColor)
   {
      return (Application.isInitialized()
            ? getCachedColor(Application.instance().getFrame().getRootPane(), key)
            : defaultColor);
   }


}
