package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native NUL-terminated UTF-8 string.
 */
public class HNString extends PointerType {

	public HNString() {
	}

	public HNString(Pointer p) {
		super(p);
	}
}
