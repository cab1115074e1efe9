/*
 * Wraps a native data-file builder: the public constructor creates a new native object through
 * create(), appendRecord passes each NDataRecord's handle to it, and saveToFile gives it a path to
 * write to. Every native call returns a status code that goes through NResult.check. The static
 * block binds the native methods and registers the type with NTypeMap, and it has to run before
 * any of them is called.
 */
package com.pelnenor.plugins;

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

public final class NDataFileBuilder extends NObject {

	private static native int NDataFileBuilderTypeOf(HNObjectByReference rhValue);
	private static native int NDataFileBuilderCreate(HNObjectByReference rhValue);
	private static native int NDataFileBuilderAppendRecord(HNObject handle, HNObject hRecord);
	private static native int NDataFileBuilderWriteToFileN(HNObject handle, HNString hValue);

	static {
		// Binds the static native declarations above to the library named by NCore.NATIVE_LIBRARY
		// through JNA direct mapping; without it the first native call fails.
		Native.register(NDataFileBuilder.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) { return NDataFileBuilderTypeOf(rhValue); }
		}, NDataFileBuilder.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) { return new NDataFileBuilder(handle, false); }
		}, NDataRecord.class);
	}

	/**
	 * Asks the native side for a new builder, which arrives through the by-reference out-parameter
	 * once the status check has passed.
	 */
	private static HNObject create() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileBuilderCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileBuilderTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NType.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NType.unref(hValue);
		}
	}

	private NDataFileBuilder(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NDataFileBuilder() {
		this(create(), true);
	}

	/**
	 * Rejects a null record before reaching native code, so the exception names the argument.
	 */
	public void appendRecord(NDataRecord record) {
		if (record == null) {
			throw new NullPointerException("record");
		}
		NResult.check(NDataFileBuilderAppendRecord(getHandle(), record.getHandle()));
	}

	public void saveToFile(String value) {
		// The native string made from value is closed when the try block ends, even if the status
		// check fails.
		try (final NStringWrapper hValue = new NStringWrapper(value)) {
		NResult.check(NDataFileBuilderWriteToFileN(getHandle(), hValue.getHandle()));
		}
	}
}
