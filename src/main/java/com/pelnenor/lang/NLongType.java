package com.pelnenor.lang;

/**
 * Base of registered native types held in one long.
 */
public abstract class NLongType {

	private final long value;

	protected NLongType(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
