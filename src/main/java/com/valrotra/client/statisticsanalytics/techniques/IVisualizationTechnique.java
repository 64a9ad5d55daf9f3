package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.gui.views.IView;
import com.valrotra.client.statisticsanalytics.VisualizationCaptionPanel;
import com.valrotra.client.statisticsanalytics.VisualizationDataHandler;

import javax.swing.JPanel;

/**
 * Interface for all visualization technique classes.
 */
public interface IVisualizationTechnique
{
    /**
     * @return string representation of technique name
     */
    String                              getName               ();

    /**
     * @return the GUI relevant JPanel
     */
    JPanel                              getPanel              ();
    
    /**
     * Couples the visualizationtechnique with the handler.
     * 
     * @param handler
     */
    void 				                setHandler            (VisualizationDataHandler handler);
    
    /**
     * Gets a reference to the coupled handler.
     * 
     * @return the coupled data handler
     */
    VisualizationDataHandler            getHandler            ();
    
    /**
     * Deletes the captions from the caption panel.
     */
    void 		                        clearCaptionPanel     ();

    /**
     * Creates (and returns) a new caption panel.
     * 
     * @param view
     * @return the newly created caption panel
     */   
    VisualizationCaptionPanel           createCaptionPanel    (IView view);

}
