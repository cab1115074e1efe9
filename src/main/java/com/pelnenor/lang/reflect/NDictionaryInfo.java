/*
 * Wraps one native reflection type as a final NObjectPartInfo. The static block binds the native
 * typeOf function, then registers with NTypeMap a callback returning that type and a factory
 * making wrappers from handles.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of a dictionary part.
 */
public final class NDictionaryInfo extends NObjectPartInfo {

	static {
		// Must come first: the typeOf callback added next calls a method bound by this register.
		Native.register(NDictionaryInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NDictionaryInfoTypeOf(rhValue);
			}
		}, NDictionaryInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDictionaryInfo(handle, false);
			}
		});
	}

	private static native int NDictionaryInfoTypeOf(HNObjectByReference rhValue);

	private NDictionaryInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
