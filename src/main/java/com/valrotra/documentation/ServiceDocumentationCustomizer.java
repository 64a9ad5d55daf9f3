/*
 * Hook for adjusting a generated OpenAPI Operation using the ServiceEntry it was built from.
 */
package com.valrotra.documentation;

import io.swagger.v3.oas.models.Operation;

public interface ServiceDocumentationCustomizer
{
   void customizeOperation(Operation op, ServiceEntry serviceEntry);
}
