/*
 * Java face of a native reflection type, as a final NMemberInfo. When the class is loaded it binds
 * NPropertyInfoTypeOf and registers that callback with NTypeMap along with a factory building
 * wrappers through the private constructor.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of a property or field.
 */
public final class NPropertyInfo extends NMemberInfo {

	static {
		// Binding first matters: the typeOf callback registered below calls this native.
		Native.register(NPropertyInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPropertyInfoTypeOf(rhValue);
			}
		}, NPropertyInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NPropertyInfo(handle, false);
			}
		});
	}

	private static native int NPropertyInfoTypeOf(HNObjectByReference rhValue);

	private NPropertyInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
