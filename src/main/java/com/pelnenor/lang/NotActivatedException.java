/*
 * Unchecked PelnenorException subtype that forwards code, message, call stack and cause.
 */
package com.pelnenor.lang;

public class NotActivatedException extends PelnenorException {

	public NotActivatedException(int code, String message, String callStack, Throwable cause) {
		super(code, message, callStack, cause);
	}
}
