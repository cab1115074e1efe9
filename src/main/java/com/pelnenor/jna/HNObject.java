package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native object. NULL equals a Java null and any handle wrapping a null pointer.
 */
public class HNObject extends PointerType {

	public static final HNObject NULL = new HNObject();

	public HNObject() {
	}

	public HNObject(Pointer p) {
		super(p);
	}

	@Override
	public boolean equals(Object o) {
		return o == null ? Pointer.nativeValue(getPointer()) == 0 : super.equals(o);
	}
}
