package com.pelnenor.lang;

import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * The core library's name and allocator. Blocks that native code adopts come from calloc here.
 */
public final class NCore {

	public static final String NATIVE_LIBRARY = "NCore";

	/**
	 * Writes a referenced native type handle into rhValue and returns the result code.
	 */
	public interface NativeTypeOf {
		int typeOf(HNObjectByReference rhValue);
	}

	static {
		Native.register(NCore.class, NATIVE_LIBRARY);
	}

	private static native int NCAlloc(NativeSize size, PointerByReference rValue);

	private static native int NFree(Pointer p);

	private NCore() {
	}

	/**
	 * Returns a zero-filled block from the core library's allocator.
	 */
	public static Pointer calloc(long size) {
		PointerByReference rValue = new PointerByReference();
		NResult.check(NCAlloc(new NativeSize(size), rValue));
		return rValue.getValue();
	}

	/**
	 * Frees a block from calloc. A null block is ignored.
	 */
	public static void free(Pointer p) {
		NResult.check(NFree(p));
	}
}
