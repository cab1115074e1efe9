/*
 * IllegalStateException for a native error, built from the message and cause.
 */
package com.pelnenor.lang;

public class NIllegalStateException extends IllegalStateException {

	public NIllegalStateException(int code, String message, String callStack, Throwable cause) {
		super(message, cause);
	}
}
