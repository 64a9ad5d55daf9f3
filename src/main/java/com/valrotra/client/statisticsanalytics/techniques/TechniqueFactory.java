package com.valrotra.client.statisticsanalytics.techniques;

/**
 * A technique factory.
 */
public class TechniqueFactory {

    /** The instance. */
    private static TechniqueFactory instance = null;

    /**
     * Gets the single instance of TechniqueFactory.
     *
     * @return single instance of TechniqueFactory
     */
    public synchronized static TechniqueFactory getInstance() {
	if (instance == null) {
	    instance = new TechniqueFactory();
	}
	return instance;
    }
    
    /**
     * An unknown name throws IllegalArgumentException. A configured technique that fails to
     * instantiate returns null instead.
     */
    public IVisualizationTechnique getTechnique(String techniqueName) {
	RendererConfig rendererConfig = RendererConfigManager.getInstance().getRendererConfig(techniqueName);
	if (rendererConfig == null) {
	    throw new IllegalArgumentException(techniqueName+" is no valid rendering technique");
	}
	return rendererConfig.getTechniqueInstance(techniqueName);
    }    
}
