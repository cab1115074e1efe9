package com.pelnenor.lang;

/**
 * An enum with a native integer value. Sets of NEnum constants travel as bit masks.
 */
public interface NEnum {
	int getValue();
}
