/*
 * Non-final NObject wrapper that the other reflection descriptors here extend through its
 * protected constructor. Class loading binds its native typeOf function and registers it with
 * NTypeMap plus a factory for plain NMemberInfo instances.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of a member of a native type.
 */
public class NMemberInfo extends NObject {

	static {
		Native.register(NMemberInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMemberInfoTypeOf(rhValue);
			}
		}, NMemberInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMemberInfo(handle, false);
			}
		});
	}

	private static native int NMemberInfoTypeOf(HNObjectByReference rhValue);

	/**
	 * Subclasses pass their own claimHandle flag straight to NObject.
	 */
	protected NMemberInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
