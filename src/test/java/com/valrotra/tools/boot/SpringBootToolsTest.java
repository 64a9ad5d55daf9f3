/*
 * Runs a non-web Spring application through SpringBootTools.applyCustomConfiguration and checks
 * the properties it sets. It also checks that the customizer registered for the tests has been
 * applied. A second test loads secrets from a temporary folder.
 */
package com.valrotra.tools.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ConfigurableApplicationContext;

class SpringBootToolsTest {

	/** Registered in the tests' META-INF/services. */
	public static class ProfileCustomizer implements ISpringBootServletCustomizer {
		public SpringApplicationBuilder configure(SpringApplicationBuilder application) {
			// Adds the profile "customized", which the first test expects to be the only active
			// one.
			return application.profiles("customized");
		}
	}

	@Test
	void applicationStartsWithDefaultsAndRegisteredCustomizer() {
		SpringApplicationBuilder builder = SpringBootTools.applyCustomConfiguration(new SpringApplicationBuilder(SpringBootToolsTest.class));
		// not headless, so that the Swing tests after this one in the same JVM still get their display
		try (ConfigurableApplicationContext context = builder.web(WebApplicationType.NONE).headless(false).run()) {
			// Seeing "customized" as the sole active profile shows that the registered customizer
			// was applied.
			assertArrayEquals(new String[] { "customized" }, context.getEnvironment().getActiveProfiles());
			assertEquals("false", context.getEnvironment().getProperty("spring.jmx.enabled"));
			// Neither property is set by the test, so both values come from
			// applyCustomConfiguration.
			assertEquals("filter", context.getEnvironment().getProperty("spring.jersey.type"));
		}
	}

	@Test
	void secretsAreReadFromTheFilesOfAFolder(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("db_password"), "s3cret");
		// The nested directory must be skipped: only regular files become secrets, keyed by file
		// name with their content as value.
		Files.createDirectory(folder.resolve("nested"));
		// A DeferredLog collects messages without needing the logging system to be set up.
		assertEquals(Map.of("db_password", "s3cret"), SpringBootTools.loadSecretsFromFolder(folder.toString(), new DeferredLog()));
	}
}
