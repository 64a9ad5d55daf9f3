package com.valrotra.datamodel.model;

import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.EntityType;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all meta model configurations of a certain language. Initially meta model configurations are set with method
 * {@link #setMetaModelConfig(String, String)}. When {@link #getMetaModel(String)} is called for a certain adapter the
 * {@link MetaModel} related to this adapter is created based on the assigned config. Afterwards the created {@link MetaModel}
 * is cached and set as new configuration. If a cached model exists for an adapter or if the models for all adapters were
 * created and cached all cached models are returned.
 */
public class DataModelConfiguration implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(DataModelConfiguration.class);
    private final String language;
    /**
     * Raw CFG text per adapter name. Entries are removed by loadModels once every adapter has been
     * parsed into metaModelInstances.
     */
    private final Map<String, String> metaModelConfig = Collections.synchronizedMap(new HashMap<>());
    /**
     * Stays null until first use and is transient, so a deserialized instance rebuilds its models
     * from whatever raw configs are still held in metaModelConfig.
     */
    private transient Map<String, MetaModel> metaModelInstances = null;

    private static final long serialVersionUID = -5214099396952853232L;

    /**
     * Creates {@link DataModelConfiguration} of a certain language
     *
     * @param language language key of the model configurations to be created. If model configurations with different language
     *                 keys shall be joint within the same {@link CachedMm} different model configuration instances of this
     *                 class must be created.
     */
    public DataModelConfiguration(String language) {
        this.language = language;
    }

    /**
     * @return name of all meta model adapters configured
     */
    public String[] getAllModelNames() {
        if (metaModelInstances == null) {
            metaModelInstances = Collections.synchronizedMap(new HashMap<>());
        }
        // Parses every remaining raw config and empties metaModelConfig, so the returned names
        // cover all configured adapters.
        loadModels();
        return metaModelInstances.keySet().toArray(new String[0]);
    }

    /**
     * Sets the configuration of a certain adapter
     *
     * @param adapter     unique name of the {@link MetaModel} adapter
     * @param modelConfig model configuration in plain CFG format
     */
    public void setMetaModelConfig(String adapter, String modelConfig) {
        metaModelConfig.put(adapter, modelConfig);
    }

    /**
     * Returns the parsed model configuration of a certain adapter, or null if none is assigned or it can't be parsed
     *
     * @param adapter name of the adapter
     * @return model configuration
     */
    private CfgNode getMetaModelConfig(String adapter) {
        try {
            String adapterConfig = metaModelConfig.get(adapter);
            return adapterConfig != null ? CfgTools.fromString(adapterConfig) : null;
        } catch (CfgException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the {@link MetaModel} of a certain adapter. Throws a {@link CfgRuntimeException} if no configuration is assigned
     *
     * @param adapter unique name of the model adapter
     * @return generated and cached {@link MetaModel}
     */
    public synchronized MetaModel getMetaModel(String adapter) {
        if (metaModelInstances == null) {
            metaModelInstances = Collections.synchronizedMap(new HashMap<>());
            // Builds every configured model on first access. The nested getMetaModel calls
            // re-enter this synchronized method on the same thread and skip this block because the
            // map is already set.
            loadModels();
        }
        if (!metaModelInstances.containsKey(adapter)) {
            // Falls back to a case-insensitive match against names already loaded, so "abc" finds
            // a model cached as "ABC". If nothing matches, the name is kept as given.
            adapter = getCaseSenitiveModelName(adapter);
            if (!metaModelInstances.containsKey(adapter)) {
                // check, whether a model config is available.
                // may be a error if no model config is available (e.g. wrong adapter value)
                if (getMetaModelConfig(adapter) == null) {
                    throw new CfgRuntimeException("Model not found for adapter '" + adapter + "' and language '" + language + "'. Maybe wrong adapter attribute used in configuration?");
                }
                // The config text is parsed a second time here, on top of the null check above.
                MetaModel model = ConfigReader.loadModel(getMetaModelConfig(adapter));
                metaModelInstances.put(adapter, model);
                return model;
            } else {
                return metaModelInstances.get(adapter);
            }
        } else {
            return metaModelInstances.get(adapter);
        }
    }

    public boolean containsType(EntityType type) {
        try {
            MetaModel m = getMetaModel(type.getSystem());
            return m.containsType(type.getType());
        } catch (CfgRuntimeException e) {
            return false;
        }
    }

    /**
     * Returns element of an attribute type within a certain entity type. If {@link AttributeKey} is a relation attribute
     * the sub attribute determined by {@link AttributeKey#getRelationAttribute()} is returned. May be null if the given
     * keys dont match any attribute type config within the model
     *
     * @param type type containing the attribute type to be returned
     * @param key  key of the attribute type to be returned
     * @return The attribute type determined via type and key
     */
    private AttributeElement getModelAttributeElement(EntityType type, AttributeKey key) {
        if (type == null) throw new IllegalArgumentException("Parameter EntityType is null");
        // An attribute that belongs to a different system than the type has no element here.
        if (!key.getSystem().equals(type.getSystem())) return null;
        // For a relation attribute the sub attribute is looked up, not the relation itself.
        if (key.isRelationAttribute()) key = key.getRelationAttribute();
        MetaModel d = getMetaModel(type.getSystem());
        return d.getAttributeElement(type.getType(), key.getName());
    }

    public AttributeElement getAttributeElement(EntityType entityType, AttributeKey key) {
        if (key.getSystem().equals(entityType.getSystem()))
            return getModelAttributeElement(entityType, key);
        // A system mismatch is logged and yields null, so getModelAttributeElement is only reached
        // with matching systems.
        log.warn("You are referencing an attribute {} within the type {}. This may get caused by a missing 'type' attribute. " +
                        "Please ensure that you provide 'name', 'system' and 'type' attributes if you reference {} within a form/browser/... config of {}.",
                key, entityType, key, entityType);
        return null;
    }

    private String getCaseSenitiveModelName(String system) {
        for (String s : metaModelInstances.keySet()) {
            // Locale.ENGLISH keeps the lowercasing independent of the default locale, for example
            // the Turkish dotless i.
            if (s.toLowerCase(Locale.ENGLISH).equals(system.toLowerCase(Locale.ENGLISH)))
                return s;
        }
        return system;
    }

    /**
     * Must be called with metaModelInstances already set, because getMetaModel and
     * getCaseSenitiveModelName read it.
     */
    private void loadModels() {
        for (String s : metaModelConfig.keySet())
            getMetaModel(s);
        // Once every config has been turned into a model, the raw text is no longer needed.
        metaModelConfig.clear();
    }

}
