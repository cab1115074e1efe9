package com.pelnenor.lang;

/**
 * Base of registered native types held in one short.
 */
public abstract class NShortType {

	private final short value;

	protected NShortType(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}
}
