/*
 * Builds one named visualization from its configuration node: the data source gives the required
 * entity type and the declared attributes, the filter section adds filters and any attribute each
 * filter outputs, and each mapping section builds the mappers of one renderer technique. Attribute
 * keys are all built in the system of the required type, and the first mapping section read
 * becomes the default technique.
 */
package com.valrotra.client.statisticsanalytics;

import com.valrotra.client.statisticsanalytics.filtering.DataFilterFactory;
import com.valrotra.client.statisticsanalytics.filtering.IDataFilter;
import com.valrotra.client.statisticsanalytics.mapping.DataMapperFactory;
import com.valrotra.client.statisticsanalytics.mapping.IDataMapper;
import com.valrotra.client.statisticsanalytics.techniques.Parameter;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfig;
import com.valrotra.client.statisticsanalytics.techniques.RendererConfigManager;
import com.valrotra.client.statisticsanalytics.techniques.VisualAttribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.Getter;
import com.valrotra.tools.translator.Translations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that represents a visualization configuration. Holds the attributes, filters and one list of data mappers
 * per technique
 * 
 */
public class VisualizationConfig {
    
    /**
     * The 'name' attribute becomes the identity VisualizationConfigManager uses to detect
     * duplicates; everything else is read by configure.
     */
    public static VisualizationConfig load(CfgNode node) throws CfgException {
        String name = node.getAttribute("name");
        VisualizationConfig vc = new VisualizationConfig(name);
        vc.configure(node);
        return vc;
    }
    
    private String name;
    private String display;
    
    private EntityType requiredType;
    private boolean subclasses;
    
    /**
     * Declared and filter-output attributes keyed by attribute key.
     */
    private Map<AttributeKey, AttributeEntry> attributes = new HashMap<AttributeKey, AttributeEntry>(3);
    
    private List<IDataFilter> filters = new ArrayList<IDataFilter>(3);
    
    /**
     * Technique (renderer) name to all mappers of that technique in configuration order.
     */
    private Map<String, List<IDataMapper>> mapper = new HashMap<String, List<IDataMapper>>(3);
    
    private String defaultTechniqueName;
    
    public VisualizationConfig(String name) {
        this.name = name;
    }
    
    public void configure(CfgNode node) throws CfgException {
        // The display text defaults to the name before translation.
        this.display = Translations.get(node.getAttribute("display", name));
        CfgNode dse = node.getChild("datasource");
        Map<EntityType, Boolean> typemap = new HashMap<EntityType, Boolean>(1);
        CfgNode[] rnodes = dse.getChildren("requiredtype");
        for (CfgNode rn : rnodes) {
            // A type listed twice keeps the subclasses flag of its last node; the flag defaults to
            // true.
            typemap.put(EntityType.getEntityType(rn), Getter.getBooleanAttribute(rn, "subclasses", true));
        }
        if (typemap.isEmpty()) {
            throw new CfgException(dse, "no requiredtypes found");
        }
        // requiredType and subclasses come from the first HashMap entry, so with several distinct
        // required types the choice follows hash order rather than configuration order.
        requiredType = typemap.keySet().iterator().next();
        subclasses = typemap.values().iterator().next();
        String system = requiredType.getSystem();
        
        // Declared attributes come first and duplicates among them throw; a filter output added
        // afterwards with an existing key replaces that entry.
        this.readAttributes(system, dse, false);
        Collection<CfgNode> filterNodes = node.getChild("filter").getChildren();
        for (CfgNode fn : filterNodes) {
            IDataFilter f = DataFilterFactory.getFilter(fn);
            this.filters.add(f);
            AttributeEntry ae = f.getOutput(system);
            if (ae != null) {
                this.attributes.put(ae.getKey(), ae);
            }
        }
        
        CfgNode[] visualizationNodes = node.getChildren("mapping");
        for (CfgNode vn : visualizationNodes) {
            String techniqueName = vn.getAttribute("renderer");
            RendererConfig rConfig = RendererConfigManager.getInstance().getRendererConfig(
                    vn.getAttribute("renderer"));
            Collection<CfgNode> mapperNodes = vn.getChildren();
            List<IDataMapper> mappers = new ArrayList<IDataMapper>(3);
            Map<String, List<IDataMapper>> map = new HashMap<String, List<IDataMapper>>(3);
            for (CfgNode mn : mapperNodes) {
                String targetName = mn.getAttribute("target");
                VisualAttribute target = rConfig.getVisualAttribute(targetName);
                // A second mapper for the same target is only allowed when that visual attribute
                // accepts multiple mappers; otherwise configuration fails.
                if (map.containsKey(targetName) && !target.isMultiple()) {
                    throw new CfgException(mn, "mapper for " + targetName + " already contained");
                }
                if (!map.containsKey(targetName)) {
                    map.put(targetName, new ArrayList<IDataMapper>());
                }
                // Each mapper is configured against the default Parameter of its target visual
                // attribute in this renderer.
                IDataMapper m = DataMapperFactory.getMapper(mn, this.getDefaultParameter(rConfig, targetName));
                map.get(targetName).add(m);
                mappers.add(m);
            }
            // Set indices
            Collection<List<IDataMapper>> collection = map.values();
            // Indices count per target in configuration order: two mappers for target 'x' get 0
            // and 1, while a lone mapper for 'y' gets 0.
            for (List<IDataMapper> l : collection) {
                for (int i = 0; i < l.size(); i++) {
                    l.get(i).setIndex(i);
                }
            }
            
            // A later mapping section with the same renderer name replaces this list.
            this.mapper.put(techniqueName, mappers);
            if (this.defaultTechniqueName == null) {
                this.defaultTechniqueName = techniqueName;
            }
        }
        // No mapping sections at all makes the whole visualization invalid.
        if (this.mapper.isEmpty()) {
            throw new CfgException(node, "no visualization techniques configured/applicable");
        }
    }
    
    private Parameter getDefaultParameter(RendererConfig rConfig, String attribute) {
        return rConfig.getVisualAttribute(attribute).getDefaultParameter();
    }
    
    /**
     * Attribute names that resolve to the same key within the system are rejected with a
     * CfgException.
     */
    private void readAttributes(String system, CfgNode node, boolean artificial) throws CfgException {
        CfgNode[] attNodes = node.getChildren("attribute");
        for (CfgNode an : attNodes) {
            AttributeEntry ae = AttributeEntry.load(an, system, artificial);
            if (attributes.containsKey(ae.getKey())) {
                throw new CfgException(an, "Attribute already contained: " + ae.getKey());
            }
            attributes.put(ae.getKey(), ae);
        }
    }
    
    public String getName() {
        return name;
    }
    
    public List<IDataFilter> getFilters() {
        return filters;
    }
    
    /**
     * Returns a list of all configured technique names
     * 
     * @return
     */
    public List<String> getAvailableTechniqueNames() {
        // A copy of the keys, in hash order rather than configuration order.
        return new ArrayList<String>(this.mapper.keySet());
    }
    
    /**
     * Returns the configured mappings of the given technique
     * 
     * @param techniqueName
     * @return
     */
    public List<IDataMapper> getMappings(String techniqueName) {
        // Returns null for a technique name that was not configured.
        return this.mapper.get(techniqueName);
    }
    
    public EntityType getRequiredType() {
        return requiredType;
    }
    
    public boolean isSubclasses() {
        return subclasses;
    }
    
    public AttributeEntry getAttributeEntry(AttributeKey source) {
        return attributes.get(source);
    }
    
    /**
     * Counts the entries whose artificial flag is set; declared attributes are loaded with it
     * cleared.
     */
    public int getArtificalAttributeCount() {
        int res = 0;
        Collection<AttributeEntry> c = this.attributes.values();
        for (AttributeEntry ae : c) {
            if (ae.isArtificial()) {
                res++;
            }
        }
        return res;
    }
    
    public void setDefaultTechniqueName(String defaultTechniqueName) {
        this.defaultTechniqueName = defaultTechniqueName;
    }
    
    public String getDefaultTechniqueName() {
        return this.defaultTechniqueName;
    }
    
    public String getDisplay() {
        return display;
    }
}
