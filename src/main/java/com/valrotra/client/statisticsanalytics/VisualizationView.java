package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.Application;
import com.valrotra.client.configuration.BrowserConfig;
import com.valrotra.client.configuration.TypeConfigurationLoader;
import com.valrotra.client.gui.views.AbstractSimpleView;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IBrowser.Content;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link VisualizationView} is a specialized view for the statistics-analytics
 * component
 */
public class VisualizationView extends AbstractSimpleView implements
		IVisualizationView
{
	public static final String VISUALIZATION = "visu";

	private VisualizationMainPanel panel;

	public VisualizationView(IView parent, String name)
	{
		super(parent, new ViewDescription(VISUALIZATION, name));
	}

	/**
	 * view description is necessary
	 */
	public VisualizationView(IView parent, ViewDescription description)
	{
		super(parent, description);
	}

	@Override
	public void configure(CfgNode node) throws CfgException
	{
		super.configure(node);

		// The main panel is only created here, so dismiss() and startVisualization() require
		// configure() to have run first.
		panel = new VisualizationMainPanel(node, this);
		getContent().add(panel.getContent(), BorderLayout.CENTER);
	}

	@Override
	public void dismiss()
	{
		// Runs the dismiss hooks before the panel is torn down and before the superclass dismiss.
		executeOnDismiss();
		panel.dismiss();
		super.dismiss();
	}

	/**
	 * Provides the {@link VisualizationConfig}s of the browser with the
	 * specified {@link BrowserConfig} if existing.
	 * 
	 * @param configType
	 *            The type of the browser-config - should not be null.
	 * @param configName
	 *            The name of the browser-config - should not be null.
	 * @return A {@link List} of {@link VisualizationConfig} of the requested
	 *         browser. If there are no configurations, an empty list is
	 *         returned.
	 * @throws IllegalArgumentException
	 *             If an {@link VisualizationConfig} is defined in the
	 *             {@link BrowserConfig} but not available.
	 */
	private static List<VisualizationConfig> getVisConfigs(
			EntityType configType, String configName)
	{
		TypeConfigurationLoader tcl = Application.instance()
				.getTypeConfigurationLoader();
		BrowserConfig browserConfig = tcl.getBrowserConfig(configType,
				configName, "visualizations");
		if (browserConfig == null)
		{
			// A browser with no "visualizations" config gets an empty list, and startVisualization
			// then does nothing.
			return new ArrayList<>(0);
		}

		CfgNode node = browserConfig.getConfigNode().getChild("visualizations");

		CfgNode[] visualizationNodes = node.getChildren("visualization");
		ArrayList<VisualizationConfig> configs = new ArrayList<>(
				visualizationNodes.length);
		for (CfgNode visualizationNode : visualizationNodes)
		{
			String name = visualizationNode.getAttribute("name");
			VisualizationConfig config = VisualizationConfigManager
					.getInstance().getVisualizationConfig(name);
			if (config == null)
			{
				// Each configured name must resolve to a known VisualizationConfig. An unknown one
				// fails the whole lookup instead of being skipped.
				throw new IllegalArgumentException("VisualizationConfig " + name
						+ " not found");
			}
			configs.add(config);
		}
		return configs;
	}

	/**
	 * Collects the {@link EntityHandle}s of the {@link Content} itself and all
	 * its children.
	 * 
	 * @param content
	 *            The {@link Content} to convert. This {@link Content} object
	 *            and its children should not be null.
	 * @param data
	 *            Will be filled with the resulting {@link EntityHandle}s. This
	 *            list should not be {@code null}.
	 */
	private static void collect(Content content, List<EntityHandle> data)
	{
		// Pre-order walk: each parent handle is added before the handles of its children.
		data.add(content.getHandle());
		for (Content child : content.getChildren())
		{
			collect(child, data);
		}
	}

	/**
	 * Provides the {@link VisualizationManager}.
	 * 
	 * @return The {@link VisualizationManager}.
	 */
	private VisualizationManager getVisualizationManager()
	{
		return panel.getManager();
	}

	@Override
	public void startVisualization(IBrowser browser)
	{
		BrowserConfig config = browser.getRootBrowserConfig();
		List<VisualizationConfig> configs = getVisConfigs(
				config.getEntityType(), config.getName());
		// With no configurations the manager and panel are left untouched.
		if (configs.isEmpty())
		{
			return;
		}
		Content[] contents = browser.exportContent();
		List<EntityHandle> handles = new ArrayList<>();
		for (Content content : contents)
		{
			collect(content, handles);
		}
		// The manager is given its configs and handles before panel.init(), which reads them back
		// through the manager.
		getVisualizationManager().init(configs, handles);
		panel.init();
	}

}
