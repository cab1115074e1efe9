/*
 * Final NObjectPartInfo wrapper for a native type that only the NTypeMap factory instantiates,
 * since its constructor is private. The static block binds the native methods before registering,
 * because the typeOf callback calls one of them.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of a collection part.
 */
public final class NCollectionInfo extends NObjectPartInfo {

	static {
		Native.register(NCollectionInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NCollectionInfoTypeOf(rhValue);
			}
		}, NCollectionInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Built with claimHandle false, so the wrapper does not take over the handle's
				// reference.
				return new NCollectionInfo(handle, false);
			}
		});
	}

	private static native int NCollectionInfoTypeOf(HNObjectByReference rhValue);

	private NCollectionInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
