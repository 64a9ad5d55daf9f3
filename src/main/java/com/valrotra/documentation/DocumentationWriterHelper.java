/*
 * Writes the generated service and model OpenAPI YAML into build/documentation under the current
 * working directory. Both public methods resolve and create that directory first, then generate
 * the text, then write it. Each file is written under a fixed name.
 */
package com.valrotra.documentation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentationWriterHelper
{
   private static final Logger log = LoggerFactory.getLogger(DocumentationWriterHelper.class);

   public static void writeServiceDocumentationIntoBuildDirectory(
         ServiceDocumentationPlugin<? extends ServiceEntry> documentationPlugin,
         ServiceDocumentationCustomizer customizer) throws IOException
   {
      Path docDir = getBuildDir();
      String servicesOpenApi = new ServiceDocumentationGenerator<>(documentationPlugin, customizer)
            .generateOpenApi("http://localhost:8080");
      writeToFile("openapi_services.yaml", servicesOpenApi, docDir);
   }

   public static void writeModelDocumentationIntoBuildDirectory(ModelDocumentationPlugin documentationPlugin)
         throws IOException
   {
      Path docDir = getBuildDir();
      String modelOpenApi = new ModelDocumentationGenerator(documentationPlugin).generateOpenApi("Root", true,
            "http://localhost:8080");
      writeToFile("openapi_model.yaml", modelOpenApi, docDir);
   }

   private static Path getBuildDir() throws IOException
   {
      // new File("") made absolute resolves to the process's current working directory.
      Path baseDir = new File("").getAbsoluteFile().toPath();
      Path docDir = baseDir.resolve("build").resolve("documentation");
      if (!Files.exists(docDir))
      {
         // createDirectories also creates any missing parent directories, such as "build".
         Files.createDirectories(docDir);
      }
      return docDir;
   }

   private static void writeToFile(String fileName, String openApi, Path directory) throws IOException
   {
      Path file = directory.resolve(fileName);
      // Uses the default open options, so an existing file is created if missing and otherwise
      // truncated and overwritten; the text is written as UTF-8.
      Files.writeString(file, openApi);
      log.info("File generated: {}", file);
   }
}
