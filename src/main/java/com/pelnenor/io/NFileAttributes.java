/*
 * Maps native file attribute codes to constants. get accepts only the exact codes 0, 0x10 and
 * 0x80, so a combined value such as 0x90 throws IllegalArgumentException.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NEnum;

/**
 * The kind of an enumerated file entry.
 */
public enum NFileAttributes implements NEnum {
	NONE(0), DIRECTORY(0x10), NORMAL(0x80);

	private final int value;

	NFileAttributes(int value) {
		this.value = value;
	}

	public static NFileAttributes get(int value) {
		for (NFileAttributes e : values()) {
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
