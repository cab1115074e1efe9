/*
 * IllegalArgumentException for a native error, built from the message and cause directly.
 */
package com.pelnenor.lang;

public class NIllegalArgumentException extends IllegalArgumentException {

	public NIllegalArgumentException(int code, String message, String param, String callStack, Throwable cause) {
		super(message, cause);
	}
}
