/*
 * A size_t out-parameter: a zero-filled buffer as wide as the platform's size_t.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.NativeSize;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * Out-parameter for a NativeSize, 0 until written.
 */
public class NativeSizeByReference extends ByReference {

	public NativeSizeByReference() {
		super(Native.SIZE_T_SIZE);
		getPointer().clear(Native.SIZE_T_SIZE);
	}

	public NativeSize getValue() {
		// The read width follows SIZE_T_SIZE, 8 bytes as a long, otherwise 4 as an int.
		return new NativeSize(Native.SIZE_T_SIZE == 8 ? getPointer().getLong(0) : getPointer().getInt(0));
	}
}
