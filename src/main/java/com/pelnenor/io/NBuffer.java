/*
 * Wraps a native byte buffer as an NObject. The static block binds this class's native methods and
 * registers two things in the type map: a native type query and a factory that wraps handles
 * without claiming them. nativeTypeOf asks the native side for the buffer type and returns it as
 * an NType.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A block of bytes in native memory, as the save and file calls produce and fill it.
 */
public final class NBuffer extends NObject {

	static {
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NBufferTypeOf(rhValue);
			}
		}, NBuffer.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBuffer(handle, false);
			}
		});
	}

	private static native int NBufferTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing hValue keeps the finally block from unreferencing the handle the returned
			// NType now uses; if fromHandle throws, the handle is still set and is released there.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
