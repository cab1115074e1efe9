package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * Out-parameter for a native wide character: one 2-byte UTF-16 unit, 0 until written.
 */
public class CharByReference extends ByReference {

	public CharByReference() {
		super(2);
		getPointer().setShort(0, (short) 0);
	}

	public char getValue() {
		return (char) getPointer().getShort(0);
	}
}
