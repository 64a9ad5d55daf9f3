/*
 * Describes one visual input a renderer accepts, read from a "visualattribute" node: its name, a
 * data type resolved through VisualizationConfigManager, the optional and multiple flags, a
 * default mapper name and a default parameter. load checks the data type first and throws
 * CfgException when it is unknown, so no attribute is built with a null type.
 */
package com.valrotra.client.statisticsanalytics.techniques;

import com.valrotra.client.statisticsanalytics.VisualizationConfigManager;
import com.valrotra.client.statisticsanalytics.VisualizationDataType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;

public class VisualAttribute {
    public static VisualAttribute load(CfgNode node)
        throws CfgException
    {
        VisualAttribute result = new VisualAttribute();
        // Resolved before any field is set, so an unknown datatype fails before the rest of the
        // node is read.
        VisualizationDataType vdt = VisualizationConfigManager.getVdt(node.getAttribute("datatype"));
        if (vdt == null) {
            throw new CfgException(node, node.getAttribute("datatype")+" is no valid datatype");
        }
        result.setName(node.getAttribute("name"));
        result.setVdt(vdt);
        // The field's current value, false, serves as the fallback when the node lacks the
        // attribute.
        result.setOptional(Getter.getBooleanAttribute(node, "optional", result.isOptional()));
        result.setMultiple(Getter.getBooleanAttribute(node, "multiple", result.isMultiple()));
        // Stored as given; no mapper lookup happens here.
        result.setDefaultMapperName(node.getAttribute("defaultmapper"));

        // Parameter.load reads from this same attribute node.
        result.setDefaultParameter(Parameter.load(node));

        return result;
    }

    private String name;

    private VisualizationDataType vdt;

    /**
     * These defaults are what load falls back to for missing flags.
     */
    private boolean optional = false;
    private boolean multiple = false;

    private String defaultMapperName;

    private Parameter defaultParameter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VisualizationDataType getVdt() {
        return vdt;
    }

    public void setVdt(VisualizationDataType vdt) {
        this.vdt = vdt;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getDefaultMapperName() {
        return defaultMapperName;
    }

    public void setDefaultMapperName(String defaultMapperName) {
        this.defaultMapperName = defaultMapperName;
    }

    public Parameter getDefaultParameter() {
        return defaultParameter;
    }

    public void setDefaultParameter(Parameter defaultParameter) {
        this.defaultParameter = defaultParameter;
    }
}
