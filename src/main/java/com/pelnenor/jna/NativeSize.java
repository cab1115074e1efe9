package com.pelnenor.jna;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Signed native size (SSizeType), Native.SIZE_T_SIZE bytes wide.
 */
public class NativeSize extends IntegerType {

	private static final long serialVersionUID = 1L;

	public NativeSize() {
		this(0);
	}

	public NativeSize(long value) {
		super(Native.SIZE_T_SIZE, value);
	}
}
