package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/**
 * Native copy of a Java string for the length of a call: a null string gives a null handle, and
 * close() frees the native string.
 */
public final class NStringWrapper implements AutoCloseable {

	private HNString handle;

	public NStringWrapper(String value) {
		Pointer p = create(value);
		handle = p == null ? null : new HNString(p);
	}

	/**
	 * UTF-8 bytes and a NUL in a zero-filled NCore.calloc block; null for a null string.
	 */
	static Pointer create(String value) {
		if (value == null) {
			return null;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		Pointer p = NCore.calloc(bytes.length + 1);
		p.write(0, bytes, 0, bytes.length);
		return p;
	}

	public HNString getHandle() {
		return handle;
	}

	@Override
	public void close() {
		if (handle != null) {
			HNString h = handle;
			handle = null;
			NTypes.free(h);
		}
	}
}
