/*
 * Java wrapper for a native object type, bound to its native library when the class loads. The
 * static block registers the type's typeOf probe and a factory with NTypeMap; nativeTypeOf calls
 * the same probe and returns the type as an NType.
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
 * A data file known to the data file manager.
 */
public final class NDataFile extends NObject {

	static {
		Native.register(NDataFile.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDataFileTypeOf(rhValue);
			}
		}, NDataFile.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDataFile(handle, false);
			}
		});
	}

	private static native int NDataFileTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDataFileTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		// Once wrapped, hValue is nulled so the finally unref releases the handle only if
		// fromHandle threw.
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NDataFile(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
