/*
 * Displays the progress of running jobs for the current perspective as a text label with a small
 * progress bar at its right edge. configure builds the components, defers colours, sizing and
 * click handlers to the Swing thread, and registers as a status listener; dismiss stops the bar
 * and unregisters. Each job event funnels into runningCommandsChanged, which stores the latest job
 * list and, on the Swing thread, picks one job to show. Clicking the bar or the panel logs memory
 * use around a garbage-collection request.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.IStatusListener;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusInformation;
import com.valrotra.client.plaf.FixedBasicProgressBarUI;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class TextBusyIndicator extends AbstractWidget implements IStatusListener {
	private static Logger log = Logger.getLogger(TextBusyIndicator.class);
	
	private JProgressBar progress;
	private JLabel progressText;
	
	private JPanel progressPanel;

	/**
	 * Colours read from the merged local settings and applied to the bar in
	 * configureBusyIndicator.
	 */
	private Color background, foreground;
	/**
	 * Used to show only jobs that are visible for this widget's perspective.
	 */
	private String perspectiveName;
	
	
	public void configure(final IView view, final CfgNode node) throws CfgException {
		super.configure(view, node);
		
		ILocal local = getMergedLocal(node);
		background = GuiGetter.getColor(view, local, "busyindicator-background");
		foreground = GuiGetter.getColor(view, local, "busyindicator-foreground");
		perspectiveName = view.getPerspective().getPerspectiveName();

		// updateUI is overridden so a look-and-feel change keeps the FixedBasicProgressBarUI
		// instead of installing the default UI.
		progress = new JProgressBar(){
			@Override
			public void updateUI() {
				setUI(new FixedBasicProgressBarUI());
			}
		};
		progressText = ComponentFactory.LABEL.create(view, local);
		progressText.setOpaque(false);
		progressText.setIcon(ResourceLoader.getInstance().loadImageIcon("textbusyindicator.progress.icon", progressText.getFont(), ComponentFactory.isDarkTheme(progressText)));
		progressPanel = ComponentFactory.PANEL.create(view, local, new BorderLayout());
		progressPanel.setOpaque(false);
		progressPanel.add(progress, BorderLayout.EAST);
		progressPanel.add(progressText, BorderLayout.CENTER);
		// Adds a 2 pixel gap on the left side only.
		progressPanel.setBorder(new EmptyBorder(0,2,0,0));

		// Styling and sizing run later on the Swing thread; until then the bar has no custom
		// colours or width.
		Runnable runnable = new Runnable() {
			public void run() {
				configureBusyIndicator(node);
			}
		};
		SwingThreadRunner.invokeLater(runnable);
		Application.instance().getStatusContext().addStatusListener(this);
	}
	
	public void dismiss() {
		progress.setIndeterminate(false);
		Application.instance().getStatusContext().removeStatusListener(this);
		super.dismiss();
	}
	
	private void configureBusyIndicator(CfgNode node) {
		progress.setBackground(background);
		progress.setForeground(foreground);
		progress.setIndeterminate(false);
		adjustBusyIndicatorSize();
		
		// Panel width defaults to 240 pixels; the minimum and preferred sizes carry a nominal
		// height of 1.
		int width = 240;
		if(node.hasAttribute("width")) {
			width = Getter.getIntAttribute(node, "width", 150);
		}
		
		progressPanel.setMinimumSize(new Dimension(width, 1));
		progressPanel.setPreferredSize(new Dimension(width, 1));
		progress.setBorderPainted(false);
		// Both the bar and the panel around it react to a click by logging memory use before and
		// after a garbage-collection request.
		progress.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				log.info("Memory before gc: "+StringUtils.getMemoryUsageString());
				System.gc();
				log.info("Memory after  gc: "+StringUtils.getMemoryUsageString());
			}
		});
		progressPanel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				log.info("Memory before gc: "+StringUtils.getMemoryUsageString());
				System.gc();
				log.info("Memory after  gc: "+StringUtils.getMemoryUsageString());
			}
		});
	}
	
	private void adjustBusyIndicatorSize() {
		// The preferred size is cloned, so changing its width does not touch the object the bar
		// returned; only the width is forced to 80 and the UI's height is kept.
		Dimension busySize = (Dimension) progress.getPreferredSize().clone();
		busySize.width = 80;
		progress.setSize(busySize);
		progress.setPreferredSize(busySize);
	}

	public JComponent getComponent() {
		return progressPanel;
	}
	
	/**
	 * Latest job list received; jobStateChanged reuses it because it gets no list of its own. It
	 * starts empty, so an early state change shows nothing.
	 */
	Job [] currentJobs = new Job[0];
	public void runningCommandsChanged(final Job[] jobList) {
		currentJobs = jobList;
		SwingThreadRunner.invokeLater(new Runnable() {				
			public void run() {
				if(progress==null) {
					return;
				}
				// Three passes in falling priority: jobs reporting a percent of 0 or more, then
				// busy jobs that want the wait cursor, then any busy job. Each pass keeps the last
				// match in list order; for example, with A busy at -1 and B at 40 percent, B is
				// shown.
				Job jobToShow = null;
				for (Job job : jobList) {
					if (job.isVisibleForPerspective(perspectiveName) && job.getProgressPercent()>=0) {
						jobToShow = job;
					}
				}
				if (jobToShow == null) {
					for (Job job : jobList) {
						if (job.isVisibleForPerspective(perspectiveName) && job.isShowWaitCursor() && job.isBusy()) {
							jobToShow = job;
						}
					}
				}
				if (jobToShow == null) {
					for (Job job : jobList) {
						if (job.isVisibleForPerspective(perspectiveName) && job.isBusy()) {
							jobToShow = job;
						}
					}
				}
				if(jobToShow==null) {
					// nothing to show: clear and hide the indicator
					progressText.setText("");
					progressText.setIcon(null);
					progressText.setToolTipText(null);
					progress.setIndeterminate(false);
					progress.setToolTipText(null);
					progress.setStringPainted(false);
					progress.setValue(progress.getMinimum());
					progress.setVisible(false);
					return;
					
				} else if(jobToShow.getProgressPercent()>=0) {
					progress.setVisible(true);
					progress.setStringPainted(true);
					progress.setIndeterminate(false);
					progress.setMinimum(0);
					progress.setMaximum(100);
					progress.setValue(jobToShow.getProgressPercent());
					ComponentFactory.setToolTip(jobToShow.getProgressMessage(), progress);
					progress.repaint();
				} else {
					// A busy job without a percent shows only the text label, and the bar stays
					// hidden.
					progress.setVisible(false);
				}
				String message;
				// The progress message is preferred, falling back to the tooltip; either is
				// stripped of HTML for the plain label.
				if(jobToShow.getProgressMessage()!=null && !jobToShow.getProgressMessage().isEmpty()) {
					message = StringUtils.removeHTML(jobToShow.getProgressMessage());
				} else {
					message = StringUtils.removeHTML(jobToShow.getTooltip());
				}
				progressText.setText(message);
				// The icon is reloaded because clearing the indicator sets it to null.
				progressText.setIcon(ResourceLoader.getInstance().loadImageIcon("textbusyindicator.progress.icon", progressText.getFont(), ComponentFactory.isDarkTheme(progressText)));
				// The job tooltip replaces the progress-message tooltip set on the bar above.
				ComponentFactory.setToolTip(jobToShow.getTooltip(), progress);
				ComponentFactory.setToolTip(jobToShow.getTooltip(), progressText);
			}
		});
	}
	
	public void jobRemoved(Job removed, final Job[] jobList) {
		runningCommandsChanged(jobList);
	}

	public void jobAdded(Job job, Job[] jobList) {
		runningCommandsChanged(jobList);
	}
	
	/**
	 * No job list comes with a state change, so the last stored list is evaluated again.
	 */
	public void jobStateChanged(Job job) {
		runningCommandsChanged(currentJobs);
	}

	public void clearHistory() {
		// ignore
	}

	public void messageChanged(StatusInformation current) {
		// ignore
	}

	public void messageRemoved(StatusInformation removed) {
		// ignore
	}
}
