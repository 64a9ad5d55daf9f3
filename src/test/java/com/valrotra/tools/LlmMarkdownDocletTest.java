package com.valrotra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JDK's javadoc runs the doclet over two of the project's own sources. The output directory
 * option has no name of its own, so it takes the argument of the last option: -d goes last.
 */
class LlmMarkdownDocletTest {

	@Test
	void javadocWritesIndexAndPackagePage(@TempDir Path out) throws Exception {
		String docletPath = Path.of(LlmMarkdownDoclet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		String sources = "src/main/java/com/valrotra/documentation/";
		Process javadoc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "javadoc").toString(),
				"-doclet", LlmMarkdownDoclet.class.getName(), "-docletpath", docletPath, "-llmmode", "blacklist",
				"-cp", docletPath, "-d", out.toString(),
				sources + "ServiceEntry.java", sources + "ServiceDescription.java").inheritIO().start();
		assertEquals(0, javadoc.waitFor());

		assertTrue(Files.readString(out.resolve("index.md")).contains("ServiceEntry"));
		String page = Files.readString(out.resolve("com.valrotra.documentation"));
		assertTrue(page.contains("## interface `ServiceEntry`"));
		assertTrue(page.contains("## @interface `ServiceDescription`"));
		assertTrue(page.contains("getResultClass("));
	}
}
