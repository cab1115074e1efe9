/*
 * NullPointerException has no cause-taking constructor, so initCause chains the cause.
 */
package com.pelnenor.lang;

public class NNullPointerException extends NullPointerException {

	public NNullPointerException(int code, String message, String param, String callStack, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
