package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNCallback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * Out-parameter for a HNCallback, NULL until written; getValue() gives null for NULL.
 */
public class HNCallbackByReference extends ByReference {

	public HNCallbackByReference() {
		super(Native.POINTER_SIZE);
		getPointer().setPointer(0, null);
	}

	public HNCallback getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNCallback(p);
	}
}
