/*
 * SecurityException for a native error, built from the message and cause.
 */
package com.pelnenor.lang;

public class NSecurityException extends SecurityException {

	public NSecurityException(int code, String message, String callStack, Throwable cause) {
		super(message, cause);
	}
}
