/*
 * A placeholder technique for an axis that shows nothing: a white panel made once in the
 * constructor, no name, and no data handler. A caption panel is only kept between
 * createCaptionPanel and clearCaptionPanel.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.gui.ComponentFactory;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.statisticsanalytics.VisualizationCaptionPanel;
import com.valrotra.client.statisticsanalytics.VisualizationDataHandler;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * This visualizationtechnique can be chosen for selecting no visual data for an axis.<br>
 * No representation e.g. but also no scale will be shown for this axis.
 */

public class EmptyTechnique implements IVisualizationTechnique
{
    /**
     * The same panel instance is returned by every getPanel call.
     */
    private final JPanel EMPTY_PANEL;
    private VisualizationCaptionPanel caption;
    
    public EmptyTechnique (IView view)
    {
        EMPTY_PANEL = ComponentFactory.PANEL.create (view, view.getLocal());
        EMPTY_PANEL.setBackground(Color.WHITE);
    }

    
    public String                      getName               ()
    {
        return null;
    }

    
    public JPanel                      getPanel              ()
    {
        return EMPTY_PANEL;
    }

    
    /**
     * The handler is ignored, so getHandler stays null.
     */
    public void                        setHandler            (VisualizationDataHandler handler)
    {
    }

    
    public VisualizationDataHandler    getHandler            ()
    {
        return null;
    }

    
    /**
     * Each call replaces any caption held before without clearing it.
     */
    public VisualizationCaptionPanel   createCaptionPanel    (IView view)
    {
        caption = new VisualizationCaptionPanel (view);
        return caption;
    }
 
    
    public void                        clearCaptionPanel     ()
    {
        if (null != caption)
        {
            caption.clear();
        }
        // The reference is dropped, so a second clear does nothing until a new caption is created.
        caption = null;
    }

}
