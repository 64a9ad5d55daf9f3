/*
 * Keeps a registry from tag strings to widget classes with their definition nodes, and a second
 * map of created widgets keyed by perspective, view and name. configure(CfgNode) fills the
 * registry from "widget" children. create(view, node) instantiates by the node's key (or "custom"
 * with a class attribute), injects plugin fields, logs unknown parameters, records named widgets,
 * then calls the widget's own configure. Any failure inside create returns an ErrorWidget
 * placeholder rather than an exception. instance() returns a shared instance, and reset empties
 * both maps.
 */
package com.valrotra.client.gui.widgets;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.client.gui.tools.plugininjection.PluginInjectors;
import com.valrotra.client.gui.tools.plugininjection.WidgetPluginInjectionContext;
import com.valrotra.client.gui.views.IView;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.configuration.KeyFilter;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.translator.Translations;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class WidgetFactory implements IWidgetFactory
{
	public static final String TAG_ATTRIBUTE = "tag";

	private static Logger log = Logger.getLogger(WidgetFactory.class);

	/**
	 * Shared default instance; the public constructor still allows separate factories with their
	 * own maps.
	 */
	private static IWidgetFactory instance = new WidgetFactory();

	public static IWidgetFactory instance()
	{
		return instance;
	}

	/**
	 * Pairs a registered widget class with the configuration node that defined it.
	 */
	private static class WidgetData
	{
		private WidgetData(Class widgetClass, CfgNode configuration)
		{
			this.widgetClass = widgetClass;
			this.configuration = configuration;
		}

		Class widgetClass;
		CfgNode configuration;
	}

	/**
	 * Insertion order is kept, so getTagsForWidget lists tags in registration order; overwriting a
	 * tag keeps its original position.
	 */
	private HashMap<String, WidgetData> widgets = new LinkedHashMap<String, WidgetData>();
	/**
	 * Keys have the form "[perspective=P, view=D, name=N]"; create and getWidgetByName build them
	 * the same way.
	 */
	private HashMap<String, IWidget> widgetList = new HashMap<String, IWidget>();

	public WidgetFactory()
	{
		reset();
	}

	public IWidget create(IView view, String widgetType) throws CfgException
	{
		return create(view, new ListNode(widgetType));
	}

	@SuppressWarnings("unchecked")
	public <T extends IWidget> T getWidgetByName(IView context, String name, Class<T> widgetClass)
	{
		// Without a view or a perspective, no key can be built, so the lookup yields null.
		if (context == null)
			return null;
		if (context.getPerspective() == null)
			return null;

		// Example: perspective "main", view "Orders", name "filter" gives "[perspective=main,
		// view=Orders, name=filter]".
		String widgetReference = "[perspective=" + context.getPerspective().getPerspectiveName() + ", view=" + context.getDescription() + ", name=" + name
				+ "]";

		IWidget widget = widgetList.get(widgetReference);

		if (widget == null)
			return null;

		// Compares classes exactly, so a widget whose class is a subclass of widgetClass also
		// throws CfgRuntimeException.
		if (!widget.getClass().equals(widgetClass))
		{
			throw new CfgRuntimeException("Widget referenced by name " + widgetReference + " is not of class " + widgetClass);
		}

		return (T)widget;
	}

	public IWidget create(final IView view, final CfgNode node) throws CfgException
	{
		try
		{
			IWidget widget = createWidget(node);
			// The injector returns the fields it treats as parameters; they are used below to
			// validate the node's attributes.
			List<Field> allFields = PluginInjectors.WIDGET.execute(new WidgetPluginInjectionContext(widget, view, node));

			Map<String, String> parameterMap = CfgTools.getParameterMap(node);
			// Each node parameter without a matching field name is only logged, with the supported
			// names joined by ";", and creation continues.
			for (String parameterName : parameterMap.keySet())
			{
				boolean found = false;
				String fieldNames = "";
				for (Field field : allFields)
				{
					if (field.getName().equals(parameterName))
					{
						found = true;
					}
					fieldNames += field.getName() + ";";
				}

				if (!found)
				{
					log.error("Unrecognized widget parameter name=" + parameterName +". Supported parameter: " + fieldNames);
					log.error(Translations.get("configuration.exception.node.message", node.getPath(), Getter.getOrigin(node, false), _CfgTools.getAttributesAsString(node, false)));
				}					    
			}

			// A named widget is registered before configure runs; a duplicate key replaces the
			// earlier widget and logs a warning.
			if (node.hasAttribute("name"))
			{
				String widgetReference = "[perspective=" + view.getPerspective().getPerspectiveName() + ", view=" + view.getDescription() + ", name="
						+ node.getAttribute("name") + "]";
				if (widgetList.containsKey(widgetReference))
				{
					log.warn("Widget with name " + widgetReference + " already registered! Overwriting with new widget.");
				}
				widgetList.put(widgetReference, widget);
			}
			configure(widget, view, node);
			return widget;

		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);

			return new ErrorWidget(e, node);
		}

	}

	@Override
	public CfgNode getConfiguration(String widgetType)
	{
		WidgetData data = widgets.get(widgetType);
		return data == null ? null : data.configuration;
	}

	protected void configure(IWidget widget, IView view, CfgNode node) throws CfgException
	{
		widget.configure(view, node);
	}

	private IWidget createWidget(CfgNode node) throws CfgException
	{

		try
		{
			Class widgetClass = getWidgetClass(node);
			// Needs an accessible no-argument constructor; an unknown tag gives a null class, and
			// the resulting failure is wrapped in the CfgException below.
			return (IWidget)widgetClass.newInstance();
		}
		catch (Exception e)
		{
			throw new CfgException(node, "Error during widget creation.", e);
		}
	}

	private Class getWidgetClass(CfgNode node) throws ClassNotFoundException
	{
		String widgetType = node.getKey();
		// Registered tags win, so a tag registered as "custom" overrides the class-attribute
		// lookup.
		if (widgets.containsKey(widgetType))
		{
			return widgets.get(widgetType).widgetClass;
		}
		else
		{
			if (widgetType.equals("custom"))
			{
				return ResourceLoader.getInstance().classForName(node.getAttribute("class"));
			}
		}

		return null;
	}

	public boolean isWidget(CfgNode node)
	{
		return isWidget(node.getKey());
	}

	public boolean isWidget(String widgetType)
	{

		// Uses the same rule as getWidgetClass: a registered tag or the literal "custom".
		return widgets.containsKey(widgetType) || widgetType.equals("custom");
	}

	@SuppressWarnings("unchecked")
	public void configure(CfgNode node) throws CfgException
	{
		if (node == null)
		{
			log.debug("no widgets configured");
			return;
		}

		// Only "widget" children count; each needs a class attribute, and its tag attribute
		// becomes the registry key.
		CfgNode[] children = node.getChildren(new KeyFilter("widget"));
		if (children.length == 0)
		{
			log.debug("no widgets configured");
			return;
		}

		for (CfgNode widgetDefinitionNode : children)
		{

			String tag = widgetDefinitionNode.getAttribute(TAG_ATTRIBUTE);
			String implementingClassName = widgetDefinitionNode.getAttribute("class", null);

			if (implementingClassName != null)
			{
				try
				{
					Class implementingClass = ResourceLoader.getInstance().classForName(implementingClassName);
					// Classes that do not implement IWidget are skipped with a warning instead of
					// failing later in create.
					if (!IWidget.class.isAssignableFrom(implementingClass))
					{
						log.warn("Unable to register widget " + tag + " with implementing class "
								+ implementingClassName + " (does not implement IWidget).");
					}
					else
					{
						register(tag, implementingClass, widgetDefinitionNode);
					}
				}
				catch (NoClassDefFoundError e)
				{
					log.warn(
							"Unable to register widget " + tag + " with implementing class " + implementingClassName
									+ ".",
							e);
				}

				catch (ClassNotFoundException e)
				{
					log.warn(
							"Unable to register widget " + tag + " with implementing class " + implementingClassName
									+ ".",
							e);
				}
			}
			else
			{
				log.warn("Unable to register widget " + tag + " missing class attribute");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void register(String tag, Class implementingClass, CfgNode node)
	{
		boolean alreadyRegistered = widgets.containsKey(tag);

		if (log.isDebugEnabled())
		{
			log.debug((alreadyRegistered ? "Overwriting" : "Registering") + " widget ::: " + tag + " => "
					+ implementingClass.getName());
		}

		// Re-registering a tag replaces its class and node.
		widgets.put(tag, new WidgetData(implementingClass, node));
	}

	public void reset()
	{
		// Clears named widgets too, so getWidgetByName returns null for anything created earlier.
		widgets.clear();
		widgetList.clear();
	}

	/**
	 * Placeholder returned by create on failure; it keeps the exception and node for diagnosis.
	 */
	static public class ErrorWidget extends AbstractWidget
	{

		Exception e;
		private CfgNode node;

		public ErrorWidget(Exception e, CfgNode node)
		{
			this.e = e;
			this.node = node;
		}

		public JComponent getComponent()
		{
			// Each call creates a new button; clicking it logs the node's path, origin and
			// attributes, then the stored exception.
			JButton b = new JButton("<<<WIDGET CONFIG ERROR>>>");
			b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					log.error(Translations.get("configuration.exception.node.message", node.getPath(), Getter.getOrigin(node, false), _CfgTools.getAttributesAsString(node, false)));
					log.error(e.getMessage(), e);
				}
			});

			return b;
		}
	};

	public String getFirstTagForWidget(Class aClass, boolean includeSubclasses)
	{
		List<String> tagsForWidget = getTagsForWidget(aClass, includeSubclasses);
		// Null when no registered tag matches.
		return tagsForWidget.isEmpty() ? null : tagsForWidget.get(0);
	}

	@SuppressWarnings("unchecked")
	public List<String> getTagsForWidget(Class aClass, boolean includeSubclasses)
	{
		List<String> tags = new LinkedList<String>();
		for (Map.Entry<String, WidgetData> entry : widgets.entrySet())
		{
			// Exact class matches are always included; with includeSubclasses, registered classes
			// assignable to aClass are added too.
			if (entry.getValue().widgetClass.equals(aClass))
			{
				tags.add(entry.getKey());
			}
			else
			{
				if (includeSubclasses)
				{
					if (aClass.isAssignableFrom(entry.getValue().widgetClass))
					{
						tags.add(entry.getKey());
					}
				}
			}
		}
		return tags;
	}
	
	@Override
	public boolean isTagForWidget(String tag, Class aClass, boolean includeSubclasses)
	{
		// Built on getTagsForWidget, so the same exact-or-subclass rule applies.
		return getTagsForWidget(aClass, includeSubclasses).contains(tag);
	}

	@Override
	public Class getWidgetClass(String tag)
	{
		WidgetData data = widgets.get(tag);
		return data == null ? null : data.widgetClass;
	}

}
