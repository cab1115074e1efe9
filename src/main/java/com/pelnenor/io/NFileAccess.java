/*
 * Lists the native access codes for file streams. READ_WRITE's code 3 combines READ's 1 and
 * WRITE's 2, yet get accepts only the three listed codes.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NEnum;

/**
 * Whether a file stream reads, writes or both.
 */
public enum NFileAccess implements NEnum {
	READ(1), WRITE(2), READ_WRITE(3);

	private final int value;

	NFileAccess(int value) {
		this.value = value;
	}

	public static NFileAccess get(int value) {
		for (NFileAccess e : values()) {
			if (e.value == value) {
				return e;
			}
		}
		throw new IllegalArgumentException("value");
	}

	@Override
	public int getValue() {
		return value;
	}
}
