package com.pelnenor.lang;

/**
 * Base of registered native types held in one byte.
 */
public abstract class NByteType {

	private final byte value;

	protected NByteType(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
