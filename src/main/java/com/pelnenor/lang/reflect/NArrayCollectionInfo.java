/*
 * Java wrapper, under NObjectPartInfo, for one native reflection type. Loading the class binds its
 * native typeOf function, then registers it with NTypeMap alongside a factory that builds this
 * wrapper.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Reflective descriptor of an array collection part.
 */
public final class NArrayCollectionInfo extends NObjectPartInfo {

	static {
		Native.register(NArrayCollectionInfo.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NArrayCollectionInfoTypeOf(rhValue);
			}
		}, NArrayCollectionInfo.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// The false flag leaves the caller's reference with the caller instead of handing
				// it to the wrapper.
				return new NArrayCollectionInfo(handle, false);
			}
		});
	}

	private static native int NArrayCollectionInfoTypeOf(HNObjectByReference rhValue);

	private NArrayCollectionInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
