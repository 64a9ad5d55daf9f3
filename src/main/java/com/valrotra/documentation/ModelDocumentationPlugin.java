/*
 * Supplies the title and meta model from which ModelDocumentationGenerator builds its document.
 */
package com.valrotra.documentation;

import com.valrotra.datamodel.model.MetaModel;

public interface ModelDocumentationPlugin
{
   String getTitle();

   MetaModel getMetaModel();
}
