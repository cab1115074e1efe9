/*
 * Wraps a native object that Java code can also create: the no-argument constructor makes a new
 * native instance through create. Class loading binds the natives and registers the typeOf probe
 * and factory with NTypeMap; nativeTypeOf returns the type as an NType.
 */
package com.pelnenor.plugins;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * One record that a data file builder appends.
 */
public final class NDataRecord extends NObject {

	static {
		Native.register(NDataRecord.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDataRecordTypeOf(rhValue);
			}
		}, NDataRecord.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataRecord(handle, false);
			}
		});
	}

	private static native int NDataRecordTypeOf(HNObjectByReference rhValue);

	private static native int NDataRecordCreate(HNObjectByReference rhValue);

	private static HNObject create() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// Checking the result first makes a failed create throw before any handle is read.
		NResult.check(NDataRecordCreate(rhValue));
		return rhValue.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataRecordTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NDataRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NDataRecord() {
		// Passes true so this object takes the reference create returned; handles from the factory
		// use false.
		this(create(), true);
	}
}
