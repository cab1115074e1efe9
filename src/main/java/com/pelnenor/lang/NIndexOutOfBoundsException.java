/*
 * IndexOutOfBoundsException lacks a message-and-cause constructor, so initCause chains the cause.
 */
package com.pelnenor.lang;

public class NIndexOutOfBoundsException extends IndexOutOfBoundsException {

	public NIndexOutOfBoundsException(int code, String message, String callStack, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
