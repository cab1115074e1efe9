/*
 * RuntimeException for a native error, built from the message and cause.
 */
package com.pelnenor.lang;

public class NRuntimeException extends RuntimeException {

	public NRuntimeException(int code, String message, String callStack, Throwable cause) {
		super(message, cause);
	}
}
