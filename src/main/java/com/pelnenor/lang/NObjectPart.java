/*
 * Wrapper for a part of a native object, registered with NTypeMap under its native type. The
 * registered factory wraps each incoming handle by passing claimHandle false to NObject.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;

/**
 * A part of a native object, as returned by NObjectPartInfo.getObjectPart.
 */
public class NObjectPart extends NObject {

	static {
		// Binding must come before NTypeMap.add, which calls NObjectPartTypeOf during
		// registration.
		Native.register(NObjectPart.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NObjectPartTypeOf(rhValue);
			}
		}, NObjectPart.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// The handle is not claimed (claimHandle false).
				return new NObjectPart(handle, false);
			}
		});
	}

	private static native int NObjectPartTypeOf(HNObjectByReference rhValue);

	protected NObjectPart(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
