/*
 * Static helpers that read a whole file into an NBuffer or write an NBuffer to a file. Each wraps
 * the path as a native string, calls a bound native function and turns its status code into
 * exceptions through NResult. The static initializer binds the native methods and registers the
 * type lookup with NTypeMap.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.io.IOException;

public final class NFile {

	static {
		Native.register(NFile.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NFileTypeOf(rhValue);
			}
		}, NFile.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NFileTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing hValue after fromHandle succeeds means the finally block passes unref a
			// handle only when the conversion threw, so the returned NType keeps it.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NBuffer readAllBytes(String path) throws IOException {
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			HNObjectByReference rhValue = new HNObjectByReference();
			// The status code passes through checkUnchecked, checkIO and checkAll in turn, which
			// is how IOException can escape; try-with-resources closes the path wrapper after the
			// call.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileReadAllBytesN(hPath.getHandle(), rhValue))));
			HNObject hValue = rhValue.getValue();
			try {
				NBuffer value = NObject.fromHandle(hValue, NBuffer.class);
				hValue = null;
				return value;
			} finally {
				NObject.unref(hValue);
			}
		}
	}

	public static void writeAllBytes(String path, NBuffer buffer) throws IOException {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		try (NStringWrapper hPath = new NStringWrapper(path)) {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileWriteAllBytesN(hPath.getHandle(), buffer.getHandle()))));
		}
	}

	private static native int NFileTypeOf(HNObjectByReference rhValue);
	private static native int NFileReadAllBytesN(HNString hPath, HNObjectByReference rhValue);
	private static native int NFileWriteAllBytesN(HNString hPath, HNObject hBuffer);

}
