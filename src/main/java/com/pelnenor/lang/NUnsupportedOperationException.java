/*
 * Native error thrown as UnsupportedOperationException, keeping its message and cause.
 */
package com.pelnenor.lang;

public class NUnsupportedOperationException extends UnsupportedOperationException {

	public NUnsupportedOperationException(int code, String message, String callStack, Throwable cause) {
		super(message, cause);
	}
}
