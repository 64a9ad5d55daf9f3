/*
 * Shows a progress bar that reflects the jobs of the status context visible to this widget's
 * perspective. configure reads the colours and the perspective name, builds the bar, queues its
 * styling for the Swing thread and then registers the widget as a status listener. Each job
 * notification funnels into runningCommandsChanged, which recomputes the bar on the Swing thread.
 * A job with a known percentage gives a determinate bar, while busy jobs switch it to an
 * indeterminate animation. dismiss stops the animation and unregisters the listener.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.client.Application;
import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewBackgroundMouseHandler;
import com.valrotra.client.kernel.IStatusListener;
import com.valrotra.client.kernel.Job;
import com.valrotra.client.kernel.StatusInformation;
import com.valrotra.client.plaf.FixedBasicProgressBarUI;
import com.valrotra.client.plaf.GuiGetter;
import com.valrotra.client.plaf.ILocal;
import com.valrotra.client.tools.SwingThreadRunner;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

/**
 * The BusyIndicator Widget shows the busy state and the thereby caused animation
 * of the GUI. Furthermore, this class shows the progress bar for progress jobs
 * visible for this perspective.
 */
public class BusyIndicator extends AbstractWidget implements IStatusListener {
    private static Logger log = Logger.getLogger(BusyIndicator.class);
    
    /** progress bar component */
    private JProgressBar progress;
    
    /** the background color of this progress bar */
    private Color background;
    
    /** The foreground color of this progress bar */ 
    private Color foreground;

    /** Mouse handler of the view background */
    private ViewBackgroundMouseHandler mouseHandler;
    
    /** The perspective name this component is placed within */
    private String perspectiveName;
    
    /**
     * Creates a new progress bar showing the busy indicator etc.
     * 
     * @param view The view this widget is installed within
     * @param node The configuration node containing information for this widgeet
     */
    public void configure(IView view, CfgNode node) throws CfgException {
        super.configure(view, node);
        
        final ILocal local = getMergedLocal(node);
        
        background = GuiGetter.getColor(view, local, "busyindicator-background");
        foreground = GuiGetter.getColor(view, local, "busyindicator-foreground");
        // A null view is not supported here, since the perspective lookup dereferences it; the
        // name is cached for the job filter in runningCommandsChanged.
        perspectiveName = view.getPerspective().getPerspectiveName();
        
        // progress bar with a custom progress bar UI
        progress = new JProgressBar() {
            @Override
            public void updateUI() {
                // Because updateUI is overridden, any look-and-feel refresh, including one from
                // updateComponentTreeUI, reinstalls the custom bar UI instead of the default one.
                setUI(new FixedBasicProgressBarUI());
            }};
        
        mouseHandler = new ViewBackgroundMouseHandler(view);
        progress.addMouseListener( mouseHandler );
        
        Runnable runnable = new Runnable(){ 
            public void run() { configureBusyIndicator(); }
        };
        
        // The bar exists as soon as configure returns, but its colours, size and border apply only
        // once the queued task runs.
        SwingThreadRunner.invokeLater (runnable);
        
        // Registration comes last, so notifications arrive only after progress and perspectiveName
        // are set.
        Application.instance().getStatusContext().addStatusListener(this);
    }
    
    public void dismiss() {
        progress.setIndeterminate(false);
        progress.removeMouseListener( mouseHandler );
        Application.instance().getStatusContext().removeStatusListener(this);
        
        super.dismiss();
    }
    
    private void configureBusyIndicator() {
        progress.setBackground(background);
        progress.setForeground(foreground);
        progress.setIndeterminate(false);
        
        adjustBusyIndicatorSize();
        
        progress.setBorderPainted(false);
        
        progress.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                log.info("Memory before gc: " + StringUtils.getMemoryUsageString());
                System.gc();
                log.info("Memory after  gc: " + StringUtils.getMemoryUsageString());
            }    
        });
    }

    private void adjustBusyIndicatorSize() {
    	// Only the width is forced to 80 pixels and the preferred height is kept; the clone leaves
    	// the original preferred size object untouched.
    	Dimension busySize = (Dimension)progress.getPreferredSize().clone();
    	busySize.width = 80;
        progress.setSize(busySize);
        progress.setPreferredSize(busySize);
    }
    
    /**
     * Returns the progress bar as Swing UI component
     * 
     * @return The progress bar as Swing UI component
     */
    public JComponent getComponent() {
    	return progress;
    }

        
	/**
	 * Latest job list received; jobStateChanged gets no list of its own and reuses this one.
	 */
	Job[] currentJobs = new Job[0];
    public void runningCommandsChanged(final Job[] jobList) { 
        currentJobs = jobList;
        SwingThreadRunner.invokeLater(new Runnable() {
            public void run() {
                // A notification that arrives before configure has built the bar changes nothing.
                if(progress == null) return;
                int waitcursor = -1;
                boolean busy = false;
                if(jobList.length != 0){
                    for (int i = 0; i < jobList.length; i++) {
                        Job job = jobList[i];
                        if (!job.isVisibleForPerspective(perspectiveName)) {
                            continue;
                        }
                        // The first visible job with a non-negative percentage wins and returns at
                        // once. For example, jobs [busy wait-cursor job, job at 40 percent] give a
                        // determinate bar at 40 with the second job's message as tooltip.
                        if (job.getProgressPercent() >= 0) {
                            progress.setStringPainted(true);
                            progress.setIndeterminate(false);
                            progress.setMinimum(0);
                            progress.setMaximum(100);
                            progress.setValue(job.getProgressPercent());
                            ComponentFactory.setToolTip(job.getProgressMessage(), progress);
                            progress.repaint();
                            return;
                        }
                        if (job.isShowWaitCursor() && job.isBusy()) {
                            // Overwritten on each match, so the tooltip comes from the last
                            // visible busy job that asks for a wait cursor.
                            waitcursor = i;
                        }
                        if (job.isBusy()) {
                            busy = true;
                        }
                    }
                }
                if (waitcursor >= 0) {
                    progress.setIndeterminate(true);
                    ComponentFactory.setToolTip(jobList[waitcursor].getTooltip(), progress);
                    progress.setStringPainted(false);
                } else {
                    // Without a wait-cursor job the bar animates if any visible job is busy;
                    // otherwise its value is reset to the minimum so no old percentage stays
                    // shown.
                    progress.setIndeterminate(busy);
                    progress.setToolTipText(null);
                    progress.setStringPainted(false);
                    if(!busy){
                    	progress.setValue(progress.getMinimum());
                    }
                }
            }
        });
    }

    public void jobRemoved(Job removed, final Job[] jobList) {
        runningCommandsChanged(jobList);
    }

    public void jobAdded(Job added, Job[] jobList) {
        runningCommandsChanged(jobList);
    }

    public void jobStateChanged(Job changed) {
        // The changed job itself is not used; the whole stored list is evaluated again.
        runningCommandsChanged(currentJobs);
    }

    public void clearHistory() {
    }

    public void messageChanged(StatusInformation current) {
    }

    public void messageRemoved(StatusInformation removed) {
    }
}
