/*
 * Prepares an OpenAPI model before operations are added: loads a YAML template from the classpath
 * or starts empty, adds server URLs, fills title and version, and registers HTTP basic or bearer
 * security. Every helper except the loader changes the given model in place. setInfo only fills
 * fields that are still null, so values from a loaded template win. Both auth helpers go through
 * getOrCreateComponents, so calling both keeps both schemes in one Components object.
 */
package com.valrotra.documentation.util;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.io.IOException;

public class DocumentationGeneratorHelper {

   public static OpenAPI loadTemplateOrCreateNew(String templateName) {
      // The template is found by resource name through the context class loader; a missing
      // resource yields an empty OpenAPI.
      var url = Thread.currentThread().getContextClassLoader().getResource(templateName);

      if (url != null) {
         try {
            return Yaml.mapper().readValue(url, OpenAPI.class);
         }
         catch (IOException e) {
            var swagger = new OpenAPI();
            swagger.setInfo(new Info().description("ERROR: Could not read template: " + e.getMessage()));
            return swagger;
         }
      }
      return new OpenAPI();
   }

   /**
    * Each call appends one more Server entry to the model's server list.
    */
   public static void addServers(OpenAPI swagger, String url) {
      var server = new Server();
      server.setUrl(url);
      swagger.addServersItem(server);
   }

   public static void setInfo(OpenAPI swagger, String title, String version) {
      Info info;
      if (swagger.getInfo() != null) {
         info = swagger.getInfo();
      } else {
         info = new Info();
         swagger.setInfo(info);
      }
      if (info.getTitle() == null) {
         info.setTitle(title);
      }
      if (info.getVersion() == null) {
         info.setVersion(version);
      }
   }

   public static void addBasicAuth(OpenAPI swagger) {
      var requirement = new SecurityRequirement();
      // The requirement refers to the scheme registered below under the same "basicAuth" key; both
      // strings must match for the requirement to resolve.
      requirement.addList("basicAuth");
      swagger.addSecurityItem(requirement);

      var components = getOrCreateComponents(swagger);

      var basicSecurityScheme = new SecurityScheme();
      basicSecurityScheme.setType(SecurityScheme.Type.HTTP);
      basicSecurityScheme.setScheme("basic");
      components.addSecuritySchemes("basicAuth", basicSecurityScheme);
   }

   /**
    * Mirrors addBasicAuth under the "bearerAuth" key, with "JWT" given as the bearer format.
    */
   public static void addBearerAuth(OpenAPI swagger) {
      var requirement = new SecurityRequirement();
      requirement.addList("bearerAuth");
      swagger.addSecurityItem(requirement);

      var components = getOrCreateComponents(swagger);

      var bearerSecurityScheme = new SecurityScheme();
      bearerSecurityScheme.setType(SecurityScheme.Type.HTTP);
      bearerSecurityScheme.setScheme("bearer");
      bearerSecurityScheme.setBearerFormat("JWT");
      components.addSecuritySchemes("bearerAuth", bearerSecurityScheme);
   }

   private static Components getOrCreateComponents(OpenAPI swagger) {
      Components components;
      if (swagger.getComponents() != null) {
         components = swagger.getComponents();
      } else {
         components = new Components();
         swagger.setComponents(components);
      }
      return components;
   }
}
