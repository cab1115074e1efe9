/*
 * Native link failure raised as an UnsatisfiedLinkError.
 */
package com.pelnenor.lang;

public class NUnsatisfiedLinkError extends UnsatisfiedLinkError {

	public NUnsatisfiedLinkError(int code, String message, String param, String callStack, Throwable cause) {
		super(message);
		// UnsatisfiedLinkError has no constructor taking a cause.
		initCause(cause);
	}
}
