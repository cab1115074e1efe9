/*
 * OutOfMemoryError has no cause-taking constructor, so initCause chains the cause.
 */
package com.pelnenor.lang;

public class NOutOfMemoryError extends OutOfMemoryError {

	public NOutOfMemoryError(int code, String message, String callStack, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
