package com.pelnenor.lang;

/**
 * Base of registered native types held in one int.
 */
public abstract class NIntType {

	private final int value;

	protected NIntType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
