/*
 * Names the native codes 1 to 6 for how a stream opens or creates its file. getValue gives the
 * code for a native call, and get throws IllegalArgumentException for any code outside 1 to 6.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NEnum;

/**
 * How a file stream opens or creates its file.
 */
public enum NFileMode implements NEnum {
	CREATE_NEW(1), CREATE(2), OPEN(3), OPEN_OR_CREATE(4), TRUNCATE(5), APPEND(6);

	private final int value;

	NFileMode(int value) {
		this.value = value;
	}

	public static NFileMode get(int value) {
		for (NFileMode e : values()) {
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
