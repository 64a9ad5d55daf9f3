/*
 * Describes one attribute used by a visualization: its key, the data type it carries and whether
 * it is marked artificial.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

public class AttributeEntry {
    
    /**
     * Builds the key from the node's 'name' attribute within the given system and maps the
     * 'datatype' text through VisualizationConfigManager.getVdt, which accepts only nominal,
     * ordinal, qualitative or quantitative.
     */
    public static AttributeEntry load(CfgNode node, String system, boolean artificial) throws CfgException {
        AttributeEntry ad = new AttributeEntry();
        ad.setKey(AttributeKey.getInstance(node.getAttribute("name"), system));
        VisualizationDataType vdt = VisualizationConfigManager.getVdt(node.getAttribute("datatype"));
        // Any other datatype text ends loading with a CfgException.
        if (vdt == null) {
            throw new CfgException(node, node.getAttribute("datatype") + " is no valid datatype");
        }
        ad.setVdt(vdt);
        ad.setArtificial(artificial);
        return ad;
    }
    
    private AttributeKey key;
    
    private VisualizationDataType vdt;
    
    private boolean artificial = false;
    
    public AttributeEntry() {
    };
    
    public AttributeKey getKey() {
        return key;
    }
    
    public void setKey(AttributeKey key) {
        this.key = key;
    }
    
    public VisualizationDataType getVdt() {
        return vdt;
    }
    
    public void setVdt(VisualizationDataType vdt) {
        this.vdt = vdt;
    }
    
    public boolean isArtificial() {
        return artificial;
    }
    
    public void setArtificial(boolean artificial) {
        this.artificial = artificial;
    }
}
