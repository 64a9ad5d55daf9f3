package com.valrotra.client.statisticsanalytics.techniques;

/**
 * The Class StarCoordinates.
 */
public class StarCoordinates extends AbstractVisualizationTechnique implements IVisualizationTechnique {

	/**
	 * Instantiates a new star coordinates.
	 *
	 * @param name the name
	 */
	public StarCoordinates(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.valrotra.client.statisticsanalytics.techniques.AbstractVisualizationTechnique#fillCaptionPanel()
	 */
	@Override
	protected void fillCaptionPanel() {
		caption.setTitle(getName());
	}
	
	/* (non-Javadoc)
	 * @see com.valrotra.client.statisticsanalytics.techniques.AbstractVisualizationTechnique#processData()
	 */
	@Override
	protected void processData() {		
	}

}
