/*
 * Exception built from a native error's code, message, call stack and cause.
 */
package com.pelnenor.lang;

public class ExternalException extends PelnenorException {

	public ExternalException(int code, int externalError, String message, String callStack, Throwable cause) {
		super(code, message, callStack, cause);
	}
}
