/*
 * Checks that NObject serialization gives identical bytes whichever target receives it: a fresh
 * NBuffer, a heap or direct ByteBuffer, an existing NBuffer, or a file stream. This holds for
 * single objects and for saveMany over an array. It also pins the failure contract: a target that
 * is too small raises IllegalArgumentException and leaves the target's position and bytes as they
 * were. zeros builds an all-zero NBuffer by reading back a file, and viaStream saves one object or
 * the array to a new file and returns its bytes.
 */
package com.pelnenor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NValue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NSaveTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A buffer's saved form is its own bytes.
	private static byte[] bytes(NBuffer buffer) {
		// save must report exactly the buffer's size as written, so the count matches the capacity
		// and array() is the complete saved form.
		ByteBuffer b = ByteBuffer.allocate(buffer.getSize());
		assertEquals(b.capacity(), buffer.save(b));
		return b.array();
	}

	private NBuffer zeros(int size) throws IOException {
		File f = folder.newFile();
		Files.write(f.toPath(), new byte[size]);
		return NFile.readAllBytes(f.getPath());
	}

	private byte[] viaStream(NObject o, NObject[] many) throws IOException {
		File f = folder.newFile();
		NFileStream s = new NFileStream(f.getPath(), NFileMode.CREATE);
		// A null o selects the saveMany path. The stream is disposed before the file is read so
		// that every saved byte has reached it.
		if (o != null) {
			o.save(s);
		} else {
			NObject.saveMany(many, s);
		}
		s.dispose();
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void savesAValueToEachTargetWithTheSameBytes() throws IOException {
		NValue v = NValue.fromObject("abc");
		byte[] saved = bytes(v.save());
		assertEquals(saved.length, v.getSize());
		assertTrue(new String(saved, StandardCharsets.ISO_8859_1).contains("abc"));
		ByteBuffer direct = ByteBuffer.allocateDirect(saved.length);
		assertEquals(saved.length, v.save(direct));
		byte[] d = new byte[saved.length];
		direct.flip();
		direct.get(d);
		assertArrayEquals(saved, d);
		// The target is two bytes larger than needed. save writes from its start and leaves the
		// two trailing zeros, as the padded copy of saved shows.
		NBuffer dst = zeros(saved.length + 2);
		assertEquals(saved.length, v.save(dst));
		assertArrayEquals(Arrays.copyOf(saved, saved.length + 2), bytes(dst));
		assertArrayEquals(saved, viaStream(v, null));
	}

	@Test
	public void savesManyWithTheSameBytesWhateverTheTarget() throws IOException {
		NObject[] many = { NValue.fromObject(7), zeros(3) };
		byte[] saved = bytes(NObject.saveMany(many));
		assertEquals(saved.length, NObject.getSizeMany(many));
		// Starting at position 1 shows that saveMany writes at the current position and advances
		// by the byte count, ending exactly at the capacity.
		ByteBuffer b = ByteBuffer.allocate(saved.length + 1);
		b.position(1);
		assertEquals(saved.length, NObject.saveMany(many, b));
		assertEquals(b.capacity(), b.position());
		assertArrayEquals(saved, Arrays.copyOfRange(b.array(), 1, b.capacity()));
		NBuffer dst = zeros(saved.length);
		assertEquals(saved.length, NObject.saveMany(many, dst));
		assertArrayEquals(saved, bytes(dst));
		assertArrayEquals(saved, viaStream(null, many));
	}

	@Test
	public void aByteBufferMovesOnByTheSizeWrittenAndNotOnFailure() {
		NValue v = NValue.fromObject(1.5);
		int size = v.getSize();
		// There is room for two copies after a one-byte offset, and each save moves the position
		// by size. With a size of 20 the position would go 1, 21, 41.
		ByteBuffer b = ByteBuffer.allocateDirect(2 * size + 1);
		b.position(1);
		v.save(b);
		assertEquals(1 + size, b.position());
		v.save(b);
		assertEquals(1 + 2 * size, b.position());
		// The whole buffer is read back from position 0 so that the two saved copies can be
		// compared byte for byte.
		b.position(0);
		byte[] all = new byte[b.capacity()];
		b.get(all);
		assertArrayEquals(Arrays.copyOfRange(all, 1, 1 + size), Arrays.copyOfRange(all, 1 + size, all.length));
		// Too small: fails, moves nothing and writes nothing, not even inside the room it had.
		ByteBuffer small = ByteBuffer.allocate(size + 4);
		// The limit is one byte short of size while the capacity is larger, so the room check must
		// use the limit, not the capacity.
		small.limit(size - 1);
		try {
			v.save(small);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(0, small.position());
		}
		try {
			NObject.saveMany(new NObject[] { v }, small);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(0, small.position());
		}
		assertArrayEquals(new byte[size + 4], small.array());
	}

	@Test
	public void aTooSmallBufferFailsAndKeepsItsBytes() throws IOException {
		// The destination is one byte smaller than the value's saved size. Both save and saveMany
		// must reject it and leave its zero bytes untouched.
		NValue v = NValue.fromObject(42L);
		NBuffer dst = zeros(v.getSize() - 1);
		try {
			v.save(dst);
			fail();
		} catch (IllegalArgumentException e) {
			assertArrayEquals(new byte[v.getSize() - 1], bytes(dst));
		}
		try {
			NObject.saveMany(new NObject[] { v }, dst);
			fail();
		} catch (IllegalArgumentException e) {
			assertArrayEquals(new byte[v.getSize() - 1], bytes(dst));
		}
	}
}
