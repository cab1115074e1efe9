/*
 * Tests NModule: building one with setters, saving it with NFile and loading it back, the core
 * module, parse errors, dependences, options, and the rule that loaded modules can't change. A
 * module gets a file name only by loading, and a loaded module shows up in getLoadedModules.
 * checkInit requires a name before it accepts a module.
 */
package com.pelnenor.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.io.NFile;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.util.NExpandableObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NModuleTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file(String name, String text) throws IOException {
		File f = folder.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Relies on the core module being first in the loaded list; theCoreModuleDefinesTheTypes
	 * checks that its name is NCore.
	 */
	private static NModule core() {
		return NModule.getLoadedModules()[0];
	}

	@Test
	public void buildsAModuleAndLoadsTheFileItSaved() throws IOException {
		NModule m = new NModule();
		m.setName("Sample");
		m.setTitle("Sample module");
		m.setCompany("Acme");
		m.setVersionMajor(2);
		m.setVersionMinor(1);
		m.setVersionBuild(3);
		m.setVersionRevision(4);
		assertEquals("Sample module", m.getTitle());
		assertEquals("2.1.3.4", m.getVersion());
		// The saved form is written with writeAllBytes and parsed back by loadFromFile, so the
		// fields set above must survive the round trip.
		String path = folder.getRoot() + "/sample.nmodule";
		NFile.writeAllBytes(path, m.save());
		NModule loaded = NModule.loadFromFile(path);
		assertEquals("Sample", loaded.getName());
		assertEquals("Acme", loaded.getCompany());
		assertEquals("2.1.3.4", loaded.getVersion());
		assertEquals(path, loaded.getFileName());
		// A built module has no file name, and reading FileName by name, through the instance or
		// through the type, gives null as well.
		assertNull(m.getFileName());
		assertNull(m.getProperty("FileName", String.class));
		assertNull(NModule.nativeTypeOf().getPropertyValue(m, "FileName", String.class));
		assertTrue(Arrays.asList(NModule.getLoadedModules()).contains(loaded));
	}

	@Test
	public void theCoreModuleDefinesTheTypes() {
		NModule core = core();
		assertEquals("NCore", core.getName());
		assertEquals(core, NModule.nativeTypeOf().getModule());
		assertEquals(NType.getType("NModule", true), core.getType("NModule", true));
		assertTrue(core.getDefinedTypes().contains(NModule.nativeTypeOf()));
		// The one-argument getType returns null for an unknown name, while passing true makes it
		// throw with the name in the message.
		assertNull(core.getType("NoSuchType"));
		try {
			core.getType("NoSuchType", true);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("NoSuchType"));
		}
		assertTrue(core.createInstance("NExpandableObject") instanceof NExpandableObject);
		// Activation is the empty string both for the core module and for a fresh one.
		assertEquals("", core.getActivated());
		assertEquals("", new NModule().getActivated());
	}

	@Test
	public void loadFromFileFailsOnMissingAndMalformedFiles() throws IOException {
		// A missing file surfaces as a PelnenorException whose cause is FileNotFoundException, not
		// as the bare I/O exception.
		try {
			NModule.loadFromFile(folder.getRoot() + "/missing.nmodule");
			fail();
		} catch (PelnenorException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
		// The texts cover a missing Name, an unparsable Version, a line with no "=", and an
		// unknown key, each raising IllegalArgumentException that names the file. Their lengths,
		// 14, 19, 15 and 17, keep the file names distinct, as folder.newFile requires.
		for (String text : new String[] { "Title=no name\n", "Name=x\nVersion=1.a\n", "Name=x\nno pair\n", "Name=x\nColor=red\n" }) {
			try {
				NModule.loadFromFile(file("bad" + text.length() + ".nmodule", text));
				fail(text);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains("bad"));
			}
		}
	}

	@Test
	public void dependencesAreLoadedModules() throws IOException {
		assertEquals(0, new NModule().getDependences().length);
		// Dependences lists modules by name, and NCore resolves to the core instance itself. An
		// unknown name makes loading fail with IllegalStateException naming it.
		NModule m = NModule.loadFromFile(file("dep.nmodule", "Name=Dep\nDependences=NCore\n"));
		assertArrayEquals(new NModule[] { core() }, m.getDependences());
		m.checkInit(false);
		try {
			NModule.loadFromFile(file("orphan.nmodule", "Name=Orphan\nDependences=Nowhere\n"));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("Nowhere"));
		}
	}

	@Test
	public void optionsGoThroughTheEnumSet() throws IOException {
		NModule m = new NModule();
		m.setOptions(EnumSet.of(NModuleOption.DEBUG, NModuleOption.PLUGIN));
		assertEquals(EnumSet.of(NModuleOption.DEBUG, NModuleOption.PLUGIN), m.getOptions());
		// Options=5 in the file yields the same set as DEBUG plus PLUGIN, and a PLUGIN module
		// loads as an NPluginModule.
		NModule loaded = NModule.loadFromFile(file("plugin.nmodule", "Name=P\nOptions=5\n"));
		assertEquals(EnumSet.of(NModuleOption.DEBUG, NModuleOption.PLUGIN), loaded.getOptions());
		assertSame(NPluginModule.class, loaded.getClass());
	}

	@Test
	public void loadedModulesCantChangeAndUnnamedOnesDontInit() {
		try {
			// Renaming a loaded module throws and leaves its name as it was.
			core().setName("Other");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("NCore", core().getName());
		}
		NModule m = new NModule();
		try {
			// checkInit(true) rejects an unnamed module; once it is named, the same call passes.
			m.checkInit(true);
			fail();
		} catch (IllegalStateException e) {
			m.setName("Named");
			m.checkInit(true);
		}
	}
}
