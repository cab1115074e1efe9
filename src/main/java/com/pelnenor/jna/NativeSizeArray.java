/*
 * Stores NativeSize values in slots as wide as the platform's size_t, reading and writing either a
 * long or an int per slot.
 */
package com.pelnenor.jna;

import com.sun.jna.Native;

/**
 * Array of Native.SIZE_T_SIZE-byte sizes. The unsigned flag changes nothing in the layout.
 */
public class NativeSizeArray extends NativeArray<NativeSize> {

	public NativeSizeArray(NativeSize[] values, boolean unsigned) {
		super(NativeSize.class, Native.SIZE_T_SIZE, values.length, false);
		setObjectArray(values);
	}

	public NativeSizeArray(int length, boolean unsigned) {
		super(NativeSize.class, Native.SIZE_T_SIZE, length, false);
	}

	@Override
	protected NativeSize getElement(long offset) {
		// With 4-byte slots the int is sign-extended, so a stored 0xFFFFFFFF reads back as -1.
		return new NativeSize(elementSize == 8 ? getLong(offset) : getInt(offset));
	}

	@Override
	protected void setElement(long offset, NativeSize value) {
		if (elementSize == 8) {
			setLong(offset, value.longValue());
		} else {
			// intValue keeps only the low 32 bits, matching the 4-byte slot.
			setInt(offset, value.intValue());
		}
	}
}
