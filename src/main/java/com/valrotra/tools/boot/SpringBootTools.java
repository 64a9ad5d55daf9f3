/*
 * Static helpers for booting a Spring application. The first sets fixed default properties on a
 * SpringApplicationBuilder, can activate a profile named in build info, and then hands the builder
 * to every ISpringBootServletCustomizer found on the classpath. The others read a classpath
 * properties file and load mounted secret files into a map.
 */
package com.valrotra.tools.boot;

import com.valrotra.tools.FileUtils;
import com.valrotra.tools.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.util.FileCopyUtils;

@SuppressWarnings("unused")
public class SpringBootTools {
	private static final Logger log = LoggerFactory.getLogger(SpringBootTools.class);

	/**
	 * Same as the two-argument form, with the build-info profile lookup switched on.
	 */
	public static SpringApplicationBuilder applyCustomConfiguration(SpringApplicationBuilder application) {
		return applyCustomConfiguration(application, true);
	}

	public static SpringApplicationBuilder applyCustomConfiguration(SpringApplicationBuilder application,
			boolean loadProfileNameFromBuildInfo) {
		// ServiceLoader is lazy, so customizers are only instantiated by the loop below, after all
		// the defaults here are already on the builder.
		ServiceLoader<ISpringBootServletCustomizer> loader = ServiceLoader.load(ISpringBootServletCustomizer.class);

		// These become Spring default properties, the lowest-precedence source, so application
		// property files or the environment can still override them.
		application.properties(
				"spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration");
		application.properties("spring.main.allow-bean-definition-overriding=true");
		application.properties("spring.jersey.type=filter");
		application.properties("server.servlet.register-default-servlet=true");

		// default console pattern
		application.properties(
				"logging.pattern.console=%date{\"yyyy-MM-dd HH:mm:ss.SSS\", UTC} %5p %-40.40logger{39} [%thread] : %m%n");
		application.properties("logging.level.com.iris.tools.profile=DEBUG");

		if (loadProfileNameFromBuildInfo) {
			// A missing build-info file yields empty properties, so no profile is added; with
			// build.name=orders the profile "orders" is activated.
			final Properties versionProperties = getVersionProperties("/META-INF/build-info.properties");
			if (versionProperties.containsKey("build.name")) {
				application.profiles(versionProperties.getProperty("build.name"));
			}
		}

		// Disable JMX
		application.properties("spring.jmx.enabled=false");

		// Tracks whether the loader yielded anything, since a ServiceLoader cannot report
		// emptiness without iterating.
		boolean found = false;
		for (ISpringBootServletCustomizer iSpringBootCustomizer : loader) {
			found = true;
			log.info("Configuring ISpringBootServletCustomizer {}", iSpringBootCustomizer.getClass().getName());
			iSpringBootCustomizer.configure(application);
		}
		if (!found)
			log.debug(
					"No ISpringBootServletCustomizer service found. (src\\main\\webapp\\WEB-INF\\classes\\META-INF\\services\\com.valrotra.tools.boot.ISpringBootServletCustomizer)");
		return application;
	}

	public static Properties getVersionProperties(String name) {
		try {
			log.debug("Loading version property file {} ... ", name);

			Properties props = new Properties();
			InputStream in = FileUtils.createInputStreamFromResource(name, ResourceLoader.getInstance());
			// A missing resource is not an error: the caller gets an empty Properties object.
			if (in == null) {
				log.info("Build info file {} not found in the classpath.", name);
				return props;
			}
			props.load(in);
			in.close();
			return props;
		} catch (Exception e) {
			// Any failure, including a malformed properties file, surfaces as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The DeferredLog parameter shadows the static logger, so these messages are buffered and only
	 * appear once that log is replayed. A path that is not an existing directory yields an empty
	 * map.
	 */
	public static Map<String, Object> loadSecretsFromFolder(String bindPath, DeferredLog log) {
		log.info("Processing secrets, value of \"docker-secret-bind-path\" property:" + bindPath);
		Path directory = Paths.get(bindPath);
		Map<String, Object> dockerSecrets = new HashMap<>();
		if (Files.isDirectory(directory)) {
			try {
				// Each regular file becomes one entry, its name mapped to its full UTF-8 content;
				// a file "db_user" holding "app\n" gives db_user → "app\n", with no trimming.
				// Subdirectories are skipped.
				dockerSecrets = Files.list(directory) // get list of secrets (one secret per file)
									 .filter(it -> !Files.isDirectory(it))
									 .collect(Collectors.toMap(path -> {
										 File secretFile = path.toFile();
										 return secretFile.getName(); // get the secret name
									 }, path -> {
										 File secretFile = path.toFile();
										 try {
											 byte[] content = FileCopyUtils.copyToByteArray(secretFile);
											 return new String(content, StandardCharsets.UTF_8);
										 } catch (IOException e1) {
											 // A read failure escapes the stream as a
											 // RuntimeException and is not caught by the outer
											 // handler, which only covers listing the directory.
											 throw new RuntimeException(e1);
										 }
									 }));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			// Only each secret's name and length are logged, never its value.
			dockerSecrets.forEach((key, value) -> log.info(
					"secret loaded: " + key + "= " + value.toString().length() + " bytes"));

		}
		return dockerSecrets;
	}

}
