/*
 * Final NMemberInfo subclass standing for one native type. Class loading binds NConstantInfoTypeOf
 * to the native library and registers it with NTypeMap together with a factory; that factory is
 * the only caller of the private constructor.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of a constant.
 */
public final class NConstantInfo extends NMemberInfo {

	static {
		Native.register(NConstantInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NConstantInfoTypeOf(rhValue);
			}
		}, NConstantInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// False: the new wrapper does not claim the handle's reference.
				return new NConstantInfo(handle, false);
			}
		});
	}

	private static native int NConstantInfoTypeOf(HNObjectByReference rhValue);

	private NConstantInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
