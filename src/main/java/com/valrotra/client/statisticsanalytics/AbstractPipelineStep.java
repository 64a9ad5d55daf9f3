/*
 * Base for configurable pipeline steps: configure keeps the configuration node and the Parameter
 * loaded from it against the given default, and subclasses read those back through the getters and
 * helpers below.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.statisticsanalytics.techniques.Parameter;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

/**
 * Convenience class implementing the generic {@link IPipelineStep#configure} method by storing the configuration node
 * 
 */
public abstract class AbstractPipelineStep implements IPipelineStep {
    
    private CfgNode node;
    private Parameter parameter;
    
    public void configure(CfgNode node, Parameter defaultParameter) throws CfgException {
        this.node = node;
        this.parameter = Parameter.load(node, defaultParameter);
    }
    
    public CfgNode getNode() {
        return this.node;
    }
    
    public Parameter getParameter() {
        return this.parameter;
    }
    
    /**
     * Reads the optional 'default' parameter and parses it, so '2.5' gives 2.5 and an absent value
     * gives null; configure must have run first.
     */
    protected Double getDefaultValue() {
        String def = this.getParameter().getValue("default", null);
        return def == null ? null : Double.valueOf(def);
    }
    
    protected String getSystem(VisualizationConfig config) {
        return config.getRequiredType().getSystem();
    }
    
}
