package com.pelnenor.lang;

/**
 * Unchecked base for native errors without a more specific Java type.
 */
public class PelnenorException extends RuntimeException {

	public PelnenorException(int code, String message, String callStack, Throwable cause) {
		super(message, cause);
	}
}
