/*
 * Exercises the native file layer through temporary files: whole-file read and write, failures on
 * missing paths, stream modes, access, share and buffer-size options, streams over an OS handle,
 * and directory listing. The helpers chain together. file writes UTF-8 text under the rule's
 * temporary root, buffer reads such a file back into an NBuffer, and write saves that buffer into
 * a stream. So every stream test writes bytes that first went through NFile.readAllBytes. The
 * TemporaryFolder rule gives each test a fresh folder and removes it afterwards.
 */
package com.pelnenor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file(String name, String text) throws IOException {
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private String text(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The file name embeds the text, so distinct texts get distinct files, while the same text
	 * twice rewrites the same file.
	 */
	private NBuffer buffer(String text) throws IOException {
		return NFile.readAllBytes(file("buffer" + text, text));
	}

	private void write(NFileStream s, String text) throws IOException {
		buffer(text).save(s);
	}

	/**
	 * Opens path in mode and writes text at the stream's starting position. It disposes the stream
	 * so buffered bytes reach the file, then returns the whole file as text.
	 */
	private String write(String path, NFileMode mode, String text) throws IOException {
		NFileStream s = new NFileStream(path, mode);
		write(s, text);
		s.dispose();
		return text(path);
	}

	@Test
	public void copiesAFileByteForByte() throws IOException {
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		File src = folder.newFile();
		Files.write(src.toPath(), data);
		// The copy replaces a longer file.
		String dst = file("copy", new String(new char[data.length + 10]));
		// The destination starts as 100010 NUL characters, one byte each in UTF-8, so this write
		// must also cut the file down to 100000 bytes.
		NFile.writeAllBytes(dst, NFile.readAllBytes(src.getPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(dst).toPath()));
	}

	@Test
	public void aMissingFileOrDirectoryFails() throws IOException {
		String missing = new File(folder.getRoot(), "none").getPath();
		try {
			// Writing into a directory that does not exist must raise FileNotFoundException; any
			// other IOException escapes and fails the test.
			NFile.writeAllBytes(missing + "/x", buffer("a"));
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			new NFileEnumerator(missing);
			fail();
		} catch (FileNotFoundException e) {
		}
		// Both of these modes need the file to exist, so each must fail with
		// FileNotFoundException.
		for (NFileMode mode : new NFileMode[] { NFileMode.OPEN, NFileMode.TRUNCATE }) {
			try {
				new NFileStream(missing, mode);
				fail();
			} catch (FileNotFoundException e) {
			}
		}
	}

	@Test
	public void writesToAFileStream() throws IOException {
		assertEquals("hello", write(new File(folder.getRoot(), "new").getPath(), NFileMode.CREATE_NEW, "hello"));
	}

	@Test
	public void eachModeOpensCreatesTruncatesOrAppends() throws IOException {
		String p = file("f", "abc");
		// CREATE_NEW on an existing file fails with an IOException that is not a
		// FileNotFoundException, which keeps "already exists" apart from "path missing".
		try {
			new NFileStream(p, NFileMode.CREATE_NEW);
			fail();
		} catch (IOException e) {
			assertFalse(e instanceof FileNotFoundException);
		}
		// Writes start at offset 0 except in APPEND, and only TRUNCATE and CREATE cut the file.
		// "xy" over "abc" gives "xyc", "z" gives "zyc", appending "de" gives "zycde", and TRUNCATE
		// leaves just "q".
		assertEquals("xyc", write(p, NFileMode.OPEN, "xy"));
		assertEquals("zyc", write(p, NFileMode.OPEN_OR_CREATE, "z"));
		assertEquals("zycde", write(p, NFileMode.APPEND, "de"));
		assertEquals("q", write(p, NFileMode.TRUNCATE, "q"));
		// CREATE on an existing file replaces "long text" entirely, giving "rs".
		assertEquals("rs", write(file("g", "long text"), NFileMode.CREATE, "rs"));
		assertEquals("t", write(new File(folder.getRoot(), "h").getPath(), NFileMode.OPEN_OR_CREATE, "t"));
	}

	@Test
	public void accessShareAndBufferSizeDoWhatTheySay() throws IOException {
		String p = file("f", "abc");
		NFileStream read = new NFileStream(p, NFileMode.OPEN, NFileAccess.READ);
		try {
			write(read, "x");
			fail();
		} catch (UnsupportedOperationException e) {
		}
		read.dispose();
		// A creating mode combined with READ-only access is rejected as an illegal argument.
		try {
			new NFileStream(p, NFileMode.CREATE, NFileAccess.READ);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// While this stream holds the file with share NONE, even a read-only open fails. After
		// disposal, a READ open with READ sharing succeeds.
		NFileStream alone = new NFileStream(p, NFileMode.OPEN, NFileAccess.READ_WRITE, NFileShare.NONE);
		try {
			new NFileStream(p, NFileMode.OPEN, NFileAccess.READ);
			fail();
		} catch (IOException e) {
		}
		alone.dispose();
		new NFileStream(p, NFileMode.OPEN, NFileAccess.READ, NFileShare.READ).dispose();
		try {
			// A negative buffer size is rejected.
			new NFileStream(p, NFileMode.OPEN, NFileAccess.WRITE, NFileShare.READ, -1);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// With buffer size 0 the bytes reach the file before dispose. With 64, the appended "cd"
		// stays buffered until dispose writes it out.
		NFileStream unbuffered = new NFileStream(p, NFileMode.CREATE, NFileAccess.WRITE, NFileShare.READ, 0);
		write(unbuffered, "ab");
		assertEquals("ab", text(p));
		unbuffered.dispose();
		NFileStream buffered = new NFileStream(p, NFileMode.APPEND, NFileAccess.WRITE, NFileShare.READ, 64);
		write(buffered, "cd");
		assertEquals("ab", text(p));
		buffered.dispose();
		assertEquals("abcd", text(p));
	}

	@Test
	public void aStreamOnAnOSHandleWritesToItsFile() throws IOException {
		String p = file("f", "");
		// Buffer size 0 sends each write straight to the handle, so the writes of the two streams
		// land in call order.
		NFileStream s = new NFileStream(p, NFileMode.OPEN, NFileAccess.WRITE, NFileShare.READ, 0);
		Pointer h = s.osHandle();
		// t wraps the very same OS handle, as the next assert checks. The two streams therefore
		// share one file position, and s's "cd" follows t's "ab".
		NFileStream t = new NFileStream(h, false, NFileAccess.WRITE, 0);
		assertEquals(h, t.osHandle());
		write(t, "ab");
		t.dispose();
		// t did not own the handle, so s goes on writing through it.
		write(s, "cd");
		s.dispose();
		assertEquals("abcd", text(p));
	}

	@Test
	public void listsADirectoryWithNamesAndKinds() throws IOException {
		folder.newFolder("sub");
		file("a.txt", "a");
		NFileEnumerator e = new NFileEnumerator(folder.getRoot().getPath());
		TreeMap<String, NFileAttributes> entries = new TreeMap<String, NFileAttributes>();
		// moveNext advances to the next entry and returns false once the listing ends. The TreeMap
		// sorts by name, so the check does not depend on listing order, and the expected text
		// holds no "." or ".." entries.
		while (e.moveNext()) {
			entries.put(e.getFileName(), e.getFileAttributes());
		}
		assertEquals("{a.txt=NORMAL, sub=DIRECTORY}", entries.toString());
		// Once moveNext has returned false there is no current entry, so reading a name throws
		// IllegalStateException.
		try {
			e.getFileName();
			fail();
		} catch (IllegalStateException ex) {
		}
		e.dispose();
	}
}
