/*
 * Wraps a native object type that Java code only receives: the constructor is private and reached
 * from the NTypeMap factory registered at class load. nativeTypeOf returns the native type as an
 * NType.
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
 * A plugin that a plugin manager found or was given.
 */
public final class NPlugin extends NObject {

	static {
		Native.register(NPlugin.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPluginTypeOf(rhValue);
			}
		}, NPlugin.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPlugin(handle, false);
			}
		});
	}

	private static native int NPluginTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPluginTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		// A failed check throws before any handle is read; after wrapping, hValue is nulled so the
		// finally block unrefs only when fromHandle throws.
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NPlugin(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
