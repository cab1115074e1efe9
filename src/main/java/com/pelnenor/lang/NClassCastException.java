/*
 * ClassCastException has no message-and-cause constructor, so the cause is chained through
 * initCause.
 */
package com.pelnenor.lang;

public class NClassCastException extends ClassCastException {

	public NClassCastException(int code, String message, String callStack, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
