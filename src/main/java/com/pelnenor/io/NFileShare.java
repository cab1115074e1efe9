package com.pelnenor.io;

import com.pelnenor.lang.NEnum;

/**
 * What other openers of the same file may do meanwhile.
 */
public enum NFileShare implements NEnum {
	NONE(0), READ(1), WRITE(2), READ_WRITE(3), DELETE(4);

	private final int value;

	NFileShare(int value) {
		this.value = value;
	}

	public static NFileShare get(int value) {
		for (NFileShare e : values()) {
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
