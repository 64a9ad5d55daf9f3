/*
 * Builds an OpenAPI YAML document describing a meta model supplied by a ModelDocumentationPlugin.
 * generateOpenApi starts from a classpath template or an empty document. It adds the server, info
 * and two auth schemes, then one object schema per type element, then the fixed /sessions and
 * /model paths. Finally it serialises the result with Swagger's Yaml mapper. A separate static
 * helper serves a classpath YAML file as a JAX-RS download response.
 */
package com.valrotra.documentation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valrotra.datamodel.model.AttributeElement;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.model.TypeElement;
import com.valrotra.documentation.util.DefaultAttributeTypeSchemas;
import com.valrotra.documentation.util.DocumentationGeneratorHelper;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelDocumentationGenerator
{
   public static Logger log = LoggerFactory.getLogger(ModelDocumentationGenerator.class);

   private final ModelDocumentationPlugin plugin;

   public ModelDocumentationGenerator(ModelDocumentationPlugin plugin)
   {
      this.plugin = plugin;
   }

   /**
    * A null rootModelName documents from the meta model's root element. A serialisation failure
    * returns the error text instead of throwing, so callers get a String either way.
    */
   public String generateOpenApi(String rootModelName, boolean includeInheritedAttributes, String endpointUrl)
   {
      OpenAPI api = DocumentationGeneratorHelper.loadTemplateOrCreateNew("openapi_model_template.yaml");
      DocumentationGeneratorHelper.addServers(api, endpointUrl + "/v2");
      // The title gets the suffix " - Model", and the version string is fixed at "8.0.00".
      DocumentationGeneratorHelper.setInfo(api, plugin.getTitle() + " - Model", "8.0.00");
      DocumentationGeneratorHelper.addBasicAuth(api);
      DocumentationGeneratorHelper.addBearerAuth(api);
      setComponents(api, rootModelName, includeInheritedAttributes);
      addSessionsPath(api);
      addModelPath(api);
      try
      {
         return Yaml.mapper().writeValueAsString(api);
      }
      catch (JsonProcessingException e)
      {
         // This message is returned in place of the YAML, so a writer would save it as the
         // document content.
         return "Error on converting to yaml: " + e.getMessage();
      }
   }

   private void addSessionsPath(OpenAPI api)
   {
      ApiResponses responses = new ApiResponses();
      responses.addApiResponse("200", new ApiResponse().description("OK"));
      Operation operation = new Operation();
      operation.setSummary("Endpoint to create token.");
      operation.setResponses(responses);
      operation.addTagsItem("Token");
      PathItem path = new PathItem();
      path.setPost(operation);
      api.path("/sessions", path);
   }

   private void addModelPath(OpenAPI api)
   {
      ApiResponses responses = new ApiResponses();
      responses.addApiResponse("200", new ApiResponse().description("OK"));
      Operation operation = new Operation();
      operation.setSummary("Endpoint to get meta model as json.");
      operation.setResponses(responses);
      operation.addTagsItem("Model");
      PathItem path = new PathItem();
      path.setGet(operation);
      api.path("/model", path);
   }

   private void setComponents(OpenAPI api, String rootModelName, boolean includeInheritedAttributes)
   {
      Components components;
      // Reuses components already in the template, so schemas defined there are kept alongside the
      // generated ones.
      if (api.getComponents() != null)
      {
         components = api.getComponents();
      }
      else
      {
         components = new Components();
         api.setComponents(components);
      }
      var componentSchemas = buildComponentSchemas(rootModelName, includeInheritedAttributes);
      // buildComponentSchemas returns a HashMap with no defined order, so the names are sorted to
      // add schemas in a stable alphabetical order.
      var keys = new ArrayList<String>(componentSchemas.keySet());
      // A null comparator sorts the names by their natural String order.
      keys.sort(null);
      for (var k : keys)
      {
         components.addSchemas(k, componentSchemas.get(k));
      }
   }

   private Map<String, Schema<Object>> buildComponentSchemas(String rootModelName, boolean includeInheritedAttributes)
   {
      Map<String, Schema<Object>> result = new HashMap<>();
      MetaModel model = plugin.getMetaModel();
      TypeElement rootElement;
      if (rootModelName == null)
      {
         rootElement = model.getRootElement();
      }
      else
      {
         // If no element has this name and the lookup gives null, the else branch below documents
         // every type element instead.
         rootElement = model.getTypeElement(rootModelName);
      }
      Collection<TypeElement> elements = new ArrayList<>();
      if (rootElement != null)
      {
         elements.add(rootElement);
         // Documents the chosen root together with all of its sub-elements, not just its direct
         // ones.
         elements.addAll(rootElement.getAllSubElements());
      }
      else
      {
         elements.addAll(model.getAllTypeElements());
      }
      for (TypeElement e : elements)
      {
         Schema<Object> typeSchema = new ObjectSchema();
         Collection<? extends AttributeElement> attributes;
         if (includeInheritedAttributes)
         {
            // getAllAttributes yields a map whose values include attributes inherited from super
            // types, whereas getAttributes yields only the element's own.
            attributes = e.getAllAttributes().values();
         }
         else
         {
            attributes = e.getAttributes();
         }
         var sortedAttributes = new ArrayList<AttributeElement>(attributes);
         // Properties are added in name order so the generated schema is the same on every run.
         sortedAttributes.sort(Comparator.comparing(AttributeElement::getName));
         for (AttributeElement a : sortedAttributes)
         {
            Schema<?> attributeTypeSchema = DefaultAttributeTypeSchemas.buildSchemaForAttributeElement(a);
            typeSchema.addProperty(a.getName(), attributeTypeSchema);
         }
         if (e.getSuperType() != null)
         {
            // A type whose super type is named "Base" gets the description "subtype of Base".
            typeSchema.setDescription("subtype of " + e.getSuperType().getName());
         }
         // Keyed by element name, so a later element with the same name replaces an earlier one.
         result.put(e.getName(), typeSchema);
      }
      return result;
   }

   /**
    * Only an IOException is caught here, so a missing resource escapes as the RuntimeException
    * thrown below.
    */
   public static Response buildOpenApiResponse(String filename)
   {
      try (InputStream yamlStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename))
      {
         if (yamlStream == null)
            throw new RuntimeException("Resource '" + filename + "' does not exist.");
         // The bytes are decoded with the platform's default charset.
         String yaml = new String(yamlStream.readAllBytes());
         return Response.ok(yaml)
               .type("application/x-yaml")
               .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
               .build();
      }
      catch (IOException e)
      {
         log.error("Error on reading swagger file.", e);
         // A read failure becomes a 500 response whose plain-text body is the exception message.
         return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
      }
   }

}
