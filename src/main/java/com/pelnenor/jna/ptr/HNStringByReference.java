package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNString;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * Out-parameter for a HNString, NULL until written; getValue() gives null for NULL.
 */
public class HNStringByReference extends ByReference {

	public HNStringByReference() {
		super(Native.POINTER_SIZE);
		getPointer().setPointer(0, null);
	}

	public HNString getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNString(p);
	}
}
