package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.statisticsanalytics.techniques.Parameter;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Interface class e.g. IDataFilter or IDataMapper, which are configurable by a configuration node
 * 
 */
public interface IPipelineStep {
    
    /**
     * Configure the IDataFilter or IDataMapper according to the given configuration node and the mandatory default
     * {@link Parameter}
     * 
     * @param node
     *            Configuration node used to configure this step
     * @param defaultParameter
     *            Mandatory default {@link Parameter} according to the renderer and the mapped attribute
     * @throws CfgException
     *             Exception during the configuration process
     */
    public void configure(CfgNode node, Parameter defaultParameter) throws CfgException;
    
    /**
     * Node and parameter are only meaningful after configure has run.
     */
    public CfgNode getNode();
    
    public Parameter getParameter();
    
}
