/*
 * Builds the visualization screen: a selection panel in a scroll pane along the bottom and a
 * horizontal split pane in the center. The split pane's first pane shows the current technique's
 * panel and its optional second pane shows that technique's caption. An empty placeholder
 * technique stands in whenever nothing is selected. setTechnique updates currentTechnique and the
 * view at once but queues the pane swaps through SwingThreadRunner, while showCaption queues its
 * whole change. The divider position is kept in lastSplitterPosition across caption hides and is
 * recomputed when the technique changes.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.statisticsanalytics.techniques.EmptyTechnique;
import com.valrotra.client.statisticsanalytics.techniques.IVisualizationTechnique;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfig;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfigManager;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.configuration.CfgNode;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class VisualizationMainPanel
{
	private final IVisualizationTechnique NO_TECHNIQUE;
	private VisualizationManager manager;
	private IVisualizationTechnique currentTechnique;
	private JPanel panelContent;
	private VisualizationCaptionPanel caption;
	private VisualizationSelectionPanel selectionPanel;
	private IVisualizationView view;
	private boolean captionVisible = false;
	private JideSplitPane splitter;
	/**
	 * -1 means the divider position is not yet known and must be computed from the splitter width.
	 */
	private int lastSplitterPosition = -1;
	/**
	 * Set by init so the next divider adjustment is queued rather than run at once;
	 * adjustSplitterPosition clears it on every path.
	 */
	private boolean fromInit = false;

	public JPanel getContent()
	{
		return panelContent;
	}

	public VisualizationMainPanel(CfgNode node, final IVisualizationView view)
	{
		this.view = view;
		manager = new VisualizationManager(view);

		selectionPanel = new VisualizationSelectionPanel(view, view.getLocal(), this);
		selectionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		SimpleScrollPane scroller = ComponentFactory.PANEL.createSimpleScrollPane(view,
				view.getLocal(),
				selectionPanel);
		NO_TECHNIQUE = new EmptyTechnique(view);
		panelContent = ComponentFactory.PANEL.create(view, view.getLocal(), new BorderLayout());
		panelContent.add(scroller, BorderLayout.SOUTH);
		splitter = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitter.add(NO_TECHNIQUE.getPanel(), JideBoxLayout.FLEXIBLE);
		splitter.setContinuousLayout(true);
		// Marked visible before any caption pane exists; the first real technique adds the caption
		// because the splitter then has one pane.
		captionVisible = true;
		panelContent.add(splitter, BorderLayout.CENTER);
		currentTechnique = NO_TECHNIQUE;
	}

	public VisualizationManager getManager()
	{
		return manager;
	}

	public void dismiss()
	{
		// Runs before manager and view are nulled, since setTechnique reads both.
		setTechnique(NO_TECHNIQUE);
		selectionPanel.clear();
		manager.dismiss();
		manager = null;
		view = null;
	}

	public void init()
	{
		fromInit = true;
		selectionPanel.init();

	}

	public void clear()
	{
		selectionPanel.clear();
		setTechnique(NO_TECHNIQUE);
	}

	public void setTechnique(final IVisualizationTechnique technique)
	{
		// Re-selecting the technique already shown only attaches a fresh data handler; layout and
		// caption stay untouched.
		if (technique == currentTechnique)
		{
			if (currentTechnique != null)
			{
				VisualizationDataHandler dataHandler = new VisualizationDataHandler(getManager());
				currentTechnique.setHandler(dataHandler);
			}
			return;
		}
		// A new technique gets a freshly computed divider position.
		lastSplitterPosition = -1;

		if (currentTechnique != null)
		{
			currentTechnique.clearCaptionPanel();
		}
		caption = technique.createCaptionPanel(view);
		caption.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (technique == NO_TECHNIQUE)
				{
					removeCaption();
				}
				else
				{
					if (captionVisible)
					{
						if (splitter.getPaneCount() == 1)
						{
							addCaption();
						}
						else
						{
							replaceCaption();
						}
					}
				}
			}
		});

		VisualizationDataHandler dataHandler = new VisualizationDataHandler(getManager());
		technique.setHandler(dataHandler);

		VisualizationConfig visualizationConfig = selectionPanel.getSelectedConfig();
		RendererConfig rendererConfig = RendererConfigManager.getInstance().getRendererConfig(
				technique.getName());
		// A missing config or renderer config clears the display and icon with null.
		view.setDisplay(visualizationConfig == null ? null : visualizationConfig.getDisplay());
		view.setSmallIcon(rendererConfig == null ? null : rendererConfig.getSmallIcon());
		@SuppressWarnings("unused")
		IVisualizationTechnique lastTechnique = currentTechnique;
		// Set at once, not in the queued swap, so a call made before the swap runs compares
		// against the technique that will be shown.
		currentTechnique = technique;
		SwingThreadRunner.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				splitter.setPaneAt(technique.getPanel(), 0);

				splitter.revalidate();
			}
		});
		adjustSplitterPosition();

	}

	private void replaceCaption()
	{
		splitter.setPaneAt(caption, 1);
	}

	private void addCaption()
	{
		splitter.add(caption, JideBoxLayout.FLEXIBLE);
	}

	private void adjustSplitterPosition()
	{
		if (caption == null || !captionVisible || splitter.getPaneCount() == 1)
		{
			fromInit = false;
			return;
		}
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Example: width 800 and caption preferred width 150 give max(400, 800-150-30) =
				// 620. A narrow caption counts as 100, and the divider never sits left of the
				// middle.
				if (lastSplitterPosition == -1)
				{
					int width = splitter.getWidth();
					int prefWidth = Math.max(caption.getPreferredSize().width, 100);
					lastSplitterPosition = Math.max(width / 2, width - prefWidth - 30);
				}
				splitter.setDividerLocation(0, lastSplitterPosition);
			}
		};
		if (fromInit)
		{
			fromInit = false;
			SwingThreadRunner.invokeLater(runnable);
		}
		else
		{
			runnable.run();
		}
	}

	public void showCaption(final boolean captionVisible)
	{
		if (this.captionVisible == captionVisible)
		{
			return;
		}
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (!captionVisible)
				{
					// Saving the divider before removing the caption lets a later re-show restore
					// it instead of recomputing it.
					lastSplitterPosition = splitter.getDividerLocation(0);
					removeCaption();
				}
				else
				{
					addCaption();
				}
				VisualizationMainPanel.this.captionVisible = captionVisible;
				splitter.revalidate();
				splitter.repaint();
				adjustSplitterPosition();
			}
		};
		SwingThreadRunner.invokeLater(runnable);
	}

	private void removeCaption()
	{
		// Only removes when a caption pane is present, so calling it with one pane does nothing.
		if (splitter.getPaneCount() == 2)
		{
			splitter.removePane(1);
		}
	}

	public boolean isCaptionVisible()
	{
		return captionVisible;
	}

}
