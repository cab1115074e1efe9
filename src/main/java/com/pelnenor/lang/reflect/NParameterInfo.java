/*
 * Final NMemberInfo subclass tied to one native type. Its static block binds the native library,
 * then registers with NTypeMap both the typeOf callback and a factory, which is the only way the
 * private constructor is reached.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of a method parameter or return value.
 */
public final class NParameterInfo extends NMemberInfo {

	static {
		Native.register(NParameterInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NParameterInfoTypeOf(rhValue);
			}
		}, NParameterInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// False keeps the handle's reference with the caller rather than the wrapper.
				return new NParameterInfo(handle, false);
			}
		});
	}

	private static native int NParameterInfoTypeOf(HNObjectByReference rhValue);

	private NParameterInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
