/*
 * Checks the data-file pipeline. NDataFileBuilder writes records to a file, and the shared
 * NDataFileManager loads files one at a time or by scanning a directory, lists them by canonical
 * path and removes them. Because the manager is shared across tests, clearManager empties it
 * before each one. A saved file starts with an NDataFile header line, followed by one name=value
 * line per record.
 */
package com.pelnenor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.lang.PelnenorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NDataFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final NDataFileManager manager = NDataFileManager.getInstance();

	private static NDataRecord record(String name, String value) {
		NDataRecord r = new NDataRecord();
		r.setProperty("Name", name);
		r.setProperty("Value", value);
		return r;
	}

	/**
	 * Writes the records to path under the temporary folder, creating parent folders first. It
	 * returns the canonical path, which is the form the manager reports through toString.
	 */
	private String build(String path, NDataRecord... records) throws IOException {
		NDataFileBuilder builder = new NDataFileBuilder();
		for (NDataRecord r : records) {
			builder.appendRecord(r);
		}
		File f = new File(folder.getRoot(), path);
		f.getParentFile().mkdirs();
		builder.saveToFile(f.getPath());
		return f.getCanonicalPath();
	}

	private List<String> files() {
		List<String> names = new ArrayList<>();
		for (NDataFile f : manager.getAllFiles()) {
			names.add(f.toString());
		}
		return names;
	}

	@Before
	public void clearManager() {
		manager.clear();
	}

	@Test
	public void buildsADataFileAndFindsItThroughTheManager() throws IOException {
		String path = build("sample.ndata", record("color", "red"), record("size", "3"));
		assertEquals(Arrays.asList("NDataFile", "color=red", "size=3"), Files.readAllLines(new File(path).toPath()));
		manager.addFile(path);
		NDataFile[] files = manager.getAllFiles();
		assertEquals(1, files.length);
		assertEquals(path, files[0].toString());
		assertEquals(2, files[0].getProperty("RecordCount"));
	}

	@Test
	public void addFromDirectoryTakesOnlyDataFiles() throws IOException {
		String top = build("top.ndata", record("a", "1"));
		// A file with no records still gets the header line and counts as a data file.
		String nested = build("sub/nested.ndata");
		// notes.ndata has the right extension but lacks the NDataFile header, so the directory
		// scan leaves it out.
		Files.write(folder.newFile("notes.ndata").toPath(), "just notes\n".getBytes());
		manager.addFromDirectory(folder.getRoot().getPath(), false);
		assertEquals(Arrays.asList(top), files());
		// Without recursion only the top folder is searched. The recursive scan adds the nested
		// file, and the file that was already added is still listed once.
		manager.addFromDirectory(folder.getRoot().getPath(), true);
		assertEquals(Arrays.asList(top, nested), files());
		manager.removeFile(top);
		assertEquals(Arrays.asList(nested), files());
		try {
			// Removing a path that is no longer registered throws IllegalArgumentException.
			manager.removeFile(top);
			fail();
		} catch (IllegalArgumentException e) {
			manager.clear();
			assertEquals(0, manager.getAllFiles().length);
		}
	}

	@Test
	public void missingAndForeignFilesFail() throws IOException {
		try {
			// A missing file is reported as a PelnenorException whose cause is the
			// FileNotFoundException. An empty file is rejected with IllegalArgumentException and
			// isn't added. Saving into a missing folder fails the same way as a missing file.
			manager.addFile(folder.getRoot() + "/missing.ndata");
			fail();
		} catch (PelnenorException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
		try {
			manager.addFile(folder.newFile("empty.ndata").getPath());
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(0, manager.getAllFiles().length);
		}
		try {
			new NDataFileBuilder().saveToFile(folder.getRoot() + "/missing/x.ndata");
			fail();
		} catch (PelnenorException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}

	@Test
	public void aRecordNameCantHoldTheSeparator() {
		try {
			// A record name can't contain =, the separator in the saved name=value line.
			// setProperty rejects it and puts the bad name in the message.
			record("a=b", "c");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("a=b"));
		}
	}
}
