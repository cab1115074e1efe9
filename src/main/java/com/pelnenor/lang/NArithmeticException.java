/*
 * ArithmeticException has no message-and-cause constructor, so the cause is chained through
 * initCause.
 */
package com.pelnenor.lang;

public class NArithmeticException extends ArithmeticException {

	public NArithmeticException(int code, String message, String callStack, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
