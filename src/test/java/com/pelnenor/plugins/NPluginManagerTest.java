/*
 * Checks NPluginManager. It covers finding plugin files on a search path, the disabled-plugin
 * collection and its change events, lookup by name, adding plugins from a file or from a loaded
 * module, and plugging and unplugging. Before each test, fillSearchPath writes four files, selects
 * the shared manager that allows unplugging, clears its disabled list and refreshes it. Of the
 * four files, only alpha.nplugin and beta.nplugin become plugins. events collects every change
 * event the listener receives, and actions reduces those events to their action kinds.
 */
package com.pelnenor.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.lang.NModule;
import com.pelnenor.util.event.NCollectionChangeAction;
import com.pelnenor.util.event.NCollectionChangeEvent;
import com.pelnenor.util.event.NCollectionChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NPluginManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NPluginManager manager;
	private final List<NCollectionChangeEvent> events = new ArrayList<>();
	private final NCollectionChangeListener listener = events::add;

	/**
	 * Writes the text as UTF-8 into the temporary folder and returns the file's path.
	 */
	private String file(String name, String text) throws IOException {
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Picks the shared instance whose isAllowsUnplug matches the argument; the test fails if no
	 * instance does.
	 */
	private static NPluginManager manager(boolean allowsUnplug) {
		for (NPluginManager m : NPluginManager.getInstances()) {
			if (m.isAllowsUnplug() == allowsUnplug) {
				return m;
			}
		}
		throw new AssertionError();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (NPlugin p : manager.getPlugins()) {
			names.add(p.toString());
		}
		return names;
	}

	private List<NCollectionChangeAction> actions() {
		List<NCollectionChangeAction> actions = new ArrayList<>();
		for (NCollectionChangeEvent e : events) {
			actions.add(e.getAction());
		}
		return actions;
	}

	@Before
	public void fillSearchPath() throws IOException {
		file("alpha.nplugin", "Name=Alpha\n");
		file("beta.nplugin", "Name=Beta\nVersion=2\n");
		// gamma.txt has the wrong extension and broken.nplugin has no Name entry, so neither shows
		// up after refresh.
		file("gamma.txt", "Name=Gamma\n");
		file("broken.nplugin", "no module\n");
		manager = manager(true);
		// Disabled names left over from an earlier test would hide plugins here, so the list is
		// cleared before refresh.
		manager.getDisabledPlugins().clear();
		manager.setPluginSearchPath(folder.getRoot().getPath());
		manager.refresh();
	}

	@Test
	public void findsThePluginFilesOfTheSearchPath() {
		assertEquals(folder.getRoot().getPath(), manager.getPluginSearchPath());
		assertEquals(Arrays.asList("Alpha", "Beta"), names());
		assertEquals("NFilter", manager.getInterfaceType());
		assertEquals("[1.0-1.2, 2.0-2.0]", Arrays.toString(manager.getInterfaceVersions()));
	}

	@Test
	public void theDisabledCollectionChangesAndTellsItsListeners() {
		NPluginManager.DisabledPluginCollection disabled = manager.getDisabledPlugins();
		disabled.addCollectionChangeListener(listener);
		disabled.add("A");
		disabled.add("B");
		disabled.add("C");
		assertEquals(Arrays.asList("A", "B", "C"), new ArrayList<>(disabled));
		assertTrue(disabled.remove("B"));
		assertFalse(disabled.remove("X"));
		// remove(int) removes by index; once B is gone, C sits at index 1.
		assertEquals("C", disabled.remove(1));
		assertArrayEquals(new Object[] { "A" }, disabled.toArray());
		disabled.clear();
		assertTrue(disabled.isEmpty());
		assertEquals(Arrays.asList(NCollectionChangeAction.ADD, NCollectionChangeAction.ADD, NCollectionChangeAction.ADD,
				NCollectionChangeAction.REMOVE, NCollectionChangeAction.REMOVE, NCollectionChangeAction.RESET), actions());
		// The REMOVE event for B reports the removed item and its former index, 1.
		assertEquals(Arrays.asList("B"), events.get(3).getOldItems());
		assertEquals(1, events.get(3).getOldStartingIndex());
		disabled.removeCollectionChangeListener(listener);
		disabled.add("D");
		// After the listener is removed, adding D raises no event it can see, so the count stays
		// at 6.
		assertEquals(6, events.size());
	}

	@Test
	public void aSearchSkipsDisabledPlugins() {
		manager.getPlugins().addCollectionChangeListener(listener);
		manager.getDisabledPlugins().add("Beta");
		// ensurePluginSearchPerformed doesn't search again once a search has run, so Beta stays
		// listed. refresh then clears the list (RESET) and adds Alpha alone (ADD).
		manager.ensurePluginSearchPerformed();
		assertEquals(Arrays.asList("Alpha", "Beta"), names());
		manager.refresh();
		assertEquals(Arrays.asList("Alpha"), names());
		assertEquals(Arrays.asList(NCollectionChangeAction.RESET, NCollectionChangeAction.ADD), actions());
		assertEquals(Arrays.asList(manager.getPlugins().get(0)), events.get(1).getNewItems());
		manager.getPlugins().removeCollectionChangeListener(listener);
	}

	@Test
	public void findsPluginsByName() {
		NPluginManager.PluginCollection plugins = manager.getPlugins();
		// For an unknown name, indexOf returns -1, contains returns false and get returns null;
		// none of them throws.
		assertEquals(1, plugins.indexOf("Beta"));
		assertTrue(plugins.contains("Alpha"));
		assertEquals(plugins.get(1), plugins.get("Beta"));
		assertEquals(-1, plugins.indexOf("Nope"));
		assertFalse(plugins.contains("Nope"));
		assertNull(plugins.get("Nope"));
	}

	@Test
	public void addsPluginsFromAFileAndFromAModule() throws IOException {
		// A plugin added from a file takes its name from the Name line and its Directory from the
		// file's folder.
		NPlugin delta = manager.getPlugins().add(file("delta.module", "Name=Delta\n"));
		assertEquals("Delta", delta.toString());
		assertEquals(folder.getRoot().getPath(), delta.getProperty("Directory"));
		NModule module = NModule.loadFromFile(file("epsilon.module", "Name=Epsilon\nOptions=4\n"));
		NPlugin epsilon = manager.getPlugins().add((NPluginModule) module, "/opt/plugins");
		assertEquals(module, epsilon.getProperty("Module"));
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Epsilon"), names());
		// A second plugin named Alpha is rejected with IllegalArgumentException, and the
		// collection keeps its four plugins.
		try {
			manager.getPlugins().add(file("alpha2.module", "Name=Alpha\n"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(4, manager.getPlugins().size());
		}
	}

	@Test
	public void unplugsOnlyWhereTheManagerAllowsIt() throws IOException {
		// On the manager that allows unplugging, plugAll and unplugAll switch each plugin's
		// Plugged property.
		manager.plugAll();
		assertEquals(true, manager.getPlugins().get(0).getProperty("Plugged"));
		manager.unplugAll();
		assertEquals(false, manager.getPlugins().get(0).getProperty("Plugged"));
		NPluginManager fixed = manager(false);
		fixed.getPlugins().add(file("zeta.module", "Name=Zeta\n"));
		// On the manager that forbids unplugging, unplugAll succeeds before anything is plugged.
		// Once plugAll has run, unplugAll throws IllegalStateException and Zeta stays plugged.
		fixed.unplugAll();
		fixed.plugAll();
		try {
			fixed.unplugAll();
			fail();
		} catch (IllegalStateException e) {
			assertEquals(true, fixed.getPlugins().get("Zeta").getProperty("Plugged"));
		}
	}
}
