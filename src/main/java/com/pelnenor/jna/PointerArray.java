/*
 * Stores raw pointers in pointer-sized slots with no conversion and no ownership. dispose() frees
 * only the block, never the memory the stored pointers refer to.
 */
package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class PointerArray extends NativeArray<Pointer> {

	public PointerArray(Pointer[] values) {
		super(Pointer.class, Native.POINTER_SIZE, values.length, false);
		setObjectArray(values);
	}

	public PointerArray(int length) {
		super(Pointer.class, Native.POINTER_SIZE, length, false);
	}

	@Override
	protected Pointer getElement(long offset) {
		return getPointer(offset);
	}

	@Override
	protected void setElement(long offset, Pointer value) {
		setPointer(offset, value);
	}
}
