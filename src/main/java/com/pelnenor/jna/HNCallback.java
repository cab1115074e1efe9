package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native callback object (function pointer and parameter).
 */
public class HNCallback extends PointerType {

	public HNCallback() {
	}

	public HNCallback(Pointer p) {
		super(p);
	}
}
