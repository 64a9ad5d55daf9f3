/*
 * A one-row toolbar that lets the user pick a visualization configuration and a rendering
 * technique, and clear the main panel or toggle its caption. The constructor builds one toggle
 * button per renderer name known to RendererConfigManager, in a FormLayout whose column count
 * grows with that number, and every control starts disabled. init() fills the combo box from the
 * manager reached through mainPanel and enables the buttons for the selected configuration;
 * clear() disables them all again. Each user choice is written to the manager first, then
 * updateTechniques() re-syncs the buttons from it and pushes the selected technique into
 * mainPanel.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.plaf.IGuiContext;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.statisticsanalytics.techniques.IVisualizationTechnique;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfig;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfigManager;
import com.valrotra.tools.ResourceLoader;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

public class VisualizationSelectionPanel extends JPanel
{

	/**
	 * Owner panel; it supplies the VisualizationManager and receives the clear, caption and
	 * technique changes.
	 */
	private VisualizationMainPanel mainPanel;

	private AbstractButton clearButton;

	private AbstractButton captionButton;

	/**
	 * Holds VisualizationConfig items; its model is replaced by both updateConfigs() and clear().
	 */
	private ListComboBox configSelector;

	/**
	 * Reaction on configuration change
	 */
	private ActionListener configListener = new ActionListener()
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The configuration name goes to the manager before updateTechniques(), which then
			// reads the technique names and selected technique the manager reports for that
			// configuration.
			getManager().setSelectedConfig(
					((VisualizationConfig) configSelector.getSelectedItem()).getName());
			updateTechniques();
		}
	};

	/**
	 * Keyed by renderer config name; updateTechniques() looks buttons up by the technique names
	 * the manager returns, so those names have to match these keys.
	 */
	private Map<String, JideToggleButton> techniqueButtons;

	public VisualizationSelectionPanel(IGuiContext ctx, ILocal local,
			VisualizationMainPanel mainPanel)
	{
		this.mainPanel = mainPanel;
		// The renderer set is read once here, so the buttons and layout columns stay fixed for the
		// panel's lifetime.
		List<String> rendererNames = RendererConfigManager.getInstance()
				.getConfigNames();
		int numberOfRenderers = rendererNames.size();

		ComponentFactory.PANEL.configure(this, ctx, local);
		initLayout(numberOfRenderers);

		CellConstraints cc = new CellConstraints();
		initConfigSelector(ctx, local);
		add(configSelector, cc.xy(1, 1));

		techniqueButtons = new HashMap<String, JideToggleButton>(
				numberOfRenderers);
		for (int i = 0; i < numberOfRenderers; i++)
		{
			RendererConfig rendererConfig = RendererConfigManager.getInstance()
					.getRendererConfig(rendererNames.get(i));
			JideToggleButton button = createTechniqueButton(rendererConfig, ctx,
					local);
			techniqueButtons.put(rendererConfig.getName(), button);
			// The selector takes column 1 and each button an odd column 3+2i, with the even
			// columns as 5-pixel gaps; with 2 renderers the buttons land in columns 3 and 5, clear
			// in 7 and caption in 9.
			add(button, cc.xy(3 + 2 * i, 1));
		}

		clearButton = createClearButton(ctx, local);
		add(clearButton, cc.xy(3 + 2 * numberOfRenderers, 1));

		captionButton = createCaptionButton(ctx, local);
		add(captionButton, cc.xy(5 + 2 * numberOfRenderers, 1));
	}

	private void initLayout(int numberOfRenderers)
	{
		// With 2 renderers this gives "100:grow, 5, p, 5, p, 15, p, 5, p, 0:grow(3)": ten columns,
		// matching the positions used in the constructor.
		String columnSpecs = "100:grow" + getButtonLayout(numberOfRenderers)
				+ ", 15, p, 5, p, 0:grow(3)";
		FormLayout layout = new FormLayout(columnSpecs, "fill:pref:grow");
		setLayout(layout);
	}

	private AbstractButton createClearButton(IGuiContext ctx, ILocal local)
	{
		AbstractButton button = new JideButton(ResourceLoader.getInstance()
				.loadImageIcon("visualizationselectionpanel.ClearButton.icon"));
		ComponentFactory.BUTTON.configure(button, ctx, local);
		// Stays disabled until init() enables it; clear() disables it again.
		button.setEnabled(false);
		button.setFocusPainted(false);

		button.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				mainPanel.clear();
			}
		});
		return button;
	}

	private AbstractButton createCaptionButton(IGuiContext ctx, ILocal local)
	{
		final AbstractButton button = new JideToggleButton();
		ComponentFactory.BUTTON.configure(button, ctx, local);
		button.setIcon(ResourceLoader.getInstance().loadImageIcon(
				"visualizationselectionpanel.Rollover.icon"));
		button.setSelectedIcon(ResourceLoader.getInstance().loadImageIcon(
				"visualizationselectionpanel.Selection.icon"));
		button.setRolloverIcon(ResourceLoader.getInstance().loadImageIcon(
				"visualizationselectionpanel.Rollover.icon"));
		button.setRolloverSelectedIcon(ResourceLoader.getInstance()
				.loadImageIcon("visualizationselectionpanel.Selection.icon"));
		button.setEnabled(false);
		button.setFocusPainted(false);

		button.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Passes the toggle's new state straight to mainPanel.
				mainPanel.showCaption(button.isSelected());
			}
		});
		return button;
	}

	private JideToggleButton createTechniqueButton(
			final RendererConfig rendererConfig, IGuiContext ctx, ILocal local)
	{
		final JideToggleButton button = new JideToggleButton(
				rendererConfig.getSmallIcon());
		ComponentFactory.BUTTON.configure(button, ctx, local);
		button.setEnabled(false);
		button.setToolTipText(rendererConfig.getName());

		button.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A click on the already selected button would switch it off, so it is reselected
				// and the manager is not told; one technique stays chosen.
				if (!button.isSelected()) // Only select a technique. No
				// deselection.
				{
					button.setSelected(true);
					return;
				}

				Collection<JideToggleButton> jideToggleButtons = techniqueButtons
						.values();
				// Without a ButtonGroup, the other buttons are deselected by hand so only the
				// clicked one stays selected.
				for (JideToggleButton techniqueButton : jideToggleButtons)
				{
					if (techniqueButton != button && techniqueButton.isSelected())
					{
						techniqueButton.setSelected(false);
					}
				}
				getManager().setSelectedTechnique(rendererConfig.getName());

				// This resets every button and reselects from the manager, so the final state
				// follows what the manager accepted.
				updateTechniques();
			}
		});
		return button;
	}

	private String getButtonLayout(int numberOfRenderers)
	{
		String buttonLayout = "";
		for (int i = 0; i < numberOfRenderers; i++)
		{
			buttonLayout += ", 5, p";
		}
		return buttonLayout;
	}

	private void initConfigSelector(IGuiContext ctx, ILocal local)
	{
		configSelector = new ListComboBox();
		configSelector.setEditable(false);
		configSelector.setEnabled(false);
		ComponentFactory.configureColorsAndFont(configSelector, ctx, local,
				ctx.getManager().getCategory("combobox"));
		configSelector.setRenderer(new DefaultListCellRenderer()
		{

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);

				// The value is null when nothing is selected, and the default text is kept.
				if (value != null)
				{
					setText(((VisualizationConfig) value).getDisplay());
				}
				return this;
			}
		});
		configSelector.setModel(new DefaultComboBoxModel());
		// No selection until init() loads real configurations.
		configSelector.setSelectedItem(null);
	}

	public void init()
	{
		// Removing the listener before the add at the end also keeps it registered only once when
		// init() runs repeatedly.
		configSelector.removeActionListener(configListener); // avoid event
		// spamming!

		clearButton.setEnabled(true);
		captionButton.setEnabled(true);
		updateConfigs();
		updateTechniques();

		configSelector.addActionListener(configListener);
	}

	public void clear()
	{
		clearButton.setEnabled(false);
		captionButton.setEnabled(false);
		captionButton.setSelected(false);

		// The listener stays detached until the next init(), so swapping in the empty model below
		// does not reach the manager.
		configSelector.removeActionListener(configListener);
		resetTechniqueButtons();
		configSelector.setModel(new DefaultComboBoxModel());
		configSelector.setEnabled(false);
	}

	private void updateConfigs()
	{
		configSelector.setEnabled(true);
		String[] configNames = getManager().getConfigNames();
		VisualizationConfig[] configs = new VisualizationConfig[configNames.length];
		for (int i = 0; i < configNames.length; i++)
		{
			configs[i] = VisualizationConfigManager.getInstance()
					.getVisualizationConfig(configNames[i]);
		}
		configSelector.setModel(new DefaultComboBoxModel(configs));
		// Shows the manager's current choice; since the listener is detached during init(), this
		// does not write back to the manager.
		configSelector.setSelectedItem(getManager().getSelectedConfig());
	}

	private void updateTechniques()
	{
		// All buttons are disabled and deselected first; only the techniques the manager lists for
		// the current configuration are enabled again.
		resetTechniqueButtons();

		String[] techniqueNames = getManager().getTechniqueNames();
		for (String techniqueName : techniqueNames)
		{
			techniqueButtons.get(techniqueName).setEnabled(true);
		}
		IVisualizationTechnique technique = getManager().getSelectedTechnique();
		// The selected technique has to be one of the renderer names; its button is the only one
		// marked selected.
		techniqueButtons.get(technique.getName()).setSelected(true);

		mainPanel.setTechnique(technique);
		// Reads the caption state back from mainPanel after the technique change so the toggle
		// matches what is shown.
		captionButton.setSelected(mainPanel.isCaptionVisible());
	}

	private void resetTechniqueButtons()
	{
		Set<String> rendererNames = techniqueButtons.keySet();
		for (String rendererName : rendererNames)
		{
			techniqueButtons.get(rendererName).setEnabled(false);
			techniqueButtons.get(rendererName).setSelected(false);
		}
	}

	/**
	 * The panel keeps no manager of its own; every lookup goes through mainPanel.
	 */
	public VisualizationManager getManager()
	{
		return mainPanel.getManager();
	}

	/**
	 * Returns null before init() and after clear(), when the model is empty.
	 */
	public VisualizationConfig getSelectedConfig()
	{
		return (VisualizationConfig) configSelector.getSelectedItem();
	}
}
