/*
 * Looks up a service method's documentation text in classpath JSON resources named
 * "<module>_services.min.json". Modules are tried in the given order, then providers and services
 * within each file, and at every level the first non-null result ends the search. A provider
 * matches when its "internalName" equals the service class's simple name, and a service when its
 * "implementationName" equals the method name. null means no match anywhere, an empty string means
 * a match without a "doc" entry, and a read failure returns an error text that ends the search
 * like a found description.
 */
package com.valrotra.documentation.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrotra.documentation.ServiceEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class JavaDocReader {

   public static String getJavaDocDescription(Collection<String> modules, ServiceEntry service) {
      // Only simple names are compared, so equally named classes in different packages match the
      // same provider entry.
      var className = service.getServiceClass().getSimpleName();
      var methodName = service.getServiceMethod().getName();

      for (var module: modules) {
         var description = getDescriptionFromModule(module, className, methodName);
         if(description != null) {
            return description;
         }
      }
      return null;
   }

   private static String getDescriptionFromModule(String module, String className, String methodName) {
      var classLoader = Thread.currentThread().getContextClassLoader();
      var fileName = module + "_services.min.json";
      // A module without this resource is skipped by returning null.
      var jsonFile = classLoader.getResourceAsStream(fileName);
      if(jsonFile == null) {
         return null;
      }
      try(var inputStreamReader = new BufferedReader(new InputStreamReader(jsonFile, StandardCharsets.UTF_8))) {
         var serviceFile = JsonParser.parseReader(inputStreamReader);
         // The file must be an object with a "providers" array; malformed JSON or other shapes
         // throw unchecked Gson exceptions that this catch doesn't handle.
         var providers = serviceFile.getAsJsonObject().get("providers").getAsJsonArray();
         var description = getDescriptionFromProviders(providers, className, methodName);
         if (description != null) {
            return description;
         }
      } catch (IOException e) {
         // The error text is non-null, so the caller treats it as the description and consults no
         // later module.
         return "ERROR: Could not read " + fileName + " (" + e.getMessage() + ")";
      }
      return null;
   }

   private static String getDescriptionFromProviders(JsonArray providers, String className, String methodName) {
      for (var provider: providers) {
         var description = getDescriptionFromProvider(provider.getAsJsonObject(), className, methodName);
         if(description != null) {
            return description;
         }
      }
      return null;
   }

   private static String getDescriptionFromProvider(JsonObject provider, String className, String methodName) {
      var providerName = provider.get("internalName");
      if(className.equals(providerName.getAsString())) {
         var services = provider.get("services");
         // A matching provider without a matching service yields null here, so the search goes on
         // with the next provider.
         return getDescriptionFromMethods(services.getAsJsonArray(), methodName);
      }
      return null;
   }

   private static String getDescriptionFromMethods(JsonArray services, String methodName) {
      for (var service : services) {
         var description = getDescriptionFromMethod(service.getAsJsonObject(), methodName);
         if(description != null) {
            return description;
         }
      }
      return null;
   }

   private static String getDescriptionFromMethod(JsonObject service, String methodName) {
      var name = service.get("implementationName");
      // Matching is by method name only, so overloaded methods all receive the first matching
      // entry's doc.
      if(methodName.equals(name.getAsString())){
         var doc = service.get("doc");
         return doc != null ? doc.getAsString() : ""; //JavaDoc can be optional
      }
      return null;
   }
}
