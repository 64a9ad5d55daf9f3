/*
 * Holds one source attribute mapped onto one visual attribute of a renderer, with the entries
 * being visualized, the default mapper, and result slots for mapped values, color aggregates and
 * the numeric min, max and default.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.statisticsanalytics.mapping.IDataMapper;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store the mapped attribute data for the renderers
 * 
 * @param <T>
 */
public class MappedAttributeData<T> {
    
    private AttributeEntry source;
    
    private VisualAttribute target;
    
    private IDataMapper defaultMapper;
    
    private List<VisualizationEntry> entries;
    
    private List<T> values;
    
    private List<AggregationInfo> aggregationInfos;
    
    /**
     * Min, max and default stay null until set, so readers must treat null as not yet known.
     */
    private Double min;
    
    private Double max;
    
    private Double defaultValue;
    
    public MappedAttributeData(IDataMapper defaultMapper, AttributeEntry source, VisualAttribute target,
            List<VisualizationEntry> entries) {
        super();
        this.defaultMapper = defaultMapper;
        this.source = source;
        this.target = target;
        this.entries = entries;
    }
    
    public AttributeEntry getSource() {
        return source;
    }
    
    public void setSource(AttributeEntry source) {
        this.source = source;
    }
    
    public VisualAttribute getTarget() {
        return target;
    }
    
    public List<VisualizationEntry> getEntries() {
        return entries;
    }
    
    /**
     * Creates the list on first call, with capacity for one value per entry, and then always
     * returns that same list for callers to fill; synchronized so two first calls cannot create
     * two lists. entries must be non-null by then.
     */
    public synchronized List<T> getValues() {
        if (values == null) {
            values = new ArrayList<T>(entries.size());
        }
        return values;
    }
    
    /**
     * Lazily created and shared in the same way as getValues, starting empty with no capacity
     * hint.
     */
    public synchronized List<AggregationInfo> getAggregationInfos() {
        if (aggregationInfos == null) {
            aggregationInfos = new ArrayList<AggregationInfo>();
        }
        return aggregationInfos;
    }
    
    public IDataMapper getDefaultMapper() {
        return defaultMapper;
    }
    
    public Double getMin() {
        return min;
    }
    
    public void setMin(Double min) {
        this.min = min;
    }
    
    public Double getMax() {
        return max;
    }
    
    public void setMax(Double max) {
        this.max = max;
    }
    
    public Double getDefaultValue() {
        return defaultValue;
    }
    
    public void setDefaultValue(Double defaultValue) {
        this.defaultValue = defaultValue;
    }
    
}
