package com.valrotra.client.webservice;

import com.valrotra.datamodel.model.MetaModel;

/**
 * Supplies the model of a system that has no adapter of its own; null if there is none.
 */
public interface IModelProvider {

    MetaModel getModel(String adapter, String language);
}
