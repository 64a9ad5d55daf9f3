/*
 * Groups the visualization entries that share one aggregated value, together with the color chosen
 * for that value; an instance either tracks one attribute key for all its entries or collects one
 * key per aggregated entry.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.datamodel.AttributeKey;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility Class that contains the Information for the color aggregation mode.
 * 
 */
public class AggregationInfo {
    
    private List<VisualizationEntry> entries = new ArrayList<VisualizationEntry>();
    private Object value;
    private Color nominal;
    private AttributeKey key;
    /**
     * Only the single-argument constructor creates this list, so it stays null for single-key
     * instances.
     */
    private List<AttributeKey> keys;
    
    /**
     * Constructor for aggregated entries with several attributes
     * 
     * @param value
     */
    public AggregationInfo(Object value) {
        this.value = value;
        this.keys = new ArrayList<AttributeKey>();
    }
    
    /**
     * Constructor for aggregated entries with one attribute
     * 
     * @param value
     * @param key
     */
    public AggregationInfo(Object value, AttributeKey key) {
        this.value = value;
        this.key = key;
    }
    
    public void aggregate(VisualizationEntry entry) {
        this.entries.add(entry);
    }
    
    /**
     * Adds the entry and its key at the same position in both lists; only valid on instances built
     * without a key, where the keys list exists.
     */
    public void aggregate(VisualizationEntry entry, AttributeKey key) {
        this.entries.add(entry);
        this.keys.add(key);
    }
    
    public List<VisualizationEntry> getEntries() {
        return entries;
    }
    
    public List<AttributeKey> getKeys() {
        return this.keys;
    }
    
    public AttributeKey getKey() {
        return this.key;
    }
    
    public int getSize() {
        return entries.size();
    }
    
    public Object getValue() {
        return value;
    }
    
    public Color getNominal() {
        return nominal;
    }
    
    public void setNominal(Color nominal) {
        this.nominal = nominal;
    }
}
