package com.valrotra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JDK's javadoc runs the doclet, in its default whitelist mode, over sample sources of which two
 * ask to be included. The output directory option has no name of its own, so it takes the argument
 * of the last option: -d goes last.
 */
class LlmMarkdownDocletTest {

	@Test
	void javadocWritesIndexAndPackagePage(@TempDir Path out) throws Exception {
		String docletPath = Path.of(LlmMarkdownDoclet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Process javadoc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "javadoc").toString(),
				"-doclet", LlmMarkdownDoclet.class.getName(), "-docletpath", docletPath,
				"-cp", docletPath, "-d", out.toString(),
				"src/test/resources/doclet/sample/Greeter.java", "src/test/resources/doclet/sample/BaseGreeter.java",
				"src/test/resources/doclet/sample/PoliteGreeter.java", "src/test/resources/doclet/sample/LoudGreeter.java").inheritIO().start();
		assertEquals(0, javadoc.waitFor());

		assertTrue(Files.readString(out.resolve("index.md")).contains("Greeter"));
		String page = Files.readString(out.resolve("sample"));
		assertTrue(page.contains("## interface `Greeter`"));
		assertTrue(page.contains("greet("));
		// LoudGreeter's own nested type comes along with it, and its undocumented overrides take the
		// doc of the grandparent class and of the grandparent's interface
		String loud = page.substring(page.indexOf("## class `LoudGreeter`"));
		assertTrue(loud.contains("enum `Volume`"), loud);
		assertTrue(loud.contains("*Inherited:* The farewell for a name."), loud);
		assertTrue(loud.contains("*Inherited:* The greeting for a name."), loud);
	}
}
