/*
 * Maps native change codes to constants and back.
 */
package com.pelnenor.util.event;

import com.pelnenor.lang.NEnum;

public enum NCollectionChangeAction implements NEnum {
	ADD(0), REMOVE(1), REPLACE(2), RESET(3);

	private final int value;

	NCollectionChangeAction(int value) {
		this.value = value;
	}

	/**
	 * Any code other than 0 to 3 throws, and the notification callback turns that into an error
	 * result.
	 */
	public static NCollectionChangeAction get(int value) {
		for (NCollectionChangeAction e : values()) {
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
