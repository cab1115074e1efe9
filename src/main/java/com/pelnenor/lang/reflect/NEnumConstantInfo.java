/*
 * Final NMemberInfo wrapper for a native type, with no behaviour beyond registration. When the
 * class loads it binds its native method and gives NTypeMap a typeOf callback plus a factory that
 * calls the private constructor.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of an enum constant.
 */
public final class NEnumConstantInfo extends NMemberInfo {

	static {
		Native.register(NEnumConstantInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NEnumConstantInfoTypeOf(rhValue);
			}
		}, NEnumConstantInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Unclaimed wrap (false): the caller keeps the handle's reference.
				return new NEnumConstantInfo(handle, false);
			}
		});
	}

	private static native int NEnumConstantInfoTypeOf(HNObjectByReference rhValue);

	private NEnumConstantInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
