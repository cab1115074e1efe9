/*
 * Registers a native type under the final NMemberInfo subclass NEventInfo. Loading the class binds
 * the typeOf native, then hands NTypeMap a callback for it and a factory, the sole user of the
 * private constructor.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of an event.
 */
public final class NEventInfo extends NMemberInfo {

	static {
		Native.register(NEventInfo.class, NCore.NATIVE_LIBRARY);
		// Runs after Native.register so the callback's native method is already bound.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NEventInfoTypeOf(rhValue);
			}
		}, NEventInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NEventInfo(handle, false);
			}
		});
	}

	private static native int NEventInfoTypeOf(HNObjectByReference rhValue);

	private NEventInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
