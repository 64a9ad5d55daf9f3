package com.valrotra.client;

import com.valrotra.client.webservice.IModelProvider;
import com.valrotra.datamodel.model.ConfigReader;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.tools.configuration.RootNode;

/**
 * Reads the model of a system that has no adapter URL from the client configuration: the file
 * models/&lt;adapter&gt;.xml with a &lt;model&gt; root, in the format ConfigReader reads from the
 * server. Systems without such a file have no model.
 */
class DefaultArtificialModelProvider implements IModelProvider
{
  private static final String MODELSPATH = "models/"; //$NON-NLS-1$

  private final RootNode configuration;

  DefaultArtificialModelProvider(RootNode configuration) {
    this.configuration = configuration;
  }

  @Override
  public MetaModel getModel(String adapter, String language) {
    // For adapter "erp" this is models/erp/model, the <model> root of models/erp.xml.
    String path = MODELSPATH + adapter + "/model"; //$NON-NLS-1$
    // A system without a model file gives null, not an exception; the language is not used.
    if (!configuration.canResolve(path)) {
      return null;
    }
    return ConfigReader.loadModel(configuration.get(path));
  }
}
