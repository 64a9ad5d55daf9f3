/*
 * Loads test modules from the classpath into a ModuleManager, merges their configurations in the
 * given order, and checks the resulting node tree. The checks cover override versus append
 * merging, skipping a missing module, reading a module from a jar stream, protecting repository
 * nodes, and resolving references inside templates. Paths given to get and canResolve are
 * slash-separated node keys.
 */
package com.valrotra.tools.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgProperties;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.ConfigurationFactory;
import com.valrotra.tools.configuration.IConfiguration;
import com.valrotra.tools.configuration.NodeFromRepositoryMayNotBeModifiedException;
import com.valrotra.tools.configuration.RootNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Reads the test modules (src/test/resources/modules) the way the client reads its configuration.
 */
class ModuleConfigurationTest {

	static String modulePath(String name) throws Exception {
		// Going through the URI decodes characters such as spaces; new File needs a file URI, so
		// the resources must lie on the file system.
		return new File(ModuleConfigurationTest.class.getResource("/modules/" + name).toURI()).getPath();
	}

	static IConfiguration load(String... names) throws Exception {
		ModuleManager manager = new ModuleManager();
		for (String name : names) {
			// Names starting with "nosuch" are not added as modules but are still passed to
			// getConfiguration, so a module asked for but absent can be tested.
			if (!name.startsWith("nosuch")) {
				manager.add(new Module(null, modulePath(name)), false);
			}
		}
		return manager.getConfiguration(names, true, true, true, false);
	}

	static List<String> keys(CfgNode node) {
		// Each child is rendered as key:name, with an empty name when the attribute is missing,
		// e.g. "command:ShowInfo" or "login:".
		return node.getChildren().stream().map(c -> c.getKey() + ":" + c.getAttribute("name", "")).collect(Collectors.toList());
	}

	@Test
	void laterModuleIsMergedIntoTheFirst() throws Exception {
		RootNode root = load("cfgbase", "cfgoverlay").getRoot();
		// a file's document element is replaced by the later module's one ...
		assertEquals("de", root.get("clientdefinition/clientdefinition/language").getAttribute("value"));
		// settings existed in cfgbase; its absence shows the overlay replaced the whole document
		// element.
		assertFalse(root.canResolve("clientdefinition/clientdefinition/settings"));
		// ... unless it asks to be followed: then the children are appended
		assertEquals(Arrays.asList("command:ShowInfo", "command:Extra"), keys(root.get("commanddefinition/commands")));
		// directories are followed
		assertEquals(Arrays.asList("login:", "main:"), keys(root.get("perspectives")));
	}

	@Test
	void missingModuleIsSkippedAndUnknownNodeFails() throws Exception {
		RootNode root = load("cfgbase", "nosuchmodule").getRoot();
		// The value 10 comes from cfgbase alone, showing the missing module changed nothing.
		assertEquals("10", root.get("clientdefinition/clientdefinition/settings/browser-history-size").getAttribute("value"));
		// An unknown path throws instead of returning null.
		assertThrows(CfgRuntimeException.class, () -> root.get("clientdefinition/clientdefinition/nosuchnode"));
	}

	@Test
	void jarStreamIsReadLikeTheDirectory() throws Exception {
		Path client = Path.of(modulePath("cfgbase"), "client");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Builds in memory a jar of cfgbase's client folder, with a manifest as the first entry.
		try (ZipOutputStream zip = new ZipOutputStream(jar); Stream<Path> files = Files.walk(client)) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\n".getBytes());
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Entry names are relative to the client folder, and separators are forced to '/',
				// as zip entry names need on any system.
				zip.putNextEntry(new ZipEntry(client.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		RootNode root = ConfigurationFactory.load(new ByteArrayInputStream(jar.toByteArray()), "cfgbase.jar", true).getRoot();
		// The top-level nodes of the jar match those the directory form yields.
		assertEquals(Arrays.asList("clientdefinition:", "commanddefinition:", "perspectives:"), keys(root));
		assertTrue(root.canResolve("perspectives/login/perspective"));
	}

	@Test
	void nullingARepositoryAttributeOnOneReferenceIsRefusedAndTheOthersKeepIt() throws Exception {
		CfgNode views = load("cfgrepo").getRoot().get("views/views");
		// Nulling an attribute on the first reference is refused, and the second reference still
		// reads "Orders", so the shared repository value is untouched.
		assertThrows(NodeFromRepositoryMayNotBeModifiedException.class, () -> views.getChildAt(0).setAttribute("display", null));
		assertEquals("Orders", views.getChildAt(1).getAttribute("display"));
	}

	@Test
	void referencesInsideAMergedTemplateAreResolved() throws Exception {
		boolean useReferences = CfgProperties.isUseRepositoryReferences();
		// The flag is global and static, so it is saved first and restored in finally, leaving
		// other tests unaffected.
		CfgProperties.setUseRepositoryReferences(false);
		try {
			RootNode root = load("cfgrepo", "cfgtemplate").getRoot();
			// With repository references off, the part inside the merged template still resolves
			// "Orders" from the repository.
			assertEquals("Orders", root.get("forms/forms/template/part").getAttribute("display"));
		} finally {
			CfgProperties.setUseRepositoryReferences(useReferences);
		}
	}
}
