/*
 * View contract that can start a visualization for a given browser.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.IView;

public interface IVisualizationView extends IView {
    
    void startVisualization(IBrowser browser);
    
}
