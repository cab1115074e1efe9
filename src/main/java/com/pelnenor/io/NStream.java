/*
 * Base wrapper for native byte streams. The static block binds this class's native methods and
 * registers a native type query plus a factory that wraps handles as plain NStream objects without
 * claiming them. nativeTypeOf fetches the native stream type and returns it as an NType.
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
 * A native stream of bytes; objects can be saved to it.
 */
public class NStream extends NObject {

	static {
		Native.register(NStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NStreamTypeOf(rhValue);
			}
		}, NStream.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NStream(handle, false);
			}
		});
	}

	private static native int NStreamTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NStreamTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Once the NType wraps the handle, clearing hValue stops the finally block from
			// unreferencing it; on failure the handle is released.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Protected so subclasses can wrap their own handles, although the registered factory always
	 * builds an NStream.
	 */
	protected NStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
